/*
 * Draws SecureRandom bytes from the device's native generator, requesting the whole array at once.
 * Seeds are ignored and nothing is logged. A native exception or nonzero status becomes an
 * FMException with a fixed message, and generateSeed allocates numBytes and fills it the same way.
 */
package com.caltato.crypto.fmrandom;

import com.caltato.crypto.dev.FMException;
import com.fmjnicard.fm_jni_api;

import java.security.SecureRandomSpi;

public class FMRandomSM4InnerKey1 extends SecureRandomSpi
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void engineSetSeed(byte[] seed)
	{
	}

	/*
	 * @see java.security.SecureRandomSpi#engineNextBytes(byte[])
	 */
	@Override
	protected void engineNextBytes(byte[] bits)
	{
		
		int rv=0;
		try {
			rv=fm_jni_api.FM_CPC_JNI_GenRandom(bits.length, bits);
		} catch (Exception e) {
			throw  new FMException("Gen Random Error\n");
		}

		if(rv!=0)
		{
			throw  new FMException("Gen Random Error\n");
		}
	}

	/*
	 * @see java.security.SecureRandomSpi#engineGenerateSeed(int)
	 */
	@Override
	protected byte[] engineGenerateSeed(int numBytes)
	{
		byte[] seed = new byte[numBytes];
		this.engineNextBytes(seed);
		return seed;
	}

}

/*
 * Supplies SecureRandom bytes from the device's native generator and logs entry and exit through
 * FMLog. Seeds are discarded, and generateSeed uses the same native path.
 */
package com.caltato.crypto.fmrandom;

import com.caltato.crypto.dev.FMException;
import com.fmjnicard.fm_jni_api;

import fisher.man.util.FMLog;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class FMRandom extends SecureRandomSpi {
	private static final long serialVersionUID = 1L;
	private StackTraceElement emt = null;

	@Override
	protected void engineSetSeed(byte[] seed) {
	}

	/* @see java.security.SecureRandomSpi#engineNextBytes(byte[]) */
	@Override
	protected void engineNextBytes(byte[] bits) {

		int rv = 0;
		emt = new Exception().getStackTrace()[0];
		FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(),
				"===================================>");
		try {
			// The whole array is requested in one call, so a zero-length array asks for zero
			// bytes.
			rv = fm_jni_api.FM_CPC_JNI_GenRandom(bits.length, bits);
		} catch (Exception e) {
			emt = new Exception().getStackTrace()[0];
			FMLog.printString(2, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(),
					"Gen Random Error\n" + e.toString());
			throw new FMException("Gen Random Error\n");
		}

		// On a nonzero status the array is refilled from SHA1PRNG, but the FMException below is
		// still thrown, so callers never get these bytes as a normal result. If SHA1PRNG is
		// missing, that is only logged.
		if (rv != 0) {
			try {
				SecureRandom rand=SecureRandom.getInstance("SHA1PRNG");
				rand.nextBytes(bits);
			} catch (NoSuchAlgorithmException e) {
				emt = new Exception().getStackTrace()[0];
				FMLog.printString(2, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(),
						"SecureRandom error\n"+e.toString());
				e.printStackTrace();
			}
			throw new FMException("Gen Random Error\n");
		}
		
		emt = new Exception().getStackTrace()[0];
		FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(),
				"<===================================");
	}

	/*
	 * @see java.security.SecureRandomSpi#engineGenerateSeed(int)
	 */
	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		// A negative numBytes fails here with NegativeArraySizeException before the device is
		// called.
		byte[] seed = new byte[numBytes];
		this.engineNextBytes(seed);
		return seed;
	}

}

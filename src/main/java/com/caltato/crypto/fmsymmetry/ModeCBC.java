/*
 * Reads the IV from the supplied spec through extractIV, so an unsupported spec type raises
 * InvalidAlgorithmParameterException. A non-null IV is wrapped in an IvParameterSpec when
 * parameters are reported.
 */
package com.caltato.crypto.fmsymmetry;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

final class ModeCBC extends Mode
{
	// ----------------模式方法------------------------------
	final byte[] GetIV(AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		return extractIV(params);
	}
	final AlgorithmParameterSpec GetParamSpec(byte[] iv)
	{
		if (iv == null)
			return null;
		return new IvParameterSpec(iv);
	}
}

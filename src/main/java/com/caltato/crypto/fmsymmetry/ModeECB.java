/*
 * Ignores any supplied parameters, so BlockCipher falls back to a zero-filled IV. It still wraps a
 * non-null IV in an IvParameterSpec, so ECB reports parameters after init.
 */
package com.caltato.crypto.fmsymmetry;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

final class ModeECB extends Mode
{
	// ECB模式不从参数中取IV
	final byte[] GetIV(AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		return null;
	}
	final AlgorithmParameterSpec GetParamSpec(byte[] iv)
	{
		if (iv == null)
			return null;
		return new IvParameterSpec(iv);
	}
}

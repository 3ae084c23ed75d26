/*
 * Converts between an AlgorithmParameterSpec and an IV for the chaining mode BlockCipher uses.
 * getInstance maps the names CBC and ECB, in any case, to ModeCBC and ModeECB, and any other name
 * throws NoSuchAlgorithmException. Subclasses supply GetIV and GetParamSpec, which the lowercase
 * methods wrap.
 */
package com.caltato.crypto.fmsymmetry;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

abstract class Mode
{
	// ----------------Mode工厂方法------------------------------
	static Mode getInstance(String mode) throws NoSuchAlgorithmException
	{
		try
		{
			if (mode.equalsIgnoreCase("CBC"))
				return new ModeCBC();
			else if (mode.equalsIgnoreCase("ECB"))
				return new ModeECB();
		}
		catch(IndexOutOfBoundsException e)
		{
		}
		throw new NoSuchAlgorithmException("Mode (" + mode + ") not available.");
	}
	protected boolean decrypt;	// 用于方向区分
	protected int bufCount;	// 记录剩余多处字节

	// ----------------模式方法------------------------------
	abstract byte[] GetIV(AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException;
	abstract AlgorithmParameterSpec GetParamSpec(byte[] iv);
	// ----------------模式辅助方法------------------------------
	final byte[] getIV(AlgorithmParameterSpec params)
	{
		// BlockCipher calls GetIV directly, so its exceptions reach the caller. This wrapper
		// instead prints them and returns null.
		byte[] iv = null;
		try
		{
			iv = GetIV(params);
		} catch (InvalidAlgorithmParameterException e)
		{
			System.out.printf(e.toString());
		} catch (InvalidKeyException e1)
		{
			System.out.printf(e1.toString());
		}
		return iv;
	}
	final AlgorithmParameterSpec getParamSpec(byte[] iv)
	{
		return GetParamSpec(iv);
	}
	protected final byte[] extractIV(AlgorithmParameterSpec params)
	throws InvalidAlgorithmParameterException
	{
		// Takes the IV from an IvParameterSpec, RC2ParameterSpec or RC5ParameterSpec, and rejects
		// any other spec type, naming its class.
		if (params instanceof IvParameterSpec)
		{
			return ((IvParameterSpec)params).getIV();
		} else
		if (params instanceof RC2ParameterSpec)
		{
			return ((RC2ParameterSpec)params).getIV();
		} else
		if (params instanceof RC5ParameterSpec)
		{
			return ((RC5ParameterSpec)params).getIV();
		} else {
			throw new InvalidAlgorithmParameterException(
					"Don't know how to get an IV from a "
					+ params.getClass().getName());
		}
	}
}

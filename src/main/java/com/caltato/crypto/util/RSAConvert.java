package com.caltato.crypto.util;

import com.caltato.crypto.dev.FMDevice;

import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Builds the card's RSA key buffers: a 4-byte bit count, then fields of FMDevice.maxBits/8 bytes
 * for n and e (and d in the private buffer), then five fields of maxBits/16 bytes for p, q, dP, dQ
 * and qInv. Each value is written big-endian over the key's own length at the start of its field,
 * the layout RSAKeyPairGenerator.generateKeyPair reads back from the card.
 */
public class RSAConvert
{
	public static byte[] convertPubkeyKeyToBytes(RSAPublicKey key)
	{
		int field = FMDevice.maxBits / 8;
		// The modulus length is rounded up to whole bytes, so a 1023-bit modulus counts as 1024.
		int bits = (key.getModulus().bitLength() + 7) / 8 * 8;
		// The buffer holds the 4-byte count, then a full field for n and a full field for e.
		byte[] buf = new byte[2 * field + 4];

		System.arraycopy(Util.intToByteArray(bits), 0, buf, 0, 4);
		put(key.getModulus(), buf, 4, bits / 8);
		// e is right-aligned over the key's own length, not the whole field.
		put(key.getPublicExponent(), buf, 4 + field, bits / 8);
		return buf;
	}

	public static byte[] convertPrivateKeyToBytes(RSAPrivateKey key)
	{
		int field = FMDevice.maxBits / 8;
		int bits = (key.getModulus().bitLength() + 7) / 8 * 8;
		// Eleven half fields: n, e and d take two halves each, and p, q, dP, dQ and qInv take one
		// each.
		byte[] buf = new byte[11 * (field / 2) + 4];

		System.arraycopy(Util.intToByteArray(bits), 0, buf, 0, 4);
		put(key.getModulus(), buf, 4, bits / 8);
		// d comes after two full fields, so e's field lies between n and d.
		put(key.getPrivateExponent(), buf, 4 + 2 * field, bits / 8);
		if (key instanceof RSAPrivateCrtKey)
		{
			RSAPrivateCrtKey crt = (RSAPrivateCrtKey) key;
			BigInteger[] halves = { crt.getPrimeP(), crt.getPrimeQ(), crt.getPrimeExponentP(),
					crt.getPrimeExponentQ(), crt.getCrtCoefficient() };

			// e is only filled in for CRT keys. For a plain RSAPrivateKey its field stays zero.
			put(crt.getPublicExponent(), buf, 4 + field, bits / 8);
			for (int i = 0; i < halves.length; i++)
			{
				// Each CRT value takes half the key length, at the start of its half field.
				put(halves[i], buf, 4 + 3 * field + i * (field / 2), bits / 16);
			}
		}
		return buf;
	}

	// big-endian over len bytes at off, left-padded with zeros
	private static void put(BigInteger value, byte[] buf, int off, int len)
	{
		// Drops the sign byte that toByteArray can add.
		byte[] bytes = BigIntegers.asUnsignedByteArray(value);
		// The value ends at off + len. A value longer than len bytes would start before off.
		System.arraycopy(bytes, 0, buf, off + len - bytes.length, bytes.length);
	}
}

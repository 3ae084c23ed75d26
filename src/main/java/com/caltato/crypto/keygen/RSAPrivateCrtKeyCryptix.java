/*
 * Holds an RSA private key and all its CRT values in final fields, and hands them out through the
 * RSAPrivateCrtKey getters. The constructor takes the eight values in the order n, e, d, p, q, dP,
 * dQ, qInv. getEncoded delegates to RSAPrivateKeyCryptix, so the encoding carries only n and d.
 */
package com.caltato.crypto.keygen;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * RSA private key with its CRT values.
 */
public final class RSAPrivateCrtKeyCryptix 
    implements 
		RSAPrivateCrtKey
{

	private static final long serialVersionUID = 1L;

    private final BigInteger n;
    private final BigInteger e;
    private final BigInteger d;
    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger dP;
    private final BigInteger dQ;
    /**
     * By the RSAPrivateCrtKey convention this is q⁻¹ mod p.
     */
    private final BigInteger qInv;

	/**
	 * Keeps each value exactly as given. The caller must supply values that belong together, such
	 * as n = p·q and dP = d mod (p−1).
	 */
	public RSAPrivateCrtKeyCryptix (BigInteger n, BigInteger e, BigInteger d, BigInteger p,
			BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv)
	{
		this.n = n;
		this.e = e;
		this.d = d;
		this.p = p;
		this.q = q;
		this.dP = dP;
		this.dQ = dQ;
		this.qInv = qInv;
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	/**
	 * Writes n then d in MPI form, as RSAPrivateKeyCryptix writes its n and d.
	 */
	public byte[] getEncoded()
	{
		// e, p, q and the CRT values are left out, so they cannot be recovered from these bytes.
		return new RSAPrivateKeyCryptix(this.n, this.d).getEncoded();
	}

	public String getFormat()
	{
		// Each number is a two-byte bit count followed by its magnitude, as RSAKeyTest checks byte
		// by byte.
		return "MPI";
	}

	public BigInteger getModulus()
	{
		return this.n;
	}

	public BigInteger getPublicExponent()
	{
		return this.e;
	}

	public BigInteger getPrivateExponent()
	{
		return this.d;
	}

	public BigInteger getPrimeP()
	{
		return this.p;
	}

	public BigInteger getPrimeQ()
	{
		return this.q;
	}

	public BigInteger getPrimeExponentP()
	{
		return this.dP;
	}

	public BigInteger getPrimeExponentQ()
	{
		return this.dQ;
	}

	public BigInteger getCrtCoefficient()
	{
		return this.qInv;
	}
}

package com.caltato.crypto.keygen;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA public key holding the modulus and public exponent.
 */
public final class RSAPublicKeyCryptix 
    implements 
		RSAPublicKey
{

	private static final long serialVersionUID = 1L;

    private final BigInteger n;
    private final BigInteger e;

	/**
	 * n and e are stored as given, with no check on sign or size.
	 */
	public RSAPublicKeyCryptix (BigInteger n, BigInteger e)
	{
		this.n = n;
		this.e = e;
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	/**
	 * Writes n then e in MPI form, as RSAPrivateKeyCryptix writes its n and d.
	 */
	public byte[] getEncoded()
	{
		// e stands in the private exponent's place, so the bytes are MPI(n) followed by MPI(e).
		return new RSAPrivateKeyCryptix(this.n, this.e).getEncoded();
	}

	public String getFormat()
	{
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
}

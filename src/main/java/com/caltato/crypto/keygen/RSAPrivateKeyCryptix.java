/*
 * Holds an RSA private key as just its modulus and private exponent, exposing them through the
 * RSAPrivateKey interface. getEncoded serializes the pair as two MPI values.
 */
package com.caltato.crypto.keygen;

import com.caltato.crypto.util.MPIOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public final class RSAPrivateKeyCryptix 
    implements 
		RSAPrivateKey
{

	/**
	 * Needed because RSAPrivateKey is Serializable through Key.
	 */
	private static final long serialVersionUID = 1L;

    private final BigInteger n;
    private final BigInteger d;

	public RSAPrivateKeyCryptix (BigInteger n, BigInteger d)
	{
		// References are stored as given without null checks, and the getters return the same
		// objects.
		this.n = n;
		this.d = d;
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	/**
	 * Writes n then d in MPI form, the format getFormat names.
	 */
	public byte[] getEncoded()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			MPIOutputStream      mos  = new MPIOutputStream(baos);

			mos.write(this.n);
			mos.write(this.d);
			// Flush and close come before toByteArray, so any bytes held by the wrapping stream
			// reach baos.
			mos.flush();
			mos.close();

			return baos.toByteArray();
		}
		catch (IOException iox) // writing to an in-memory stream is not expected to fail
		{
			// The IOException is rethrown unchecked because getEncoded declares none.
			throw new RuntimeException("PANIC");
		}
	}

	public String getFormat()
	{
		return "MPI";
	}

	public BigInteger getModulus()
	{
		return this.n;
	}

	public BigInteger getPrivateExponent()
	{
		return this.d;
	}
}

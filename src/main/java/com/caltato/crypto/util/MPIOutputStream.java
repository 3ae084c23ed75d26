package com.caltato.crypto.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Writes multi-precision integers: a two-byte big-endian bit count, then the magnitude bytes.
 */
public class MPIOutputStream extends FilterOutputStream
{
	public MPIOutputStream(OutputStream out)
	{
		super(out);
	}

	public void write(BigInteger value) throws IOException
	{
		// For 0x1234 there are 13 bits, so the output is 00 0D then 12 34.
		int bits = value.bitLength();
		byte[] bytes = value.toByteArray();
		// toByteArray may lead with a sign byte; only the (bits + 7) / 8 magnitude bytes are kept.
		int len = (bits + 7) / 8;
		// write(int) keeps only the low 8 bits, so the count is written high byte then low byte.
		// Any count over 65535 loses its top bits.
		out.write(bits >> 8);
		out.write(bits);
		out.write(bytes, bytes.length - len, len);
	}
}

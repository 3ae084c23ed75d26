package com.caltato.crypto.util;

/**
 * Byte order helpers for the card's structures, which keep 4-byte integers little-endian.
 */
public class Util
{
	public static byte[] intToByteArray(int i)
	{
		byte[] result = new byte[4];
		// Least significant byte first: 1024 (0x400) becomes 00 04 00 00.
		result[0] = (byte) (i & 0xFF);
		result[1] = (byte) ((i >> 8) & 0xFF);
		result[2] = (byte) ((i >> 16) & 0xFF);
		result[3] = (byte) ((i >> 24) & 0xFF);
		return result;
	}

	public static int ByteArrayToint(byte[] b)
	{
		// This is the inverse of intToByteArray. b needs at least 4 bytes.
		return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
	}
}

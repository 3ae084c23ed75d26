/*
 * Pads data up to the block size of an algorithm code and strips that padding again; every padding
 * byte holds the padding length minus one. BlockCipher calls corePad before encrypting and
 * coreUnPad after decrypting.
 */
package com.caltato.crypto.fmsymmetry;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

final class FMPaddingPKCS5 extends Padding
{
	private int algid; // DES3/AES/SM1/SM4

	FMPaddingPKCS5(int algorithm)
	{
		algid = algorithm;
	}
	// ----------------核心方法------------------------------
	// 按算法分组长度对数据进行填充，返回填充好的字节数组
	final byte[] corePad(byte[] input, int inputLen) throws IllegalBlockSizeException
	{	// 数据正好是整块时会补一个完整的填充块
		if (input == null) input = new byte[0];
		// pad runs from 1 to the block size, so aligned input gains a whole block: with 16-byte
		// blocks, 32 bytes gain 16 bytes of value 15.
		int pad = getPadSize(inputLen);
		byte[] b = new byte[pad + inputLen];
		System.arraycopy(input, 0, b, 0, inputLen);/*输入数据拷贝*/
		for (int i = 0; i < pad; i++)/*填充字节值为填充长度减一*/
			b[inputLen + i] = (byte)(pad - 1);
		return b;
	}
	// inputLen is the length of the array input.
	// 返回去掉填充后的数据长度
	final int coreUnPad(byte[] input, int inputLen) throws BadPaddingException
	{
		// The last byte plus one is the padding length. A last byte of 3 means 4 bytes, each must
		// equal 3, and the input length minus 4 is returned.
		int padlen = input[inputLen - 1] & 0xFF;
		padlen++; // 填充字节长度
		if (padlen > inputLen)
			throw new BadPaddingException("Invalid padding in final block.");/*Padding Error*/
		for (int i = 0; i < padlen; i++)
		{
			if (((input[inputLen - i - 1] & 0xFF) != padlen - 1))
				throw new BadPaddingException("Invalid padding in final block");/*Padding Error*/
		}
		return inputLen - padlen;
	}
	// ----------------Padding辅助方法------------------------------
	// 填充时获取填充块长度
	final int getPadSize(int inputLen)
	{
		int bs = getBlockSize();
		return bs - inputLen % bs;
	}
	// 填充中获取填块的大小
	final int getBlockSize()
	{
		// DES and DES3 give 8; AES, SM1, SM4 and unlisted codes give 16.
		int size = 0;
		switch(algid)
		{
		case AlgDefine.DES:	size = 8; break;
		case AlgDefine.DES3:	size = 8; break;
		case AlgDefine.AES:	size = 16; break;
		case AlgDefine.SM1:	size = 16; break;
		case AlgDefine.RC4:
		case AlgDefine.RC6:	break;
		case AlgDefine.SM4:	size = 16; break;
		default: size = 16; break;
		}
		return size;
	}
}

/*
 * Writes a Java key pair into a numbered slot of the device through the native library. For an EC
 * pair, the public point and the private scalar are packed into fixed-size buffers, each starting
 * with a big-endian bit length of 256. An RSA pair is serialised by RSAConvert instead. Both
 * branches open the device, import the key, then close it, and turn any native exception or
 * nonzero status into an FMException.
 */
package com.caltato.crypto.dev;

import com.caltato.crypto.util.RSAConvert;
import com.caltato.crypto.util.Util;
import com.fmjnicard.fm_jni_api;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;

public class FmImportKey {


	/**
	 * Encodes an int as four big-endian bytes; for example, 256 becomes {0,0,1,0}.
	 */
	public static byte[] intToByteArray(int i)
	{
		byte[] result = new byte[4];
		result[0] = (byte) ((i >> 24) & 0xFF);
		result[1] = (byte) ((i >> 16) & 0xFF);
		result[2] = (byte) ((i >> 8) & 0xFF);
		result[3] = (byte) (i & 0xFF);
		return result;
	}

	/**
	 * Returns 0 on success and throws FMException on device failure. A pair whose private key is
	 * neither EC nor RSA falls through and also returns 0 with nothing imported. The public key
	 * must be of the same family as the private key, or the cast below throws ClassCastException.
	 */
	public int importKey(KeyPair kp,int keynum)
	{
		BigInteger x;
		BigInteger y;
		BigInteger d;

		PrivateKey priKey = kp.getPrivate();
		PublicKey pubKey = kp.getPublic();

		if (priKey instanceof ECPrivateKey)
		{
			int bits;
			ECPrivateKey ecprikey = (ECPrivateKey) priKey;
			d = ecprikey.getS();
			// toByteArray is signed, so a 256-bit value with its top bit set yields 33 bytes with
			// a leading 0x00, and a small value yields fewer than 32 bytes.
			byte []bd= d.toByteArray();

			ECPublicKey ecpubkey = (ECPublicKey) pubKey;
			ECPoint ecpoint = ecpubkey.getW();
			x = ecpoint.getAffineX();
			y = ecpoint.getAffineY();


			byte[] bx = x.toByteArray();
			byte[] by = y.toByteArray();

			byte[] id={0};
			int[] phKey=new int[1];
			phKey[0]=keynum;
			// 4-byte bit length followed by the 32-byte coordinates / scalar, left-padded with zeros
			byte[] encPubKey = new byte[68];
			byte[] encPriKey = new byte[36];
			bits = 256;
			byte[] keysize = Util.intToByteArray(bits);
			System.arraycopy(keysize, 0, encPubKey, 0, 4);
			// Keeps only the low 32 bytes when the value is longer, and otherwise right-aligns it.
			// For example, a 31-byte x lands at offset 5 and leaves byte 4 zero. Bytes 4-35 hold x
			// and bytes 36-67 hold y.
			if (bx.length > 32)
			{
				System.arraycopy(bx, bx.length - 32, encPubKey, 4, 32);
			}
			else
			{
				System.arraycopy(bx, 0, encPubKey, 4 + (32 - bx.length), bx.length);
			}
			
			if (by.length > 32)
			{
				System.arraycopy(by, by.length - 32, encPubKey, 36, 32);
			}
			else
			{
				System.arraycopy(by, 0, encPubKey, 36 + (32 - by.length), by.length);
			}
			
			// The private buffer reuses the 256 prefix and places d in bytes 4-35 with the same
			// trimming and padding.
			System.arraycopy(keysize, 0, encPriKey, 0, 4);
			if (bd.length > 32)
			{
				System.arraycopy(bd, bd.length - 32, encPriKey, 4, 32);
			}
			else
			{
				System.arraycopy(bd, 0, encPriKey, 4 + (32 - bd.length), bd.length);
			}
			
			// Open, import and close run in that order; a failed import closes the device before
			// it throws.
			int rv = 0;
			try
			{
				rv = fm_jni_api.FM_CPC_JNI_OpenDeviceForSym(id, 0, 0);
			}catch(Exception e)
			{
				throw  new FMException("open device error\n");
			}
			if(rv!=0)
			{
				throw  new FMException("open device error\n");
			}
			try
			{
				rv = fm_jni_api.FM_CPC_JNI_ImportECCKeypair(phKey, encPubKey, encPriKey);
				
			}catch(Exception e)
			{
				fm_jni_api.FM_CPC_JNI_CloseDeviceForSym();
				throw  new FMException("import ecc key error\n");
			}

			if(rv!=0)
			{
				fm_jni_api.FM_CPC_JNI_CloseDeviceForSym();
				throw  new FMException("import ecc key error\n");
			}

			try
			{
				rv=fm_jni_api.FM_CPC_JNI_CloseDeviceForSym();
			}catch(Exception e)
			{
				throw  new FMException("close device error\n");
			}
			if(rv!=0)
			{
				throw  new FMException("close device error\n");
			}
		}
		else 
		{
			if (priKey instanceof RSAPrivateKey)
			{
				byte[] id={0};
				int[] phKey=new int[1];
				phKey[0]=keynum;

				byte[] pubkey=RSAConvert.convertPubkeyKeyToBytes((RSAPublicKey)pubKey);
				byte[] prikey=RSAConvert.convertPrivateKeyToBytes((RSAPrivateKey)priKey);

				int rv = 0;
				try
				{
					rv = fm_jni_api.FM_CPC_JNI_OpenDeviceForSym(id, 0, 0);
				}catch(Exception e)
				{
					throw  new FMException("open device error\n");
				}
				if(rv!=0)
				{
					throw  new FMException("open device error\n");
				}
				try
				{
					rv = fm_jni_api.FM_CPC_JNI_ImportRSAKeypair(phKey, pubkey, prikey);
					
				}catch(Exception e)
				{
					// Unlike the EC branch, an RSA import failure also prints to standard output
					// before the device is closed.
					System.out.printf("import rsa key error\n");
					fm_jni_api.FM_CPC_JNI_CloseDeviceForSym();
					throw  new FMException("import rsa key error\n");
				}

				if(rv!=0)
				{
					System.out.printf("import rsa key error\n");
					fm_jni_api.FM_CPC_JNI_CloseDeviceForSym();
					throw  new FMException("import rsa key error\n");
				}

				try
				{
					rv=fm_jni_api.FM_CPC_JNI_CloseDeviceForSym();
				}catch(Exception e)
				{
					throw  new FMException("close device error\n");
				}
				if(rv!=0)
				{
					throw  new FMException("close device error\n");
				}
				
			}
		}
		return 0;
	}
}

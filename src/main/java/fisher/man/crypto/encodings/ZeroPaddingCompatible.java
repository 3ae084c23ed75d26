/*
 * Encrypts and decrypts one block with an elliptic-curve key through native device calls. It
 * converts between the device's fixed buffer layout and one of several external ciphertext
 * layouts, chosen by the global FMDevice.SM2CipherDataType. In that device buffer, bytes 0–3 hold
 * the ciphertext length, X starts at 4, Y at 36, the ciphertext at 68, and the hash sits at a
 * later fixed offset. init records the direction and either a device key number or raw key bytes
 * in shared fields, so it must run before processBlock, which dispatches to encodeBlock or
 * decodeBlock.
 */
package fisher.man.crypto.encodings;

import com.caltato.crypto.dev.FMDevice;
import com.caltato.crypto.dev.FMException;
import com.caltato.crypto.util.Util;
import com.fmjnicard.fm_jni_api;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import fisher.man.crypto.params.ECPrivateKeyParameters;
import fisher.man.crypto.params.ECPublicKeyParameters;
import fisher.man.util.FMLog;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;

public class ZeroPaddingCompatible implements AsymmetricBlockCipher
{
	/**
	 * Key index set by init. When it is 0, the native calls get a fixed constant key number
	 * instead, together with the raw bytes in prikey or pubKey.
	 */
	protected	int		keynum		= 0;
	protected	int		keyBits		= 0;
	/**
	 * Filled only when init's parameter carries key number 0; init does not clear it otherwise, so
	 * bytes from an earlier init remain.
	 */
	protected	byte[]	prikey		= null;
	protected   byte[]	pubKey		= null;
	/**
	 * Overwritten with the current stack frame before each log call, so the log shows the method
	 * name and line.
	 */
	private   StackTraceElement  trace     = null;
	protected   boolean	forEncryption = false;
	
	/**
	 * Compared against FMDevice.SM2CipherDataType. For any value not listed here, encodeBlock
	 * returns the raw device buffer and decodeBlock copies the input as the device buffer.
	 */
	private final int CIPHER_TW = 2;  // DER sequence of X, Y, hash, cipher text
	private final int CIPHER_HT = 3;  // 0x04 || X || Y || C || hash
	private final int CIPHER_CFCA = 4;// X || Y || hash || C
	private final int CIPHER_SDF = 5; // SDF layout: X || Y || hash || length || C
	private final int CIPHER_SDF_64 = 6; // SDF layout with 64-byte coordinates
	
	 /**
	  * Encrypts via the device and then reshapes the buffer. For example, with CIPHER_CFCA and
	  * inLen 16, the result is 112 bytes: X||Y at 0–63, hash at 64–95, ciphertext at 96–111.
	  */
	 protected byte[] encodeBlock(byte[] in, int inOff, int inLen)
	 {
		int rv = 0;
	 	int keynum = 0;
	 	// Room for the maximum ciphertext, plus 96 bytes for X, Y and the hash, plus the 4-byte
	 	// length prefix.
	 	byte[] cipherData  = new byte[FMDevice.MAX_CIPHER_LEN+96+4];        	
	 	byte[] inBuf = new byte[inLen];
	 	
	 	trace=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"===================================>");
		FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"in data length:" + inLen);
		
		// Inputs longer than MAX_CIPHER_LEN are rejected before the native call.
		if(inLen > getInputBlockSize())
		{
			trace=new Exception().getStackTrace()[0];
			FMLog.printString(2,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"Input Lenthg too long");
			throw new FMException("Input Lenthg too long");
		}
		
		System.arraycopy(in, inOff, inBuf, 0, inLen);
		
		
		// This local shadows the field, so the field itself never changes here.
		if(this.keynum == 0){
			keynum = 50331647;
		}else{
			keynum = this.keynum;
		}
		
		trace=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"keynum:"+keynum);
			
		try{
			// A return of 0 means success; any other code becomes an FMException below.
			rv = fm_jni_api.FM_CPC_JNI_ECCEncrypt(3, keynum, inBuf, inLen, pubKey, cipherData);
		}catch(Exception e){
			trace=new Exception().getStackTrace()[0];
			FMLog.printString(3,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"ECCEncrypt Failure\n"+e.toString());
			// If the native call throws, rv is still 0 in this message.
			throw new FMException("ECCEncrypt Failure,ErrorCode:"+rv+"keynum:"+keynum);
		}
		
		if(rv != 0){
			trace=new Exception().getStackTrace()[0];
			FMLog.printString(2,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"encryp error,rv:"+rv);
			throw new FMException("ECCEncrypt Failure,ErrorCode:"+rv+"keynum:"+keynum);
		}
		
		trace=new Exception().getStackTrace()[0];
		FMLog.printHex(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"cipherData:", cipherData, 0,cipherData.length);
		
		
		FMLog.printString(0,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"SM2CipherDataType:"+FMDevice.SM2CipherDataType);
		// Builds a DER SEQUENCE of INTEGER X, INTEGER Y, OCTET STRING hash (read from offset 228)
		// and OCTET STRING ciphertext. Because the integers are built as positive values, their
		// encoding may drop leading zero bytes or add a sign byte.
		if(FMDevice.SM2CipherDataType == CIPHER_TW)
		{
			byte[] x = new byte[32];
	   		byte[] y = new byte[32];
	   		byte[] m = new byte[32];
	   		byte[] c = new byte[inLen];
	   		
	   		System.arraycopy(cipherData, 4, x, 0, 32);
	   		System.arraycopy(cipherData, 36, y, 0, 32);
	   		System.arraycopy(cipherData, 228, m, 0, 32);
	   		System.arraycopy(cipherData, 64+4, c, 0, inLen);
	   		
	   		ASN1EncodableVector v = new ASN1EncodableVector();
	   		BigInteger bx = new BigInteger(1,x);
	   		BigInteger by = new BigInteger(1,y);
	   		v.add(new DERInteger(bx));
	   		v.add(new DERInteger(by));
	   		v.add(new DEROctetString(m));
	   		v.add(new DEROctetString(c));
	
	   		
	   		DERSequence s = new DERSequence(v);
	   		
	   		trace=new Exception().getStackTrace()[0];
			FMLog.printHex(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"cipherData:", s.getDEREncoded(), 0, s.getDEREncoded().length);
			FMLog.printString(0,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"<===================================");
			return s.getDEREncoded();
		}
		else if(FMDevice.SM2CipherDataType == CIPHER_HT)
		{
			// Takes the ciphertext length from the first four device bytes, not from inLen. For
			// ilen 16 the output is 113 bytes: 0x04, X||Y at 1–64, ciphertext at 65–80, hash at
			// 81–112.
			byte[] len = new byte[4];
	   		System.arraycopy(cipherData, 0, len, 0, 4);
			int ilen = Util.ByteArrayToint(len);
			byte[] cipher = new byte[97+ilen];
			cipher[0] = 0x04;
			
			System.arraycopy(cipherData, 4, cipher, 1, 64);
			System.arraycopy(cipherData, 64+4, cipher, 65, ilen);
			System.arraycopy(cipherData, FMDevice.MAX_CIPHER_LEN+64+4, cipher, 1+64+ilen, 32);
			
			trace=new Exception().getStackTrace()[0];
			FMLog.printHex(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"cipherData:",cipher, 0, cipher.length);
			FMLog.printString(0,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"<===================================");
			return cipher;
		}
		else if(FMDevice.SM2CipherDataType == CIPHER_CFCA)
		{
			// Here the length comes from inLen, and the hash is placed between the coordinates and
			// the ciphertext.
			byte[] cipher = new byte[inLen+96];
			System.arraycopy(cipherData, 4, cipher, 0, 64);
			System.arraycopy(cipherData, 64+4, cipher, 96, inLen);
			System.arraycopy(cipherData, FMDevice.MAX_CIPHER_LEN+64+4, cipher, 64, 32);
			
			trace=new Exception().getStackTrace()[0];
			FMLog.printHex(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"cipherData:",cipher, 0, cipher.length);
			FMLog.printString(0,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"<===================================");
			return cipher;
		}else if(FMDevice.SM2CipherDataType == CIPHER_SDF)
		{
			byte[] x = new byte[32];
	   		byte[] y = new byte[32];
	   		byte[] m = new byte[32];
	   		byte[] c = new byte[inLen];
	   		// Fixed 236-byte output: X at 0, Y at 32, hash at 64, the 4 length bytes at 96,
	   		// ciphertext at 100. Bytes past the ciphertext stay zero, and inLen above 136
	   		// overflows the array.
	   		byte[] cipher = new byte[236];
	   		
	   		System.arraycopy(cipherData, 4, x, 0, 32);
	   		System.arraycopy(cipherData, 36, y, 0, 32);
	   		System.arraycopy(cipherData, 228, m, 0, 32);
	   		System.arraycopy(cipherData, 64+4, c, 0, inLen);
	   		
	   		System.arraycopy(x, 0, cipher, 0, 32);
	   		System.arraycopy(y, 0, cipher, 32, 32);
	   		System.arraycopy(m, 0, cipher, 32*2, 32);
	   		System.arraycopy(cipherData, 0,cipher,   32*3, 4);
	   		System.arraycopy(c, 0, cipher, 100, inLen);
	   		
			trace=new Exception().getStackTrace()[0];
			FMLog.printHex(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"cipherData:",cipher, 0, cipher.length);
			FMLog.printString(0,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"<===================================");
	   		return cipher;
		}else if(FMDevice.SM2CipherDataType == CIPHER_SDF_64)
		{
			byte[] x = new byte[64];
	   		byte[] y = new byte[64];
	   		byte[] m = new byte[32];
	   		byte[] c = new byte[inLen];
	   		// Fixed 300-byte output where each coordinate fills the low 32 bytes of a 64-byte slot
	   		// (X at 32, Y at 96) and the high halves stay zero. The hash is at 128, the length at
	   		// 160 and the ciphertext at 164, so inLen can be at most 136.
	   		byte[] cipher = new byte[300];
	   		
	   		System.arraycopy(cipherData, 4, x, 0, 32);
	   		System.arraycopy(cipherData, 36, y, 0, 32);
	   		System.arraycopy(cipherData, 228, m, 0, 32);
	   		System.arraycopy(cipherData, 64+4, c, 0, inLen);
	   		
	   		System.arraycopy(x, 0, cipher, 32, 32);
	   		System.arraycopy(y, 0, cipher, 96, 32);
	   		System.arraycopy(m, 0, cipher, 128, 32);
	   		System.arraycopy(cipherData, 0,cipher,   32*5, 4);
	   		System.arraycopy(c, 0, cipher, 164, inLen);
	   		
			trace=new Exception().getStackTrace()[0]; 
			FMLog.printHex(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"cipherData:",cipher, 0, cipher.length);
			FMLog.printString(0,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"<===================================");
	   		return cipher;
		}
		else
		{
			// Returns the whole device buffer, including unused space.
			trace=new Exception().getStackTrace()[0];
			FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"<===================================");
			return cipherData;	
		}
	 }

	 /**
	  * Rebuilds the device input layout from the external form, decrypts on the device, and
	  * returns exactly as many bytes as the device reports.
	  */
	 protected byte[] decodeBlock(byte[] in, int inOff, int inLen)
	                throws InvalidCipherTextException
	 {
		 int rv = 0;
	 	 int keynum = 0;
	 	 // Receives the plaintext. outLen[0] is preset to this capacity, and the native call is
	 	 // expected to replace it with the actual length.
	 	 byte[] cipherData  = new byte[FMDevice.MAX_CIPHER_LEN];   
	 	 byte[] cipherData_SDF  = new byte[32*4+8];
	 	 byte[] inBuf = new byte[FMDevice.MAX_CIPHER_LEN+96+4];
	 	 // SDF device layout: length at 0, X at 4, Y at 36, 136 ciphertext bytes at 68, hash at
	 	 // 228–259.
	 	 byte[] inBuf_SDF = new byte[260];
	 	 int outLen[] = new int[1];
	 	 
	 	 
	 	trace=new Exception().getStackTrace()[0];
		 FMLog.printString(0,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"===================================>");
		 FMLog.printHex(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"in data", in, inOff, in.length);
	 	 
	 	 outLen[0] = FMDevice.MAX_CIPHER_LEN;
	
	 	// The limit is getOutputBlockSize, which depends on the selected layout.
	 	if(inLen > getOutputBlockSize()) 
	 	{
	 		trace=new Exception().getStackTrace()[0];
			FMLog.printString(2,this.getClass().getName(), trace.getMethodName(),trace.getLineNumber(),"Decrypt Ecc,input length too long");
	 		throw new FMException("\nDecrypt Ecc,input length too long");
	 	}
	 	
	 	 if(FMDevice.SM2CipherDataType == CIPHER_TW)
		 {
	 		try{
		 			ByteArrayInputStream inStream = new ByteArrayInputStream(in, inOff, inLen);
		 			ASN1InputStream dis = new ASN1InputStream(inStream);
		 			DERObject derObj = dis.readObject();
		 			DERSequence derSeq = (DERSequence) DERSequence.getInstance(derObj);

		 			// toByteArray can return 33 bytes, with a sign byte, or fewer than 32. Only
		 			// the low 32 bytes are kept, right-aligned; for example, a 31-byte X lands at
		 			// offsets 5–35.
		 			byte[] x = ((DERInteger) derSeq.getObjectAt(0)).getValue().toByteArray();
		 			if(x.length > 32)
		 				System.arraycopy(x, x.length-32, inBuf, 4, 32);
		 			else
		 				System.arraycopy(x, 0, inBuf, 4+(32-x.length), x.length);
		
		 			byte[] y = ((DERInteger) derSeq.getObjectAt(1)).getValue().toByteArray();
		 			if(y.length > 32)
		 				System.arraycopy(y, y.length-32, inBuf, 36, 32);
		 			else
		 				System.arraycopy(y, 0, inBuf, 36+(32-y.length), y.length);
		 			
		 			// A hash shorter than 32 bytes is placed left-aligned at 228, and the rest
		 			// stays zero.
		 			byte[] m = ((DEROctetString) derSeq.getObjectAt(2)).getOctets();
		 			if(m.length > 32)
		 				throw new IllegalArgumentException("hash length invalid");
		 			System.arraycopy(m, 0, inBuf, 228, m.length);
		
		 			byte[] c = ((DEROctetString) derSeq.getObjectAt(3)).getOctets();
		 			// The ciphertext must end before the hash at 228, so at most 160 bytes, and it
		 			// must also fit within MAX_CIPHER_LEN.
		 			if(c.length > FMDevice.MAX_CIPHER_LEN || 64+4+c.length > 228)
		 				throw new IllegalArgumentException("cipher length invalid");
	
		 			System.arraycopy(c, 0, inBuf, 64+4, c.length);
	
		 			// The length prefix is written low byte first.
		 			inBuf[0] = (byte) c.length;
		 			inBuf[1] = (byte) (c.length >>> 8);
		 			inBuf[2] = (byte) (c.length >>> 16);
		 			inBuf[3] = (byte) (c.length >>> 24);
				}catch(Exception e){
					trace=new Exception().getStackTrace()[0];
					FMLog.printString(3, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"sm2 cipher error\n"+e.toString());
					throw new InvalidCipherTextException("sm2 cipher error");
				}
		 }else if(FMDevice.SM2CipherDataType == CIPHER_HT){
			 byte[] data = new byte[inLen];
			 System.arraycopy(in, inOff, data, 0, inLen);
			 
			 // Subtracts the 0x04 prefix, the 64 coordinate bytes and the 32 hash bytes. For
			 // example, inLen 113 gives len 16.
			 int len = inLen - 96 - 1;
			 
			 byte[] blen = Util.intToByteArray(len);
			 System.arraycopy(blen, 0, inBuf, 0, 4);
			 System.arraycopy(data, 1, inBuf, 4, 64);
			 System.arraycopy(data, 65, inBuf, 64+4, len);
			 System.arraycopy(data, inLen - 32, inBuf, FMDevice.MAX_CIPHER_LEN+64+4, 32);
			 
		 }else if(FMDevice.SM2CipherDataType == CIPHER_CFCA){
			 
			 byte[] data = new byte[inLen];
			 System.arraycopy(in, inOff, data, 0, inLen);
			 
			 // Subtracts the 64 coordinate bytes and the 32 hash bytes.
			 int len = inLen - 96;
			 byte[] blen = Util.intToByteArray(len);
			 System.arraycopy(blen, 0, inBuf, 0, 4);
			 System.arraycopy(data, 0, inBuf, 4, 64);
			 System.arraycopy(data, 96, inBuf, 64+4, len);
			 System.arraycopy(data, 64, inBuf, FMDevice.MAX_CIPHER_LEN+64+4, 32);
			 
			
		 }else if(FMDevice.SM2CipherDataType == CIPHER_SDF){

			 byte[] data = new byte[inLen];
			 System.arraycopy(in, inOff, data, 0, inLen);
			 
			 // Always copies 136 ciphertext bytes starting at offset 100, whatever the real
			 // length, so input shorter than 236 bytes throws IndexOutOfBoundsException.
			 System.arraycopy(data,32*3,  inBuf_SDF, 0, 4);
			 System.arraycopy(data, 0,    inBuf_SDF, 4,32);
			 System.arraycopy(data, 32,   inBuf_SDF, 32+4,32); 
			 System.arraycopy(data, 32*3+4, inBuf_SDF, 32*2+4, 136); 
			 System.arraycopy(data, 32*2, inBuf_SDF, 228, 32);

		 }else if(FMDevice.SM2CipherDataType == CIPHER_SDF_64){

			 byte[] data = new byte[inLen];
			 System.arraycopy(in, inOff, data, 0, inLen);
			 
			 // Reads only the low halves of the 64-byte coordinate slots; a full 300-byte input is
			 // needed for the 136-byte copy from 164.
			 System.arraycopy(data,32*5,  inBuf_SDF, 0, 4);
			 System.arraycopy(data, 32,    inBuf_SDF, 4,32); 
			 System.arraycopy(data, 32*3,   inBuf_SDF, 32+4,32); 
			 System.arraycopy(data, 32*5+4, inBuf_SDF, 32*2+4, 136); 
			 System.arraycopy(data, 32*4, inBuf_SDF, 228, 32);

		 }else{
			 // Copies a fixed MAX_CIPHER_LEN+100 bytes regardless of inLen, so in must hold that
			 // many bytes from inOff.
			 System.arraycopy(in, inOff, inBuf, 0, FMDevice.MAX_CIPHER_LEN+96+4);
		 }
		
		if(this.keynum == 0){
			keynum = 50331647;
		}else{
			keynum = this.keynum;
		}
		
		trace=new Exception().getStackTrace()[0];
		FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"keynum:"+keynum);
		// Both SDF variants pass the 260-byte buffer; every other layout passes inBuf. prikey
		// supplies the key bytes when the field keynum is 0.
		if(FMDevice.SM2CipherDataType == CIPHER_SDF || FMDevice.SM2CipherDataType == CIPHER_SDF_64){
			
			FMLog.printHex(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"in data", inBuf_SDF, inOff, inBuf_SDF.length);
			try{
				rv = fm_jni_api.FM_CPC_JNI_ECCDecrypt(3, keynum, inBuf_SDF, prikey, cipherData, outLen);
			}catch(Exception e){
				trace=new Exception().getStackTrace()[0];
				FMLog.printString(3, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"ECCDecrypt Failure\n"+e.toString());
				throw new FMException("ECCDecrypt Failure,ErrorCode:"+rv+"keynum:"+keynum);
			}
			
		}else{

			try{
				rv = fm_jni_api.FM_CPC_JNI_ECCDecrypt(3, keynum, inBuf, prikey, cipherData, outLen);
			}catch(Exception e){
				trace=new Exception().getStackTrace()[0];
				FMLog.printString(3, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"ECCDecrypt Failure\n"+e.toString());
				throw new FMException("ECCDecrypt Failure,ErrorCode:"+rv+"keynum:"+keynum);
			}
		}
		
		if(rv != 0)
		 {
			 trace=new Exception().getStackTrace()[0];
			 FMLog.printString(2, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"decrypt error,rv:"+rv);
			 throw new FMException("ECCDecrypt Failure,ErrorCode:"+rv+"keynum:"+keynum);
		 }
		 
		 // Trims the plaintext to the length the device reported.
		 byte[] retData = new byte[outLen[0]];
		 System.arraycopy(cipherData, 0, retData, 0, outLen[0]);
		 
		 trace=new Exception().getStackTrace()[0];
		 FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"out data length:" + retData.length);
		 trace=new Exception().getStackTrace()[0];
		 FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"<===================================");
		 
		return  retData;
	 }

	 /**
	  * Matches the plaintext limit that encodeBlock enforces.
	  */
	 @Override
	 public int getInputBlockSize()
	 {
		 return FMDevice.MAX_CIPHER_LEN;
	 }

	 /**
	  * MAX_CIPHER_LEN plus 100 layout bytes plus 20 more. The SDF_64 layout adds 32 for the
	  * zero-padded coordinate halves, giving MAX_CIPHER_LEN+184.
	  */
	 @Override
	 public int getOutputBlockSize()
	 {
		 int blocksize = FMDevice.MAX_CIPHER_LEN+96+4+20;
		 if(FMDevice.SM2CipherDataType == CIPHER_SDF_64)
			 blocksize = FMDevice.MAX_CIPHER_LEN+128+32+4+20;
		 
		 return blocksize;
	 }

	 /**
	  * Writes the field keynum directly. Parameters that are neither EC type leave keynum at 0,
	  * keep the old key bytes and still set the direction.
	  */
	 @Override
	 public void init(boolean forEncryption, CipherParameters param)
	 {
		 trace=new Exception().getStackTrace()[0]; 
		 FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"=====================>");
		 
		keynum = 0;
		if (param instanceof ECPrivateKeyParameters) 
		{
			trace=new Exception().getStackTrace()[0]; 
			FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"param instanceof ECPrivateKeyParameters");
			keynum = ((ECPrivateKeyParameters)param).getKeynum();
			
			if(keynum == 0){
				prikey = ((ECPrivateKeyParameters)param).getKey();
			}
			trace=new Exception().getStackTrace()[0]; 
			FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"this.keynum:"+keynum);
		}
		else if(param instanceof ECPublicKeyParameters) 
		{			
			trace=new Exception().getStackTrace()[0]; 
			FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"param instanceof ECPublicKeyParameters");
			keynum = ((ECPublicKeyParameters)param).getKeynum();
			
			if(keynum == 0){
				pubKey = ((ECPublicKeyParameters)param).getKey();
			}

			trace=new Exception().getStackTrace()[0]; 
			FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"this.keynum:"+keynum);
		}
		
		this.forEncryption = forEncryption;
	 }

	 /**
	  * Uses the direction stored by init; before any init, forEncryption is false, so blocks are
	  * decrypted.
	  */
	 @Override
	 public byte[] processBlock(byte[] in, int inOff, int inLen)
			 throws InvalidCipherTextException
	 {
		 trace=new Exception().getStackTrace()[0]; 
		 FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"=====================>");
		 FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"in data length:" + inLen);

		 if (forEncryption) 
		 {
			 trace=new Exception().getStackTrace()[0]; 
			 FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"<=====================");
			 return encodeBlock(in, inOff, inLen);
		 }
		 else 
		 {				
			trace=new Exception().getStackTrace()[0]; 

			FMLog.printString(0, this.getClass().getName(),trace.getMethodName(),trace.getLineNumber(),"<=====================");

			return decodeBlock(in, inOff, inLen);
		 }
	}

}

/*
 * Implements the CipherSpi side of block ciphers and leaves the block transform to subclasses
 * through coreInit, coreCrypt and coreFinal. The constructor, engineSetMode and engineSetPadding
 * choose a Mode object and a Padding object. engineInit then derives the IV through the Mode,
 * reads an optional key number from the random source's name, and hands both to coreInit.
 * engineUpdate passes only whole blocks to coreCrypt and keeps the rest in tailData. engineDoFinal
 * pads or unpads the buffered data, clears the tail and calls coreFinal. Direction and IV are
 * fixed only by engineInit, which also clears the buffer, so each operation starts there.
 */
package com.caltato.crypto.fmsymmetry;

import org.bouncycastle.jce.spec.GOST28147ParameterSpec;
import fisher.man.util.FMLog;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 *   分组对称算法的 CipherSpi 基类，具体加解密由子类的 coreInit/coreCrypt/coreFinal 实现。
 */
public abstract class BlockCipher extends CipherSpi
{
	//
	protected int BLOCK_SIZE;  // 分组长度（字节）
	/**
	 * Only CBC encryption without parameters gets a random IV in engineInit; every other case
	 * without parameters uses a zero-filled IV.
	 */
	private int    mode;   // ECB=1, CBC=2
	/**
	 * Decides buffering, not the padding bytes. Any value but NoPadding makes a decrypt keep its
	 * last whole block for engineDoFinal, and makes engineGetOutputSize add one block.
	 */
	private int    padding;   // NoPadding = 1, PKCS5=2. PKCS7=3, ZeroPadding=4
	/**
	 * Set by every engineInit and null before the first. engineGetIV returns this array itself,
	 * and the three-argument engineInit offers it again when decrypting.
	 */
	private byte[] IV = null;
	/**
	 * Built from the mode code in the constructor and replaced by engineSetMode. It turns
	 * parameter specs into an IV and an IV back into a spec.
	 */
	private Mode md;
	/**
	 * Called by engineDoFinal: corePad runs before encrypting and coreUnPad runs after decrypting.
	 */
	private Padding Pad;      // 会获取对应填充的对象
	/**
	 * Algorithm name passed to AlgorithmParameters.getInstance in engineGetParameters. It stays
	 * null for codes the constructor's switch does not list.
	 */
	private String stralg;    // DES3/AES
	private int    algorithm; // AlgDefine 中的算法标识，用于获取填充对象
	private byte[] tailData = new byte[32];  // 尚未处理的不足一个分组的剩余数据
	/**
	 * Count of valid bytes at the start of tailData. After an update it is below BLOCK_SIZE,
	 * except that it is exactly BLOCK_SIZE when a padded decrypt holds back its last block.
	 * engineInit resets it, and so does engineDoFinal once it has transformed data.
	 */
	private int tailDataLen = 0;
	//

	// 传入的 mode 和 padding 取 AlgDefine 中定义的整数值。
	protected BlockCipher(int algorithm, int blockSize)
	{
		// Defaults to ECB without padding, so a subclass only has to give the algorithm code and
		// the block size.
		this(algorithm, blockSize, /*默认ECB*/AlgDefine.ECB, /*默认不填充*/AlgDefine.NoPadding);
	}
	/**
	 * The emt field's initializer runs before this body, so the logging statements below can
	 * assign it. A NoSuchAlgorithmException or NoSuchPaddingException from the factories is logged
	 * at level 2, and construction still completes.
	 */
	protected BlockCipher(int algorithm, int blockSize, int mode, int pad)
	{
		BLOCK_SIZE = blockSize;
		this.algorithm = algorithm;
		this.mode = mode;
		padding = pad;

		/*【调试信息-开始】*/	emt = new Exception().getStackTrace()[0];FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "blockSize:" + blockSize);/*【调试信息-结束】*/
		try
		{
			if (mode == AlgDefine.ECB)
			{   /*【调试信息-开始】*/	emt = new Exception().getStackTrace()[0];FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "ECB");/*【调试信息-结束】*/
				md = Mode.getInstance("ECB");
			}
			if (mode == AlgDefine.CBC)
			{   /*【调试信息-开始】*/emt = new Exception().getStackTrace()[0] ;FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "CBC");/*【调试信息-结束】*/
				md = Mode.getInstance("CBC");
			}
			if (pad == AlgDefine.NoPadding)
			{   /*【调试信息-开始】*/emt = new Exception().getStackTrace()[0] ;FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "NoPadding");/*【调试信息-结束】*/
				Pad = new PaddingNone(algorithm);
			}
			else if (pad == AlgDefine.PKCS5Padding || pad == AlgDefine.PKCS7Padding)
			{   /*【调试信息-开始】*/emt = new Exception().getStackTrace()[0] ;FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "PKCS5Padding");/*【调试信息-结束】*/
				// PKCS5 and PKCS7 codes share one padding object; only the padding field tells
				// them apart.
				Pad = Padding.getInstance("PKCS5", algorithm);
			}
			else if (pad == AlgDefine.ZeroPadding)
			{   /*【调试信息-开始】*/emt = new Exception().getStackTrace()[0] ;FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "ZeroPadding");/*【调试信息-结束】*/
				Pad = new PaddingZero(algorithm);
			}
			// algType gets an integer code for each listed algorithm. RC6 sets only stralg, so
			// algType keeps its initial 0 for RC6 and for any unlisted code.
			switch(algorithm)
			{
			case AlgDefine.DES:  stralg = "DES"; algType = 5 ; break;
			case AlgDefine.DES3: stralg =  "DES3" ;algType = 3 ;		break;
			case AlgDefine.AES:  stralg =  "AES" ;algType = 4 ;		break;
			case AlgDefine.SM1:  stralg =  "SM1" ;algType = 2 ;		break;
			case AlgDefine.RC4:  stralg =  "RC4" ;algType = 7 ;		break;
			case AlgDefine.RC6:  stralg =  "RC6" ;		break;
			case AlgDefine.SM4:  stralg =  "SM4" ;algType = 8 ;		break;
			}
		}
		catch (NoSuchAlgorithmException | NoSuchPaddingException e)
		{
			/*【调试信息-开始】*/ emt = new Exception().getStackTrace()[0];FMLog.printString(2, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(),e.toString());/*【调试信息-结束】*/
		}
		/*【调试信息-开始】*/ emt = new Exception().getStackTrace()[0];FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), stralg);/*【调试信息-结束】*/
	}
	// -----------------------------------------------------------------
	//
	//	调试信息用的【类名，行号，方法名】
	private  StackTraceElement emt = null;
	abstract void coreInit(Key key, boolean decrypt, byte[] IV, int BLOCK_SIZE,
			               int mode) throws InvalidKeyException;
	abstract int  coreCrypt(byte[] in_ptr, int in_start, int  in_length,
			                byte[] out_ptr, int out_start);
	abstract void coreFinal();
	// -----------------------------------------------------------------

	boolean decrypt = false;// 是否为解密操作
	protected int keynum = 0;
	protected int algType = 0;

	/**
	 * Cloning is refused, so no copy can share the buffered tail or the IV of a running operation.
	 */
	public final Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}
	// ----------------模式，填充------------------------------
	protected final void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		// Only ECB and CBC change the mode code. CFB and OFB are refused here, and any other name
		// is refused by Mode.getInstance with NoSuchAlgorithmException.
		if (mode.equalsIgnoreCase("ECB"))
			this.mode = AlgDefine.ECB;
		if (mode.equalsIgnoreCase("CBC"))
			this.mode = AlgDefine.CBC;
		if (mode.equalsIgnoreCase("CFB") || mode.equalsIgnoreCase("OFB"))	 // 暂不支持
			throw new NoSuchAlgorithmException();
		// Replacing md leaves IV, tailData and anything coreInit set untouched.
		md = Mode.getInstance(mode);
	}
	protected final void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		// NoPadding / PKCS5 / PKCS7
		if (padding.equalsIgnoreCase("PKCS5") || padding.equalsIgnoreCase("PKCS#5") || padding.equalsIgnoreCase("PKCS5Padding"))
		{
			this.padding = AlgDefine.PKCS5Padding;
		}
		else if (padding.equalsIgnoreCase("PKCS7") || padding.equalsIgnoreCase("PKCS#7") || padding.equalsIgnoreCase("PKCS7Padding"))
		{
			this.padding = AlgDefine.PKCS7Padding;
		}
		else
			this.padding = AlgDefine.NoPadding;
		// Pad is looked up with the caller's string exactly as given, separately from the code
		// chosen above. The code drives buffering and output size, while the object produces and
		// checks the padding bytes.
		Pad = Padding.getInstance(padding, algorithm);
	}
	// ----------------块，密钥，偏移，参数------------------------------
	protected final int engineGetBlockSize()
	{
		return BLOCK_SIZE;
	}
	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		// The key must be in RAW format, and its size is the encoded length in bits, so a 16-byte
		// key gives 128. A null key raises IllegalArgumentException rather than
		// InvalidKeyException.
		if (key == null)
			throw new IllegalArgumentException("Key missing");
		 if (!key.getFormat().equalsIgnoreCase("RAW"))
			throw new InvalidKeyException("Wrong format: RAW bytes needed");
		byte[] userkey = key.getEncoded();
		if (userkey == null)
			throw new InvalidKeyException("RAW bytes missing");
		return userkey.length * 8;
	}
	protected final int engineGetOutputSize(int inputLen)
	{
		int outlen = 0;
		// With padding, the buffered and new bytes are rounded down to whole blocks and one block
		// is added. For example, BLOCK_SIZE 16, a tail of 5 and an input of 20 give 25/16*16+16 =
		// 32; without padding the result is simply 25.
		if (padding == AlgDefine.NoPadding)  //NoPadding = 1
			outlen = inputLen + tailDataLen;
		else	// 填充到下一个整块
			outlen = (inputLen + tailDataLen) / BLOCK_SIZE * BLOCK_SIZE + BLOCK_SIZE;
		return outlen;
	}
	protected final byte[] engineGetIV()
	{
		return IV;
	}
	protected final AlgorithmParameters engineGetParameters()
	{
		// Before any init IV is null, and both CBC and ECB return null for it, so no parameters
		// are reported.
		AlgorithmParameterSpec aps = md.getParamSpec(IV);
		if (aps == null)   return null;

		AlgorithmParameters ap = null;
		try
		{
			// Looks up parameters for stralg from the provider named in the call. Each checked
			// exception is turned into a RuntimeException.
			ap = AlgorithmParameters.getInstance(stralg,"FishermanJCE");
			ap.init(aps);
		}
		catch (InvalidParameterSpecException e)
		{
			throw new RuntimeException("PANIC: Unreachable code reached.");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException("PANIC: Unreachable code reached.");
		}
		catch (NoSuchProviderException e)
		{
			throw new RuntimeException("PANIC: Unreachable code reached.");
		}
		return ap;
	}
	// ----------------初始化------------------------------
	protected final void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		// For decryption, the IV from the previous init is offered again, wrapped by the mode;
		// before any init it is null, which leads to a zero-filled IV. Encryption passes no
		// parameters, so CBC then draws a fresh random IV.
		AlgorithmParameterSpec aps = (opmode == Cipher.DECRYPT_MODE) ? md.getParamSpec(IV) : null;
		try
		{
			engineInit(opmode, key, aps, random);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new InternalError("Unreachable code reached.");
		}
	}
	protected final void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		String ranAlg = "";
		String strAlg = "RandomSM1";	//SM1 random source
		String strAlgInner = "RandomSM1InnerKey";
		String strAlgsm4 = "RandomSM4";	//SM4 random source
		String strAlgInnersm4 = "RandomSM4InnerKey";
		String strKeyNum = "";
		int keynum = 0;
		boolean decrypt = (opmode == Cipher.DECRYPT_MODE);

		this.decrypt = decrypt;

		// Bytes buffered by an unfinished operation are dropped.
		tailDataLen = 0;
		// -------------------从随机源算法名中获取keynum
		if (random != null)
		{
			// SM1 KEY NUM
			ranAlg = random.getAlgorithm();
			// The longer InnerKey prefix is tested first because "RandomSM1" is also a prefix of,
			// say, "RandomSM1InnerKey5"; testing the short prefix first would hand "InnerKey5" to
			// Integer.parseInt. Matching ignores case, so "RandomSM1InnerKey5" gives keynum 5. An
			// empty or non-numeric suffix throws NumberFormatException.
			if (ranAlg.toUpperCase().indexOf(strAlgInner.toUpperCase()) == 0)
			{
				strKeyNum = ranAlg.substring(strAlgInner.length());
				//Integer
				keynum = Integer.parseInt(strKeyNum);
				// When no prefix matches, this.keynum keeps whatever an earlier init set.
				this.keynum = keynum;
			}
			else if (ranAlg.toUpperCase().indexOf(strAlg.toUpperCase()) == 0)
			{
				strKeyNum = ranAlg.substring(strAlg.length());
				//Integer
				keynum = Integer.parseInt(strKeyNum);
				this.keynum = keynum;
			}
			//SM4 KEY NUM
			if (ranAlg.toUpperCase().indexOf(strAlgInnersm4.toUpperCase()) == 0)
			{
				// An SM1 name cannot match the SM4 prefixes, nor the reverse, so at most one of
				// the four branches sets keynum.
				strKeyNum = ranAlg.substring(strAlgInnersm4.length());
				//Integer
				keynum = Integer.parseInt(strKeyNum);
				this.keynum = keynum;
			}
			else if (ranAlg.toUpperCase().indexOf(strAlgsm4.toUpperCase()) == 0)
			{
				strKeyNum = ranAlg.substring(strAlgsm4.length());
				//Integer
				keynum = Integer.parseInt(strKeyNum);
				this.keynum = keynum;
			}
		}
		// ----------------IV------------------------------
		if (params == null)	/*无参数时不使用传入的IV*/
		{	IV = null;	}
		else 				/*采用参数中的IV*/
		{	IV = md.GetIV(params);	}

		// ----------------无IV时：CBC加密使用随机IV，其余使用全零IV------------------------------
		if (IV == null)
		{
			// This array is BLOCK_SIZE long. ECB, whose GetIV always returns null, always ends up
			// here with zeros.
			IV = new byte[BLOCK_SIZE];
			// Only CBC encryption fills the IV with random bytes, using the supplied random source
			// if there is one and a new SecureRandom otherwise. CBC decryption without parameters
			// keeps zeros.
			if (!decrypt && mode == AlgDefine.CBC)
				(random != null ? random : new SecureRandom()).nextBytes(IV);
		}
		// The size argument is the IV's own length, which follows the caller's spec and can differ
		// from BLOCK_SIZE.
		coreInit(key, decrypt, IV, IV.length, mode);
	}
	/**
	 * The AlgorithmParameters engineInit tries these in this order and uses the first spec class
	 * the parameters can produce.
	 */
	private Class[] availableSpecs =
	{
			RC2ParameterSpec.class, RC5ParameterSpec.class, IvParameterSpec.class,
			PBEParameterSpec.class, GOST28147ParameterSpec.class
	};
	protected final void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		AlgorithmParameterSpec paramSpec = null;
		if (params != null)
		{
			// A failed getParameterSpec just moves on to the next class. If none matches,
			// InvalidAlgorithmParameterException names the parameters. A PBE or GOST spec that
			// wins here is then rejected by Mode.extractIV in CBC mode.
			for (int i = 0; i != availableSpecs.length; i++)
			{
				try
				{
					paramSpec = params
							.getParameterSpec(availableSpecs[i]);
					break;
				}
				catch (Exception e)
				{
					continue;
				}
			}
			if (paramSpec == null)
			{
				throw new InvalidAlgorithmParameterException("can't handle parameter "
						+ params.toString());
			}
		}
		engineInit(opmode, key, paramSpec, random);
	}

	// 只处理完整分组，不足一个分组的剩余数据保存在tailData中，留待后续调用处理。
	// 有填充的解密时，最后一个分组保留到engineDoFinal中去填充。
	protected final int engineUpdate(byte[] input, int inputOffset,
									 int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		int len  = 0, totalLen = 0;
		int outoffset = 0;
		byte[] tmpin = null, tmp = null, tmpout = null, plaint = null;
		// Zero input returns 0 and leaves the buffered tail untouched.
		if(inputLen == 0) return 0;	// 检查输入长度
		// -------------------------合并剩余数据
		outoffset = outputOffset;
		tmpin = new byte[inputLen];
		System.arraycopy(input, inputOffset, tmpin, 0, inputLen);	// 输入数据拷贝
		// tmp holds the old tail followed by the new input. Its whole-block prefix is processed
		// and the remainder becomes the new tail; with BLOCK_SIZE 16, a tail of 5 plus an input of
		// 30 gives 35 bytes, of which 32 are processed and 3 are kept.
		tmp = new byte[inputLen+tailDataLen];
		System.arraycopy(tailData, 0, tmp, 0, tailDataLen);	// 剩余数据补上
		System.arraycopy(tmpin, 0, tmp, tailDataLen, inputLen); totalLen = tailDataLen+inputLen;	// 剩余数据归并
		tailDataLen = totalLen%BLOCK_SIZE;	// 新的剩余数据长度
		plaint = new byte[totalLen-tailDataLen];	// 整块部分
		// The old tail has already been copied into tmp, so overwriting tailData here loses
		// nothing.
		System.arraycopy(tmp, totalLen-tailDataLen, tailData, 0, tailDataLen);	// 剩余数据存储
		System.arraycopy(tmp, 0, plaint, 0, totalLen-tailDataLen);	// 剩余采用整块加密
		// -------------------------加解密
		tmpout = new byte[totalLen-tailDataLen];
		if (!decrypt)
		{
			// With less than a whole block there is no coreCrypt call and no output.
			if ((totalLen-tailDataLen)!=0)
				len += coreCrypt(plaint, 0, totalLen-tailDataLen, tmpout, 0);
			else len = 0;	// 不足一个块，不加密直接返回0
		} else {
			// A padded decrypt whose data ends on a block boundary holds back its last block,
			// since only engineDoFinal can strip padding. With BLOCK_SIZE 8, 16 bytes decrypt 8
			// and keep 8, while exactly 8 bytes decrypt none and keep all 8.
			if(padding == AlgDefine.NoPadding || tailDataLen != 0) len += coreCrypt(plaint, 0, totalLen-tailDataLen, tmpout, 0);	//NoPadding = 1，或有不足一个分组的剩余数据
			else								// 有填充且数据为整块时保留最后一个分组
			{
				// In this branch the new tail length is 0, so plaint holds all totalLen bytes, and
				// the copy below takes its last block.
				tailDataLen = BLOCK_SIZE;	// 最后的块留到结束时解密并去填充
				System.arraycopy(plaint, totalLen-tailDataLen, tailData, 0, tailDataLen);	// 剩余数据存储
				len += coreCrypt(plaint, 0, totalLen-tailDataLen, tmpout, 0);
			}
		}
		// The caller's buffer, counted from outputOffset, must fit every byte processed in this
		// call.
		if (output.length - outoffset < totalLen-tailDataLen)
			throw new ShortBufferException();
		System.arraycopy(tmpout, 0, output, outoffset, totalLen-tailDataLen);
		// Returns the length coreCrypt reports, which is 0 when nothing was processed.
		return len;
	}
	/**
	 * Buffers the same way as the output-array variant but returns a new array. It returns null
	 * when no whole block is ready, or when a padded decrypt holds back its only block.
	 */
	protected final byte[] engineUpdate(byte[] input, int inputOffset,
			int inputLen)
	{
		int totalLen = 0;
		byte[] tmpin = null, tmp = null, plaint = null;
		byte[] outData = null;
		if(inputLen == 0) return null;	//检查输入长度
		tmpin = new byte[inputLen];	//输入数据拷贝
		System.arraycopy(input, inputOffset, tmpin, 0, inputLen);
		tmp = new byte[inputLen+tailDataLen];
		System.arraycopy(tailData, 0, tmp, 0, tailDataLen);	//剩余数据补上
		System.arraycopy(tmpin, 0, tmp, tailDataLen, inputLen); totalLen = tailDataLen+inputLen;	//剩余数据归并
		tailDataLen = totalLen%BLOCK_SIZE;	//新的剩余数据长度
		plaint = new byte[totalLen-tailDataLen];	// 整块部分
		System.arraycopy(tmp, totalLen-tailDataLen, tailData, 0, tailDataLen);	// 剩余数据存储
		System.arraycopy(tmp, 0, plaint, 0, totalLen-tailDataLen);	// plaint 剩余采用整块加密
		if(plaint.length == 0)	return null;
		// --------------------------- 加解密
		if (!decrypt)
		{
			outData = new byte[totalLen-tailDataLen];
			coreCrypt(plaint, 0, totalLen-tailDataLen, outData, 0);
		} else {
			if(padding == AlgDefine.NoPadding || tailDataLen != 0)	// 无填充，或有不足一个分组的剩余数据
			{	outData = new byte[totalLen-tailDataLen]; coreCrypt(plaint, 0, totalLen-tailDataLen, outData, 0);}
			else											// 有填充且数据为整块时保留最后一个分组
			{
				tailDataLen = BLOCK_SIZE;	//最后的块留到结束时解密并去填充
				System.arraycopy(plaint, totalLen-tailDataLen, tailData, 0, tailDataLen);	// 剩余数据存储
				outData = new byte[totalLen-tailDataLen];
				// Reached when the held-back block was all of the data, so nothing is decrypted
				// yet.
				if(outData.length == 0)	return null;	// 因为考虑Pad
				coreCrypt(plaint, 0, totalLen-tailDataLen, outData, 0);
			}
		}
		return outData;
	}
	// 结束操作：加密时先填充，解密后去填充。
	protected final int engineDoFinal(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException
	{
		// The length to transform is whatever Pad.corePad returns when encrypting. When decrypting
		// it is the buffered bytes as they stand, including a block that engineUpdate held back.
		int len  = 0, totalLen = 0, outlen = 0;
		byte[] tmpin = null, tmp = null, plaint = null;
		byte[] outData = null;
		// ----------剩余数据处理---------------------------
		if(inputLen==0) // 只处理剩余数据
		{
			// With no new input only the buffered tail is finished, for example the block held
			// back by a padded decrypt.
			tmp = new byte[tailDataLen];
			System.arraycopy(tailData, 0, tmp, 0, tailDataLen);/*剩余数据补上*/
			totalLen = tailDataLen+inputLen;		//数据总长度
		} else {
			tmpin = new byte[inputLen];
			System.arraycopy(input, inputOffset, tmpin, 0, inputLen);	//输入数据拷贝
			tmp = new byte[inputLen+tailDataLen];
			System.arraycopy(tailData, 0, tmp, 0, tailDataLen);		//剩余数据补上
			System.arraycopy(tmpin, 0, tmp, tailDataLen, inputLen); //剩余数据归并
			totalLen = tailDataLen+inputLen;			//数据总长度
		}
		// ----------填充--------------------------------
		if (!this.decrypt)
			plaint = Pad.corePad(tmp, totalLen);// 解密无填充
		else { plaint = new byte[totalLen]; System.arraycopy(tmp, 0, plaint, 0, totalLen);	}
		// With nothing to transform, the method returns 0 without calling coreFinal or resetting
		// the tail.
		if(plaint.length == 0)	return len;
		// ----------加解密--------------------------
		outData = new byte[plaint.length];
		len += coreCrypt(plaint, 0, plaint.length, outData, 0); outlen = len;
		if (this.decrypt)
		{
				// coreUnPad returns the unpadded length, and that length is both copied and
				// returned. With the PKCS5 object and 8-byte blocks, a last byte of 2 marks 3
				// padding bytes, so 16 decrypted bytes become 13.
				outlen = Pad.coreUnPad(outData, len);
				len = outlen;
		}
		// The check uses the final length, so after a decrypt the caller needs room only for the
		// unpadded bytes.
		if (output.length - outputOffset < outlen)
			throw new ShortBufferException();
		System.arraycopy(outData, 0, output, outputOffset, outlen);
		// The tail is cleared so the next update starts empty, and only then is the subclass's
		// coreFinal called.
		this.tailDataLen = 0;
		coreFinal();
		return len;
	}
	/**
	 * Takes the same steps as the output-array variant and returns a new array of exactly the
	 * output length.
	 */
	protected final byte[] engineDoFinal(byte[] input, int inputOffset,
			int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		int len  = 0, totalLen = 0, outlen = 0;
		byte[] tmpin = null, tmp = null, plaint = null;
		byte[] outData = null, output = null;
		// ----------剩余数据处理---------------------------
		if(inputLen==0)	//只处理剩余数据
		{
			tmp = new byte[tailDataLen]; System.arraycopy(tailData, 0, tmp, 0, tailDataLen);	//合并剩余数据
			totalLen = tailDataLen+inputLen;
		} else {
			tmpin = new byte[inputLen]; System.arraycopy(input, inputOffset, tmpin, 0, inputLen);	//输入数据拷贝
			tmp = new byte[inputLen+tailDataLen]; System.arraycopy(tailData, 0, tmp, 0, tailDataLen);//合并剩余数据
			System.arraycopy(tmpin, 0, tmp, tailDataLen, inputLen); totalLen = tailDataLen+inputLen;
		}
		// ----------填充--------------------------------
		if (!this.decrypt)
			plaint = Pad.corePad(tmp, totalLen);// 解密无填充
		else { plaint = new byte[totalLen]; System.arraycopy(tmp, 0, plaint, 0, totalLen);	}
		// With nothing to transform, the result is null.
		if(plaint.length == 0)	return output;
		// ----------加解密--------------------------
		outData = new byte[plaint.length];
		len += coreCrypt(plaint, 0, plaint.length, outData, 0); outlen = len;
		if (decrypt)
				outlen = Pad.coreUnPad(outData, len);
		// After a decrypt, the array is cut to the unpadded length.
		output = new byte[outlen]; System.arraycopy(outData, 0, output, 0, outlen);
		this.tailDataLen = 0;
		coreFinal();
		return output;
	}
}

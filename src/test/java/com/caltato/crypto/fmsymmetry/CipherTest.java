/*
 * JUnit tests for the FishermanJCE block ciphers, checked against SunJCE and KonaCrypto as
 * reference providers. The tests cover round trips for each algorithm, mode and padding; split
 * update calls; offsets in SYMBase; what reaches the log; padding errors; IV parameters; SM1; the
 * card's own padding; an internal card key; and the card random source. FMDevice.PADDINGTYPE is a
 * static shared by every test, so defaultPadding sets it back to 0 after each one.
 */
package com.caltato.crypto.fmsymmetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.caltato.crypto.dev.FMDevice;
import com.caltato.crypto.dev.FMException;
import com.tencent.kona.crypto.KonaCryptoProvider;

import fisher.man.jce.provider.FishermanJCE;
import fisher.man.jce.spec.InternalKeyParameterSpec;
import fisher.man.util.FMLog;
import fisher.man.util.ToPrintStr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class CipherTest
{
	private static final String FM = "FishermanJCE";
	/**
	 * 24 bytes, the DES3 key length and the longest key used here. Shorter keys take the first
	 * bytes.
	 */
	private static final byte[] KEY = "0123456789abcdefghijklmn".getBytes(StandardCharsets.US_ASCII);
	/**
	 * The string is 37 bytes long, which is at least 32, so the two-block cuts below fit.
	 */
	private static final byte[] TEXT = "a text of 38 bytes for the block test".getBytes(StandardCharsets.US_ASCII);

	@BeforeClass
	public static void setUp() throws Exception
	{
		FMLog.setPath(File.createTempFile("fmlog", ".log").getPath());
		Security.addProvider(new KonaCryptoProvider());
		Security.addProvider(new FishermanJCE());
	}

	@After
	public void defaultPadding()
	{
		FMDevice.PADDINGTYPE = 0;
	}

	/**
	 * Cuts the key from the first keyLen bytes of KEY. For CBC it also uses the first blockSize
	 * bytes of KEY as the IV, so the card cipher and its reference always see the same key and IV.
	 * ECB gets no IV.
	 */
	private static Cipher init(String transformation, String provider, int opmode, String alg, int keyLen, int blockSize)
			throws Exception
	{
		Cipher c = Cipher.getInstance(transformation, provider);
		SecretKeySpec key = new SecretKeySpec(KEY, 0, keyLen, alg);
		if (transformation.contains("/CBC/"))
		{
			c.init(opmode, key, new IvParameterSpec(Arrays.copyOf(KEY, blockSize)));
		}
		else
		{
			c.init(opmode, key);
		}
		return c;
	}

	/** every ALG/MODE/PADDING but SM1 gives the text back and the JDK's or kona's ciphertext */
	@Test
	public void roundTripsMatchTheReferenceCiphers() throws Exception
	{
		// ALG, reference name and provider, key length, block size
		Object[][] algs = { { "DES", "DES", "SunJCE", 8, 8 }, { "DES3", "DESede", "SunJCE", 24, 8 },
				{ "AES", "AES", "SunJCE", 16, 16 }, { "SM4", "SM4", "KonaCrypto", 16, 16 } };
		for (Object[] a : algs)
		{
			int keyLen = (Integer) a[3];
			int bs = (Integer) a[4];
			for (String mode : new String[] { "ECB", "CBC" })
			{
				for (String padding : new String[] { "NoPadding", "PKCS5Padding", "ZeroPadding" })
				{
					String name = a[0] + "/" + mode + "/" + padding;
					// NoPadding needs whole blocks, so the text is cut to two blocks: 16 bytes for
					// DES and DES3, 32 for AES and SM4.
					byte[] text = padding.equals("NoPadding") ? Arrays.copyOf(TEXT, 2 * bs) : TEXT;
					byte[] cipher = init(name, FM, Cipher.ENCRYPT_MODE, (String) a[0], keyLen, bs).doFinal(text);

					// kona names PKCS#5 padding of 16-byte blocks PKCS7Padding
					String refPadding = !padding.equals("PKCS5Padding") ? "NoPadding" : a[0].equals("SM4") ? "PKCS7Padding" : padding;
					String ref = a[1] + "/" + mode + "/" + refPadding;
					// The reference runs without padding, so ZeroPadding is matched by
					// zero-filling to the next block: 37 bytes become 40 with 8-byte blocks ((37/8
					// + 1)·8) and 48 with 16-byte blocks.
					byte[] refText = padding.equals("ZeroPadding") ? Arrays.copyOf(text, (text.length / bs + 1) * bs) : text;
					// The reference uses its own algorithm name, such as DESede for DES3, and must
					// produce the card's ciphertext exactly.
					assertArrayEquals(name, init(ref, (String) a[2], Cipher.ENCRYPT_MODE, (String) a[1], keyLen, bs).doFinal(refText), cipher);
					// For ZeroPadding this also requires decryption to strip the zero fill again.
					assertArrayEquals(name, text, init(name, FM, Cipher.DECRYPT_MODE, (String) a[0], keyLen, bs).doFinal(cipher));
				}
			}
		}
	}

	@Test
	public void cbcInSeveralUpdatesGivesTheOneCallResult() throws Exception
	{
		byte[] whole = init("AES/CBC/PKCS5Padding", FM, Cipher.ENCRYPT_MODE, "AES", 16, 16).doFinal(TEXT);

		Cipher c = init("AES/CBC/PKCS5Padding", FM, Cipher.ENCRYPT_MODE, "AES", 16, 16);
		// 5 bytes are less than one block, so nothing can be output yet and update returns null.
		byte[] first = c.update(TEXT, 0, 5);
		// Brings the total to 25 bytes. Only the joined output of update and doFinal is compared,
		// so the test does not fix how the output is split between them.
		byte[] second = c.update(TEXT, 5, 20);
		byte[] last = c.doFinal(TEXT, 25, TEXT.length - 25);
		assertEquals(null, first);
		byte[] parts = Arrays.copyOf(second, second.length + last.length);
		System.arraycopy(last, 0, parts, second.length, last.length);
		assertArrayEquals(whole, parts);

		Cipher d = init("AES/CBC/PKCS5Padding", FM, Cipher.DECRYPT_MODE, "AES", 16, 16);
		// The 37-byte text pads to 48 bytes of ciphertext. Here the first two blocks are decrypted
		// by update.
		byte[] head = d.update(whole, 0, 32);
		byte[] tail = d.doFinal(whole, 32, whole.length - 32);
		byte[] plain = Arrays.copyOf(head, head.length + tail.length);
		System.arraycopy(tail, 0, plain, head.length, tail.length);
		assertArrayEquals(TEXT, plain);

		// a tail kept from update counts in getOutputSize
		Cipher e = init("AES/CBC/PKCS5Padding", FM, Cipher.ENCRYPT_MODE, "AES", 16, 16);
		assertNull(e.update(TEXT, 0, 5));
		// getOutputSize(32) has to count the 5 bytes held from update: 37 in all, padded to 48.
		// Otherwise doFinal would overflow the buffer.
		byte[] sized = new byte[e.getOutputSize(TEXT.length - 5)];
		assertEquals(whole.length, e.doFinal(TEXT, 5, TEXT.length - 5, sized, 0));
		assertArrayEquals(whole, sized);

		// ciphertext in parts that are not whole blocks
		d = init("AES/CBC/PKCS5Padding", FM, Cipher.DECRYPT_MODE, "AES", 16, 16);
		// 5, then 30, then 13 bytes (48 − 35). The split points fall inside blocks, so the cipher
		// has to carry partial blocks between calls.
		head = d.update(whole, 0, 5);
		byte[] middle = d.update(whole, 5, 30);
		tail = d.doFinal(whole, 35, whole.length - 35);
		assertNull(head);
		plain = Arrays.copyOf(middle, middle.length + tail.length);
		System.arraycopy(tail, 0, plain, middle.length, tail.length);
		assertArrayEquals(TEXT, plain);
	}

	/** a mode and padding the provider has no full name for are set on the bare cipher */
	@Test
	public void modeAndPaddingSetByName() throws Exception
	{
		// PKCS7Padding is not among the registered transformation names, so the JCA falls back to
		// the bare AES cipher and sets the mode and padding on it.
		byte[] cipher = init("AES/CBC/PKCS7Padding", FM, Cipher.ENCRYPT_MODE, "AES", 16, 16).doFinal(TEXT);

		// On 16-byte blocks, PKCS5 and PKCS7 padding produce the same bytes, so SunJCE's
		// PKCS5Padding serves as the reference.
		assertArrayEquals(init("AES/CBC/PKCS5Padding", "SunJCE", Cipher.ENCRYPT_MODE, "AES", 16, 16).doFinal(TEXT), cipher);
		assertArrayEquals(TEXT, init("AES/CBC/PKCS7Padding", FM, Cipher.DECRYPT_MODE, "AES", 16, 16).doFinal(cipher));
	}

	/** CBC decryption in two calls, each reading and writing at an offset */
	@Test
	public void coreCryptKeepsTheOffsets() throws Exception
	{
		byte[] cipher = init("AES/CBC/NoPadding", FM, Cipher.ENCRYPT_MODE, "AES", 16, 16).doFinal(TEXT, 0, 32);
		// The ciphertext sits 8 bytes into a 40-byte buffer, so a call that ignores the offsets
		// would read and write the wrong bytes.
		byte[] in = new byte[8 + 32];
		System.arraycopy(cipher, 0, in, 8, 32);
		byte[] out = new byte[8 + 32];

		SYMBase aes = new SYMBase.AESCBCNONEPadding();
		aes.coreInit(new SecretKeySpec(KEY, 0, 16, "AES"), true, KEY, 16, 2);
		// One block per call. CBC decryption of the second block uses the first ciphertext block,
		// so the cipher also has to keep that state between the two calls.
		aes.coreCrypt(in, 8, 16, out, 8);
		aes.coreCrypt(in, 24, 16, out, 24);
		assertArrayEquals(Arrays.copyOf(TEXT, 32), Arrays.copyOfRange(out, 8, 40));
	}

	/** neither the text nor the IV is written to the log, at any level */
	@Test
	public void plaintextStaysOutOfTheLog() throws Exception
	{
		// Set to INFO while the cipher calls run. The finally block sets ERROR again even if a
		// call throws.
		FMLog.setLevel(FMLog.INFO);
		try
		{
			byte[] cipher = init("AES/CBC/PKCS5Padding", FM, Cipher.ENCRYPT_MODE, "AES", 16, 16).doFinal(TEXT);
			init("AES/CBC/PKCS5Padding", FM, Cipher.DECRYPT_MODE, "AES", 16, 16).doFinal(cipher);
		}
		finally
		{
			FMLog.setLevel(FMLog.ERROR);
		}
		String log = new String(Files.readAllBytes(Paths.get(FMLog.filePath)), StandardCharsets.US_ASCII);
		// Looks for the first 8 bytes of TEXT and of KEY in the hex form that toHexString
		// produces. In CBC here, KEY's first bytes are also the IV.
		assertFalse(log.contains(ToPrintStr.toHexString(TEXT, 0, 8)));
		assertFalse(log.contains(ToPrintStr.toHexString(KEY, 0, 8)));
	}

	@Test
	public void badPaddingAndUnalignedInputAreRefused() throws Exception
	{
		byte[] badPad = new byte[16];
		// A last byte of 3 claims three pad bytes of value 3, but bytes 13 and 14 are zero, so
		// PKCS#5 unpadding must refuse the block.
		badPad[15] = 3;
		// Encrypted with NoPadding, so decryption yields exactly badPad.
		byte[] block = init("SM4/ECB/NoPadding", FM, Cipher.ENCRYPT_MODE, "SM4", 16, 16).doFinal(badPad);
		Cipher pkcs5 = init("SM4/ECB/PKCS5Padding", FM, Cipher.DECRYPT_MODE, "SM4", 16, 16);
		assertThrows(BadPaddingException.class, () -> pkcs5.doFinal(block));

		Cipher none = init("SM4/ECB/NoPadding", FM, Cipher.ENCRYPT_MODE, "SM4", 16, 16);
		// 15 bytes are not a whole SM4 block, and NoPadding cannot fill the gap.
		assertThrows(IllegalBlockSizeException.class, () -> none.doFinal(new byte[15]));
	}

	@Test
	public void parametersCarryTheIv() throws Exception
	{
		Cipher c = Cipher.getInstance("DES3/CBC/PKCS5Padding", FM);
		// No IV is given, so for CBC the cipher has to choose one. 8 bytes is the DES3 block size.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES3"));
		byte[] iv = c.getIV();
		assertEquals(8, iv.length);
		// FishermanJCE registers IVAlgorithmParameters for DES3, so getParameters has to carry the
		// same IV that getIV returns.
		assertArrayEquals(iv, c.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
	}

	@Test
	public void sm1EndsInTheCardsError() throws Exception
	{
		// The bare name SM1 maps to SYMBase's SM1 ECB cipher without padding. The test expects the
		// card's failure to surface as FMException.
		Cipher c = init("SM1", FM, Cipher.ENCRYPT_MODE, "SM1", 16, 16);
		assertThrows(FMException.class, () -> c.doFinal(new byte[16]));
	}

	@Test
	public void cardPaddingPadsWithLengthLessOne() throws Exception
	{
		// Switches to the card's padding variant for this test only. defaultPadding restores 0
		// afterwards.
		FMDevice.PADDINGTYPE = 1;
		byte[] cipher = init("AES/ECB/PKCS5Padding", FM, Cipher.ENCRYPT_MODE, "AES", 16, 16).doFinal(TEXT);
		// SunJCE without padding returns the padded plaintext unchanged.
		byte[] padded = init("AES/ECB/NoPadding", "SunJCE", Cipher.DECRYPT_MODE, "AES", 16, 16).doFinal(cipher);

		byte[] expected = Arrays.copyOf(TEXT, 48);
		// 37 bytes pad to 48, giving 11 pad bytes, each of value 10 (48 − 37 − 1).
		Arrays.fill(expected, TEXT.length, 48, (byte) (48 - TEXT.length - 1));
		assertArrayEquals(expected, padded);
		assertArrayEquals(TEXT, init("AES/ECB/PKCS5Padding", FM, Cipher.DECRYPT_MODE, "AES", 16, 16).doFinal(cipher));
	}

	@Test
	public void internalKeyOfTheCard() throws Exception
	{
		Cipher c = Cipher.getInstance("SM4/ECB/NoPadding", FM);
		// With the RandomSM4InnerKey1 source, the card encrypts under its internal key, as the
		// check against InternalKeyParameterSpec(1, 16) below expects, rather than under the key
		// bytes given here.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "SM4"), SecureRandom.getInstance("RandomSM4InnerKey1", FM));
		byte[] cipher = c.doFinal(TEXT, 0, 32);

		byte[] key = new InternalKeyParameterSpec(1, 16).getKeyBytes();
		Cipher kona = Cipher.getInstance("SM4/ECB/NoPadding", "KonaCrypto");
		kona.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
		assertArrayEquals(kona.doFinal(TEXT, 0, 32), cipher);
	}

	@Test
	public void cardRandom() throws Exception
	{
		SecureRandom random = SecureRandom.getInstance("Random", FM);
		byte[] a = new byte[32];
		byte[] b = new byte[32];
		random.nextBytes(a);
		random.nextBytes(b);
		// Two draws must differ, which would fail if the source repeated itself.
		assertFalse(Arrays.equals(a, b));
		// The draw must also have changed the buffer from its initial contents.
		assertFalse(Arrays.equals(new byte[32], a));
	}
}

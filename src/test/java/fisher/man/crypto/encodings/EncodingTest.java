/*
 * Checks raw RSA through NoPaddingCompatible and SM2 through ZeroPaddingCompatible. setUp sends
 * FMLog to a temporary file, registers KonaCrypto, makes an SM2 pair and imports it into SLOT, so
 * key parameters built from that slot and a null buffer refer to it; sm2WithKeyBuffersGiven passes
 * the same pair as raw buffers with slot 0 instead. SM2CipherDataType is static and the SM2 tests
 * change it, so the @After method sets it back to 1. Besides round trips, the tests check
 * ciphertext layouts, refusals of bad input, and that data stays out of the log file at INFO
 * level.
 */
package fisher.man.crypto.encodings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.caltato.crypto.dev.FMDevice;
import com.caltato.crypto.dev.FMException;
import com.caltato.crypto.dev.FmImportKey;
import com.caltato.crypto.util.Util;
import com.tencent.kona.crypto.CryptoUtils;
import com.tencent.kona.crypto.KonaCryptoProvider;

import fisher.man.crypto.params.ECPrivateKeyParameters;
import fisher.man.crypto.params.ECPublicKeyParameters;
import fisher.man.util.FMLog;
import fisher.man.util.ToPrintStr;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class EncodingTest
{
	/**
	 * Shared by the import in setUp and every slot-based key parameter below.
	 */
	private static final int SLOT = 3;
	private static final byte[] TEXT = "a short SM2 message".getBytes(StandardCharsets.US_ASCII);
	private static KeyPair sm2;

	@BeforeClass
	public static void setUp() throws Exception
	{
		FMLog.setPath(File.createTempFile("fmlog", ".log").getPath());
		Security.addProvider(new KonaCryptoProvider());
		sm2 = KeyPairGenerator.getInstance("SM2", "KonaCrypto").generateKeyPair();
		new FmImportKey().importKey(sm2, SLOT);
	}

	@After
	public void defaultFormat()
	{
		FMDevice.SM2CipherDataType = 1;
	}

	@Test
	public void rawRsaWithGivenKeys() throws Exception
	{
		// 2048 bits give a 256-byte modulus, which is why the block and getInputBlockSize are 256.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		RSAPrivateKey pri = (RSAPrivateKey) kp.getPrivate();
		BigInteger n = pub.getModulus();
		BigInteger m = new BigInteger("123456789abcdef", 16);

		NoPaddingCompatible enc = new NoPaddingCompatible(null);
		enc.init(true, new RSAKeyParameters(false, n, pub.getPublicExponent()));
		byte[] block = new byte[256];
		byte[] mBytes = m.toByteArray();
		// m is right-aligned so the 256-byte block keeps the value m; its 15 hex digits give 8
		// bytes from toByteArray, landing at offsets 248 to 255.
		System.arraycopy(mBytes, 0, block, 256 - mBytes.length, mBytes.length);
		assertEquals(256, enc.getInputBlockSize());
		byte[] c = enc.processBlock(block, 0, block.length);
		// No padding is applied, so c must be exactly m^e mod n, read as unsigned.
		assertEquals(m.modPow(pub.getPublicExponent(), n), new BigInteger(1, c));
		// a block shorter than the modulus still gives the whole result
		assertArrayEquals(c, enc.processBlock(mBytes, 0, mBytes.length));

		NoPaddingCompatible dec = new NoPaddingCompatible(null);
		dec.init(false, new RSAKeyParameters(true, n, pri.getPrivateExponent()));
		// At INFO the decryption writes whatever it logs at that level; finally puts ERROR back
		// even if the assertion fails.
		FMLog.setLevel(FMLog.INFO);
		try
		{
			// The result is the full 256-byte block with its leading zeros, not just the 8 bytes
			// of m.
			assertArrayEquals(block, dec.processBlock(c, 0, c.length));
		}
		finally
		{
			FMLog.setLevel(FMLog.ERROR);
		}
		// the recovered text is not in the log
		String log = new String(Files.readAllBytes(Paths.get(FMLog.filePath)), StandardCharsets.US_ASCII);
		assertFalse(log.contains(ToPrintStr.toHexString(mBytes, 0, mBytes.length)));
	}

	/**
	 * Encrypts and decrypts with fresh instances under the current SM2CipherDataType and returns
	 * the ciphertext so callers can check its layout.
	 */
	private static byte[] roundTrip(ECPublicKeyParameters pub, ECPrivateKeyParameters pri, byte[] text) throws Exception
	{
		ZeroPaddingCompatible enc = new ZeroPaddingCompatible();
		enc.init(true, pub);
		byte[] cipher = enc.processBlock(text, 0, text.length);
		ZeroPaddingCompatible dec = new ZeroPaddingCompatible();
		dec.init(false, pri);
		assertArrayEquals("format " + FMDevice.SM2CipherDataType, text, dec.processBlock(cipher, 0, cipher.length));
		return cipher;
	}

	@Test
	public void sm2DecryptsBackInEachFormat() throws Exception
	{
		ECPublicKeyParameters pub = new ECPublicKeyParameters(SLOT, null);
		ECPrivateKeyParameters pri = new ECPrivateKeyParameters(SLOT, null);
		// Every format from 1 to 6 must round-trip; only formats 1 and 3 have their layout
		// checked.
		for (int type = 1; type <= 6; type++)
		{
			FMDevice.SM2CipherDataType = type;
			byte[] cipher = roundTrip(pub, pri, TEXT);
			if (type == 3)
			{
				// 0x04 || X || Y || C || hash
				assertEquals(97 + TEXT.length, cipher.length);
				assertEquals(4, cipher[0]);
			}
			else if (type == 1)
			{
				// the card's own structure, with the length of C first
				assertEquals(FMDevice.MAX_CIPHER_LEN + 100, cipher.length);
				assertEquals(TEXT.length, Util.ByteArrayToint(cipher));
			}
		}
	}

	@Test
	public void sm2WithKeyBuffersGiven() throws Exception
	{
		ECPublicKey pk = (ECPublicKey) sm2.getPublic();
		byte[] pub = new byte[68];
		byte[] pri = new byte[36];
		// Both buffers begin with the bit count 256 in four bytes, then x at 4 and y at 36, or d
		// at 4, giving the 68- and 36-byte layouts.
		System.arraycopy(Util.intToByteArray(256), 0, pub, 0, 4);
		System.arraycopy(Util.intToByteArray(256), 0, pri, 0, 4);
		CryptoUtils.bigIntToBytes32(pk.getW().getAffineX(), pub, 4);
		CryptoUtils.bigIntToBytes32(pk.getW().getAffineY(), pub, 36);
		CryptoUtils.bigIntToBytes32(((ECPrivateKey) sm2.getPrivate()).getS(), pri, 4);

		FMDevice.SM2CipherDataType = 4;
		FMLog.setLevel(FMLog.INFO);
		try
		{
			// Slot 0 with buffers means the key bytes come with the call, not from SLOT.
			roundTrip(new ECPublicKeyParameters(0, pub), new ECPrivateKeyParameters(0, pri), TEXT);
		}
		finally
		{
			FMLog.setLevel(FMLog.ERROR);
		}
		// neither the text nor the recovered text is in the log
		String log = new String(Files.readAllBytes(Paths.get(FMLog.filePath)), StandardCharsets.US_ASCII);
		// The text and the recovered text both start with these 8 bytes, so one search covers
		// both.
		assertFalse(log.contains(ToPrintStr.toHexString(TEXT, 0, 8)));
	}

	@Test
	public void sm2RefusesAChangedHashAndALongText() throws Exception
	{
		ZeroPaddingCompatible enc = new ZeroPaddingCompatible();
		enc.init(true, new ECPublicKeyParameters(SLOT, null));
		byte[] cipher = enc.processBlock(TEXT, 0, TEXT.length);
		// This offset assumes format 1, the value @After restores: the hash begins after 4 bytes
		// of length, 64 of point and MAX_CIPHER_LEN of C, so one bit of the hash is flipped.
		cipher[68 + FMDevice.MAX_CIPHER_LEN] ^= 1;
		ZeroPaddingCompatible dec = new ZeroPaddingCompatible();
		dec.init(false, new ECPrivateKeyParameters(SLOT, null));

		// A changed hash must raise FMException rather than return any text.
		assertThrows(FMException.class, () -> dec.processBlock(cipher, 0, cipher.length));
		// One byte over MAX_CIPHER_LEN must already be refused at encryption.
		byte[] tooLong = new byte[FMDevice.MAX_CIPHER_LEN + 1];
		assertThrows(FMException.class, () -> enc.processBlock(tooLong, 0, tooLong.length));
	}
}

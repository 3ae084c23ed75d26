/*
 * JUnit tests for the FishermanJCE RSA keys: the MPI encoding of RSAPrivateKeyCryptix, the
 * consistency of generated pairs, decryption by a pair kept in a card slot, and an imported public
 * key read back from its slot. assertConsistent checks a pair by its arithmetic alone. Slot
 * numbers travel in the names of the SecureRandom passed to initialize. A private key kept in a
 * slot is found again through the tag PKCS1Encoding.init reads from its private exponent.
 */
package com.caltato.crypto.keygen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.caltato.crypto.dev.FMException;
import com.caltato.crypto.dev.FmImportKey;

import fisher.man.crypto.encodings.NoPaddingCompatible;
import fisher.man.jce.provider.FishermanJCE;
import fisher.man.util.FMLog;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.junit.BeforeClass;
import org.junit.Test;

public class RSAKeyTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		FMLog.setPath(File.createTempFile("fmlog", ".log").getPath());
		Security.addProvider(new FishermanJCE());
	}

	@Test
	public void privateKeyEncodesNThenDAsMpi()
	{
		byte[] encoded = new RSAPrivateKeyCryptix(BigInteger.valueOf(0x1234), BigInteger.valueOf(5)).getEncoded();

		// Worked example: 0x1234 has 13 bits, giving 0, 13, then its (13 + 7) / 8 = 2 magnitude
		// bytes. 5 has 3 bits, giving 0, 3, 5.
		assertArrayEquals(new byte[] { 0, 13, 0x12, 0x34, 0, 3, 5 }, encoded);
		assertEquals("MPI", new RSAPrivateKeyCryptix(BigInteger.TEN, BigInteger.ONE).getFormat());
	}

	private static void assertConsistent(KeyPair kp, int bits)
	{
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		RSAPrivateCrtKey pri = (RSAPrivateCrtKey) kp.getPrivate();
		BigInteger p = pri.getPrimeP();
		BigInteger q = pri.getPrimeQ();
		BigInteger d = pri.getPrivateExponent();
		// lcm(p−1, q−1) = (p−1)(q−1) / gcd(p−1, q−1). Checking e·d ≡ 1 against it accepts d built
		// from either λ(n) or φ(n), since λ divides φ.
		BigInteger lcm = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE))
				.divide(p.subtract(BigInteger.ONE).gcd(q.subtract(BigInteger.ONE)));

		assertEquals(bits, pub.getModulus().bitLength());
		assertEquals(pub.getModulus(), p.multiply(q));
		assertEquals(BigInteger.ONE, pub.getPublicExponent().multiply(d).mod(lcm));
		assertEquals(d.mod(p.subtract(BigInteger.ONE)), pri.getPrimeExponentP());
		assertEquals(d.mod(q.subtract(BigInteger.ONE)), pri.getPrimeExponentQ());
		// RSAPrivateCrtKey's coefficient is q⁻¹ mod p, not p⁻¹ mod q.
		assertEquals(q.modInverse(p), pri.getCrtCoefficient());
	}

	@Test
	public void generatedPairsAreConsistent() throws Exception
	{
		for (int bits : new int[] { 1024, 2048 })
		{
			// A fresh generator for each size, so no state carries over from the previous size.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "FishermanJCE");
			kpg.initialize(bits);
			assertConsistent(kpg.generateKeyPair(), bits);
		}
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "FishermanJCE");
		// F4 is 65537.
		kpg.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
		assertConsistent(kpg.generateKeyPair(), 1024);
		// the card picks the exponent; the pair carries the card's
		kpg.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(3)));
		assertConsistent(kpg.generateKeyPair(), 1024);
	}

	@Test
	public void pairKeptInASlotDecryptsByItsSlot() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "FishermanJCE");
		// The source name RandomRSA1 carries slot 1, one of the names FishermanJCE registers for
		// RSAKeyPairGenerator.initialize to read.
		kpg.initialize(1024, SecureRandom.getInstance("RandomRSA1", "FishermanJCE"));
		KeyPair kp = kpg.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		RSAPrivateCrtKey pri = (RSAPrivateCrtKey) kp.getPrivate();
		// 128 bytes fits a 1024-bit modulus. A zero first byte keeps the value below n, whose top
		// bit is set.
		byte[] message = new byte[128];
		message[1] = 42;
		message[127] = 7;

		NoPaddingCompatible enc = new NoPaddingCompatible(null);
		enc.init(true, new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent()));
		byte[] cipher = enc.processBlock(message, 0, message.length);
		NoPaddingCompatible dec = new NoPaddingCompatible(null);
		// the private exponent carries the slot tag, not the key
		dec.init(false, new RSAKeyParameters(true, pri.getModulus(), pri.getPrivateExponent()));

		// PKCS1Encoding.init reads slot 1 from the private exponent's "RSA-1-" prefix, so this
		// decryption runs with the key in the card slot.
		assertArrayEquals(message, dec.processBlock(cipher, 0, cipher.length));
	}

	@Test
	public void importedPairComesBackFromItsSlot() throws Exception
	{
		KeyPair jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
		// The JDK pair goes into card slot 2.
		new FmImportKey().importKey(jdk, 2);

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "FishermanJCE");
		// RandomRSAPubKey2 names slot 2, and the assertions below expect the pair that comes back
		// to carry the modulus and public exponent imported there.
		kpg.initialize(2048, SecureRandom.getInstance("RandomRSAPubKey2", "FishermanJCE"));
		RSAPublicKey pub = (RSAPublicKey) kpg.generateKeyPair().getPublic();

		assertEquals(((RSAPublicKey) jdk.getPublic()).getModulus(), pub.getModulus());
		assertEquals(((RSAPublicKey) jdk.getPublic()).getPublicExponent(), pub.getPublicExponent());
		// Slot 3 had nothing imported in this test, and the test expects the card call to fail
		// with FMException.
		kpg.initialize(2048, SecureRandom.getInstance("RandomRSAPubKey3", "FishermanJCE"));
		assertThrows(FMException.class, kpg::generateKeyPair);
	}
}

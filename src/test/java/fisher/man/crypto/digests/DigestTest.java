/*
 * Compares the FM SHA digests and FMSM3 against JDK and KonaCrypto reference digests, with the
 * static FMDevice.HASH switch at 0 and at 1. setUp sends FMLog output to a temporary file and
 * registers FishermanJCE once for the class. The @After method puts HASH back to 0, so a test that
 * sets it to 1 does not carry that into the next. checkSha feeds each SHA digest byte by byte,
 * reuses it after finishing and forks a copy mid-message, while the SM3 tests build the SM2 value
 * Z by hand to check SetKeyAndID.
 */
package fisher.man.crypto.digests;

import static org.junit.Assert.assertArrayEquals;

import com.caltato.crypto.dev.FMDevice;
import com.tencent.kona.crypto.CryptoUtils;
import com.tencent.kona.crypto.spec.SM2ParameterSpec;

import fisher.man.jce.provider.FishermanJCE;
import fisher.man.util.FMLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;
import java.util.HexFormat;

import org.bouncycastle.crypto.Digest;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DigestTest
{
	private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Expected SM3 digest of ABC; sm3OfAbc holds SM3Digest, FMSM3, a forked FMSM3 and the
	 * provider's SM3 to it.
	 */
	private static final byte[] SM3_ABC = HexFormat.of().parseHex("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");
	/**
	 * Must be longer than two bytes, since checkSha forks after the first two and feeds the rest
	 * to the original.
	 */
	private static final byte[] MESSAGE = "a message that is fed to each digest in parts".getBytes(StandardCharsets.US_ASCII);

	@BeforeClass
	public static void setUp() throws Exception
	{
		FMLog.setPath(File.createTempFile("fmlog", ".log").getPath());
		Security.addProvider(new FishermanJCE());
	}

	@After
	public void softwarePath()
	{
		// HASH is static and JUnit runs tests in no fixed order, so without this reset the card
		// test could leave later tests on HASH 1.
		FMDevice.HASH = 0;
	}

	private static Digest[] shaDigests()
	{
		return new Digest[] { new FMSHA1(), new FMSHA224(), new FMSHA256(), new FMSHA384(), new FMSHA512() };
	}

	private static Digest copy(Digest d)
	{
		// Picks the copy constructor by runtime type; any Digest that is none of the five SHA
		// classes is cast to FMSM3, so another type would fail with ClassCastException.
		if (d instanceof FMSHA1) return new FMSHA1((FMSHA1) d);
		if (d instanceof FMSHA224) return new FMSHA224((FMSHA224) d);
		if (d instanceof FMSHA256) return new FMSHA256((FMSHA256) d);
		if (d instanceof FMSHA384) return new FMSHA384((FMSHA384) d);
		if (d instanceof FMSHA512) return new FMSHA512((FMSHA512) d);
		return new FMSM3((FMSM3) d);
	}

	/** doFinal at offset 1 of the buffer */
	private static byte[] finish(Digest d)
	{
		// One spare byte in front makes doFinal write at offset 1, so ignoring the offset would
		// fail the test; for SHA-256 the buffer is 33 bytes and bytes 1 to 32 are returned.
		byte[] out = new byte[d.getDigestSize() + 1];
		d.doFinal(out, 1);
		return Arrays.copyOfRange(out, 1, out.length);
	}

	/** byte by byte, in parts, and a copy made mid-message that finishes on its own */
	private static void checkSha() throws Exception
	{
		for (Digest d : shaDigests())
		{
			// The reference is looked up by the digest's own algorithm name, so that name must be
			// one the JDK MessageDigest accepts.
			MessageDigest jdk = MessageDigest.getInstance(d.getAlgorithmName());
			byte[] expected = jdk.digest(MESSAGE);
			// The fork below gets the first two message bytes and then 'x', so this is its
			// expected digest.
			byte[] half = jdk.digest(new byte[] { MESSAGE[0], MESSAGE[1], 'x' });

			for (byte b : MESSAGE)
			{
				d.update(b);
			}
			assertArrayEquals(d.getAlgorithmName(), expected, finish(d));

			// d is reused straight after finish, so this round only matches if doFinal left d
			// reset.
			d.update(MESSAGE, 0, 2);
			// The copy is taken after two bytes and each side then gets different input; both
			// results must hold, so the two may not share running state.
			Digest fork = copy(d);
			d.update(MESSAGE, 2, MESSAGE.length - 2);
			fork.update((byte) 'x');
			assertArrayEquals(d.getAlgorithmName(), expected, finish(d));
			assertArrayEquals(d.getAlgorithmName(), half, finish(fork));
		}
	}

	@Test
	public void shaDigestsMatchTheJdkInSoftware() throws Exception
	{
		checkSha();
	}

	@Test
	public void shaDigestsMatchTheJdkOnTheCard() throws Exception
	{
		FMDevice.HASH = 1;
		checkSha();
	}

	@Test
	public void sm3OfAbc() throws Exception
	{
		SM3Digest soft = new SM3Digest();
		soft.update(ABC, 0, ABC.length);
		assertArrayEquals(SM3_ABC, finish(soft));

		FMSM3 sm3 = new FMSM3();
		sm3.update(ABC, 0, 1);
		FMSM3 fork = new FMSM3(sm3);
		sm3.update(ABC, 1, 2);
		assertArrayEquals(SM3_ABC, finish(sm3));
		fork.update(ABC, 1, 2);
		assertArrayEquals(SM3_ABC, finish(fork));

		assertArrayEquals(SM3_ABC, MessageDigest.getInstance("SM3", "FishermanJCE").digest(ABC));
	}

	/** FMSM3 after SetKeyAndID gives SM3(Z || M), in software and on the card */
	@Test
	public void sm3WithKeyAndId() throws Exception
	{
		// The public key is the generator G itself, in the 68-byte card layout: x at 4, y at 36,
		// first four bytes left zero.
		byte[] x = CryptoUtils.bigIntToBytes32(SM2ParameterSpec.GENERATOR.getAffineX());
		byte[] y = CryptoUtils.bigIntToBytes32(SM2ParameterSpec.GENERATOR.getAffineY());
		byte[] pub = new byte[68];
		System.arraycopy(x, 0, pub, 4, 32);
		System.arraycopy(y, 0, pub, 36, 32);
		byte[] id = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// ENTL, the ID length in bits as two bytes: 16 bytes times 8 is 128, which is 0x0080.
		z.write(new byte[] { 0, (byte) 0x80 });
		z.write(id);
		for (BigInteger v : new BigInteger[] { SM2ParameterSpec.CURVE.getA(), SM2ParameterSpec.CURVE.getB() })
		{
			z.write(CryptoUtils.bigIntToBytes32(v));
		}
		z.write(x);
		z.write(y);
		z.write(x);
		z.write(y);
		MessageDigest jdk = MessageDigest.getInstance("SM3", "KonaCrypto");
		// digest returns Z, the SM3 of the bytes above, and resets jdk, so expected becomes SM3(Z
		// || ABC).
		jdk.update(jdk.digest(z.toByteArray()));
		byte[] expected = jdk.digest(ABC);

		for (int hash = 0; hash <= 1; hash++)
		{
			FMDevice.HASH = hash;
			FMSM3 sm3 = new FMSM3();
			sm3.SetKeyAndID(pub, id, id.length);
			// reset must keep the Z prefix set by SetKeyAndID, or the result would be plain SM3 of
			// ABC.
			sm3.reset();
			sm3.update(ABC, 0, ABC.length);
			assertArrayEquals("HASH=" + hash, expected, finish(sm3));
		}
		// A fresh FMSM3 on HASH 1 must give plain SM3, so key and ID set on an earlier instance
		// may not carry over.
		FMDevice.HASH = 1;
		FMSM3 plain = new FMSM3();
		plain.update(ABC, 0, ABC.length);
		assertArrayEquals(SM3_ABC, finish(plain));
	}
}

/*
 * JUnit tests for fmKeyAgreement. One checks that its constructor writes nothing to standard
 * error. The other runs an SM2 key agreement between two parties whose key pairs are imported into
 * card slots 1 and 2. setUp registers KonaCrypto before FishermanJCE so the kona SM2 key pair
 * generator can be found. The agreement runs as three calls in order: the sponsor's data plus a
 * handle, then the responder's data and key, then the sponsor's key from the responder's data and
 * that handle.
 */
package com.caltato.crypto.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.tencent.kona.crypto.KonaCryptoProvider;

import fisher.man.jce.provider.FishermanJCE;
import fisher.man.util.FMLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyAgreementTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		// Each run logs to a fresh temporary file.
		FMLog.setPath(File.createTempFile("fmlog", ".log").getPath());
		Security.addProvider(new KonaCryptoProvider());
		Security.addProvider(new FishermanJCE());
	}

	@Test
	public void constructorFindsSm1InTheProvider()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures anything the constructor prints to standard error. The finally block puts the
		// stream back even if the constructor throws.
		System.setErr(new PrintStream(printed));
		try
		{
			new fmKeyAgreement();
		}
		finally
		{
			System.setErr(err);
		}
		assertEquals("", printed.toString());
	}

	@Test
	public void sponsorAndResponderAgreeOnAKey() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2", "KonaCrypto");
		FmImportKey importer = new FmImportKey();
		// The two pairs go into slots 1 and 2, the slot numbers that the sponsor and responder
		// calls below pass as their second argument.
		importer.importKey(kpg.generateKeyPair(), 1);
		importer.importKey(kpg.generateKeyPair(), 2);
		byte[] sponsorId = "sponsor".getBytes(StandardCharsets.US_ASCII);
		byte[] responderId = "responder".getBytes(StandardCharsets.US_ASCII);
		fmKeyAgreement agreement = new fmKeyAgreement();

		// 68 bytes is the card's SM2 public key buffer: a 4-byte bit count, then x and y.
		byte[] sponsorPub = new byte[68];
		byte[] sponsorTmp = new byte[68];
		// A one-element array, so the first call can hand back the agreement handle that the third
		// call needs.
		int[] handle = new int[1];
		// 128 is the agreed key length in bits, matching the 16-byte key buffers (128 / 8 = 16).
		agreement.FM_CPC_GenerateAgreementDataWithECC(0, 1, 128, sponsorId, sponsorId.length, sponsorPub, sponsorTmp, handle);
		byte[] responderPub = new byte[68];
		byte[] responderTmp = new byte[68];
		byte[] responderKey = new byte[16];
		agreement.FM_CPC_GenerateAgreementDataAndKeyWithECC(0, 2, 128, responderId, responderId.length, sponsorId,
				sponsorId.length, sponsorPub, sponsorTmp, responderPub, responderTmp, responderKey);
		byte[] sponsorKey = new byte[16];
		agreement.FM_CPC_GenerateKeyWithECC(0, responderId, responderId.length, responderPub, responderTmp, handle[0], sponsorKey);

		assertArrayEquals(sponsorKey, responderKey);
		// Without this check, two buffers that were never written would still compare equal.
		assertFalse(Arrays.equals(new byte[16], sponsorKey));
		// the agreement handle is spent
		assertThrows(FMException.class, () -> agreement.FM_CPC_GenerateKeyWithECC(0, responderId,
				responderId.length, responderPub, responderTmp, handle[0], sponsorKey));
	}
}

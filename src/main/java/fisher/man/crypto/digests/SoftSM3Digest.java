package fisher.man.crypto.digests;

import com.caltato.crypto.dev.FMException;
import com.tencent.kona.crypto.CryptoUtils;
import com.tencent.kona.crypto.KonaCryptoProvider;
import com.tencent.kona.crypto.spec.SM2ParameterSpec;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;

/**
 * Software SM3, handed to the kona provider's "SM3" MessageDigest.
 */
public class SoftSM3Digest
{
	private static final int DIGEST_LENGTH = 32;

	/**
	 * Runs once per class load, so the "KonaCrypto" lookup below can find the provider.
	 */
	static
	{
		Security.addProvider(new KonaCryptoProvider());
	}

	private MessageDigest md;

	public SoftSM3Digest()
	{
		try
		{
			md = MessageDigest.getInstance("SM3", "KonaCrypto");
		}
		catch (GeneralSecurityException e)
		{
			throw new FMException("SM3 not available\n" + e.toString());
		}
	}

	public SoftSM3Digest(SoftSM3Digest t)
	{
		try
		{
			// The clone carries the running state, so the copy and the original then go on
			// separately.
			md = (MessageDigest) t.md.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new FMException("SM3 clone error\n" + e.toString());
		}
	}

	public void update(byte in)
	{
		md.update(in);
	}

	public void update(byte[] in, int inOff, int len)
	{
		md.update(in, inOff, len);
	}

	/**
	 * Writes 32 bytes at outOff and starts a new message.
	 */
	public int doFinal(byte[] out, int outOff)
	{
		// digest() also resets md, which is why a new message starts after this call.
		System.arraycopy(md.digest(), 0, out, outOff, DIGEST_LENGTH);
		return DIGEST_LENGTH;
	}

	public void reset()
	{
		md.reset();
	}

	/**
	 * Starts a new message with the SM2 user value
	 * Z = SM3(ENTL || ID || a || b || xG || yG || x || y), so that doFinal gives SM3(Z || M).
	 */
	public void addId(byte[] x, byte[] y, byte[] id)
	{
		reset();
		// ENTL is the ID length in bits, written as two bytes high first. A 16-byte ID gives 128,
		// which is 00 80.
		int entl = id.length * 8;
		md.update((byte) (entl >> 8));
		md.update((byte) entl);
		md.update(id);
		BigInteger[] curve = { SM2ParameterSpec.CURVE.getA(), SM2ParameterSpec.CURVE.getB(),
				SM2ParameterSpec.GENERATOR.getAffineX(), SM2ParameterSpec.GENERATOR.getAffineY() };
		for (BigInteger value : curve)
		{
			// Each curve value is written as 32 bytes.
			md.update(CryptoUtils.bigIntToBytes32(value));
		}
		md.update(x);
		md.update(y);
		// digest() returns Z and resets md, and Z becomes the first input of the new message. This
		// step must come last.
		md.update(md.digest());
	}
}

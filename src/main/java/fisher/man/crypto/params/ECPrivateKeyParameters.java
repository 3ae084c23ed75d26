package fisher.man.crypto.params;

import org.bouncycastle.crypto.CipherParameters;

/**
 * SM2 private key for the card: a key slot, or 0 with the key in the card's 36-byte buffer
 * (4-byte bit count, d) as FmImportKey builds it.
 */
public class ECPrivateKeyParameters implements CipherParameters
{
	private int keynum;
	private byte[] key;

	/**
	 * A nonzero keynum names a slot. With 0, the key buffer is used.
	 */
	public ECPrivateKeyParameters(int keynum, byte[] key)
	{
		this.keynum = keynum;
		// The array is kept as passed, so later changes by the caller show through.
		this.key = key;
	}

	public int getKeynum()
	{
		return keynum;
	}

	public byte[] getKey()
	{
		return key;
	}
}

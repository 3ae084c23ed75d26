package fisher.man.jce.provider;

import com.caltato.crypto.dev.FMDevice;

import java.security.Provider;

/**
 * The JCA provider "FishermanJCE": the card's block ciphers, random sources, RSA key pairs and
 * SM3.
 */
public final class FishermanJCE extends Provider
{
	private static final long serialVersionUID = 1L;

	/**
	 * The trailing $ points at classes nested in SYMBase, such as SYMBase$AESCBCNONEPadding.
	 */
	private static final String SYM = "com.caltato.crypto.fmsymmetry.SYMBase$";
	private static final String RANDOM = "com.caltato.crypto.fmrandom.";

	public FishermanJCE()
	{
		// Callers select the provider by this name, as in getInstance(..., "FishermanJCE").
		super("FishermanJCE", "1.0", "FishermanJCE provider for the crypto card");

		// padding name in the transformation, and in the SYMBase class name
		String[][] paddings = { { "NoPadding", "NONEPadding" }, { "PKCS5Padding", "PKCS5Padding" },
				{ "ZeroPadding", "ZeroPadding" } };
		for (String alg : new String[] { "DES", "DES3", "AES", "SM1", "SM4" })
		{
			// the bare name is BlockCipher's default, ECB without padding
			put("Cipher." + alg, SYM + alg + "ECBNONEPadding");
			// Every algorithm shares this IV parameters class.
			put("AlgorithmParameters." + alg, "org.bouncycastle.jce.provider.JDKAlgorithmParameters$IVAlgorithmParameters");
			for (String mode : new String[] { "ECB", "CBC" })
			{
				for (String[] padding : paddings)
				{
					// For example, "AES/CBC/NoPadding" maps to SYMBase$AESCBCNONEPadding.
					put("Cipher." + alg + "/" + mode + "/" + padding[0], SYM + alg + mode + padding[1]);
				}
			}
		}

		// Class names are only resolved when getInstance asks for them.
		put("MessageDigest.SM3", "fisher.man.crypto.digests.SM3");
		put("KeyPairGenerator.RSA", "com.caltato.crypto.keygen.RSAKeyPairGenerator");

		put("SecureRandom.Random", RANDOM + "FMRandom");
		put("SecureRandom.RandomSM1InnerKey1", RANDOM + "FMRandomSM1InnerKey1");
		put("SecureRandom.RandomSM4InnerKey1", RANDOM + "FMRandomSM4InnerKey1");
		put("SecureRandom.RandomSM41", RANDOM + "FMRandomSM41");
		// RSAKeyPairGenerator.initialize reads the card slot from these names
		for (int n = 1; n <= FMDevice.MAX_RSA_COUNT; n++)
		{
			// Both names map to the same class. Slots start at 1, so there is no RandomRSA0.
			put("SecureRandom.RandomRSA" + n, RANDOM + "FMRandom");
			put("SecureRandom.RandomRSAPubKey" + n, RANDOM + "FMRandom");
		}
	}
}

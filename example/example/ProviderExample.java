/*
 * Registers the FishermanJCE provider with the JCA, then asks it by name for an SM4 cipher, an SM3
 * digest and an RSA key pair generator, and prints each result. The provider has to be added
 * first, because every getInstance call below names it.
 */
package example;

import fisher.man.jce.provider.FishermanJCE;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The host's part: adds the FishermanJCE provider, then one SM4/CBC/PKCS5Padding round trip, one
 * SM3 digest and one RSA key pair through the JCA.
 */
public class ProviderExample
{
	public static void main(String[] args) throws Exception
	{
		Security.addProvider(new FishermanJCE());

		SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "SM4");
		// A 16-byte IV, the SM4 block size. The same IV goes to both init calls, which the
		// decryption needs in order to give the text back.
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS5Padding", "FishermanJCE");
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] encrypted = cipher.doFinal("hello, card".getBytes("UTF-8"));
		// Calling init again turns the same Cipher object into a decryptor with the same key and
		// IV.
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		System.out.println("SM4/CBC/PKCS5Padding round trip: " + new String(cipher.doFinal(encrypted), "UTF-8"));

		MessageDigest sm3 = MessageDigest.getInstance("SM3", "FishermanJCE");
		System.out.println("SM3(\"abc\"): " + HexFormat.of().formatHex(sm3.digest("abc".getBytes("UTF-8"))));

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "FishermanJCE");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		// The cast throws if the generator returns anything other than an RSAPublicKey.
		System.out.println("RSA key pair, modulus bits: " + ((RSAPublicKey) kp.getPublic()).getModulus().bitLength());
	}
}

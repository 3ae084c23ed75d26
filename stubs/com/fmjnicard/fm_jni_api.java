/*
 * Stand-in for the crypto card's JNI library (com.fmjnicard.fm_jni_api), which can't be had here.
 * It keeps the card's keys in memory for the life of the process, by slot number, and does the
 * work with the JDK (SHA, DES, DESede, AES, RSA arithmetic, SecureRandom) and with kona (SM2, SM3,
 * SM4). Every call answers 0 on success and a nonzero code on failure, as the callers check.
 */
package com.fmjnicard;

import com.caltato.crypto.dev.FMDevice;
import com.caltato.crypto.keygen.RSAPrivateCrtKeyCryptix;
import com.caltato.crypto.keygen.RSAPublicKeyCryptix;
import com.caltato.crypto.util.RSAConvert;
import com.caltato.crypto.util.Util;
import com.tencent.kona.crypto.CryptoUtils;
import com.tencent.kona.crypto.KonaCryptoProvider;
import com.tencent.kona.crypto.spec.SM2KeyAgreementParamSpec;
import com.tencent.kona.crypto.spec.SM2PrivateKeySpec;
import com.tencent.kona.crypto.spec.SM2PublicKeySpec;
import com.tencent.kona.crypto.util.SM2Ciphertext;

import fisher.man.crypto.digests.SoftSM3Digest;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECPoint;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class fm_jni_api
{
	/** hKey value that means "the key bytes given with the call" */
	private static final int GIVEN_KEY = 0x02FFFFFF;
	/** hKey value that means "keep the new RSA pair in no slot" */
	private static final int NO_SLOT = 0x01FFFFFF;
	private static final int ERROR = 1;
	private static final String KONA = "KonaCrypto";

	private static final SecureRandom random = new SecureRandom();
	private static final Map<Integer, byte[]> symKeys = new HashMap<>();
	private static final Map<Integer, RSAPrivateCrtKey> rsaKeys = new HashMap<>();
	private static final Map<Integer, byte[][]> sm2Keys = new HashMap<>();
	/** running hashes, each an unchanging snapshot named by the id written into a ctx */
	private static final Map<Long, Object> hashes = new HashMap<>();
	private static long lastHash = 0;
	private static final Map<Integer, Agreement> agreements = new HashMap<>();
	private static int lastAgreement = 0;

	static
	{
		Security.addProvider(new KonaCryptoProvider());
	}

	/** the sponsor's side of a key agreement, kept until FM_CPC_GenerateKeyWithECC */
	private static class Agreement
	{
		byte[][] pair;
		byte[] id;
		KeyPair tmp;
		int keybits;
	}

	// ---------------- device, random ----------------

	public static int FM_CPC_JNI_OpenDeviceForSym(byte[] id, int u32a, int u32b)
	{
		return 0;
	}

	public static int FM_CPC_JNI_CloseDeviceForSym()
	{
		return 0;
	}

	public static int FM_CPC_JNI_GenRandom(int len, byte[] buf)
	{
		byte[] bytes = new byte[len];
		random.nextBytes(bytes);
		System.arraycopy(bytes, 0, buf, 0, len);
		return 0;
	}

	// ---------------- symmetric ----------------

	private static synchronized byte[] symKey(int slot)
	{
		byte[] key = symKeys.get(slot);
		if (key == null)
		{
			key = new byte[16];
			random.nextBytes(key);
			symKeys.put(slot, key);
		}
		return key;
	}

	public static int FM_CPC_JNI_ExportKey(int keynum, byte[] out, int[] outLen)
	{
		byte[] key = symKey(keynum);
		System.arraycopy(key, 0, out, 0, key.length);
		outLen[0] = key.length;
		return 0;
	}

	public static int FM_CPC_JNI_Encrypt(int hKey, int alg, int mode, byte[] in, int inLen, byte[] out,
			int[] outLen, byte[] key, int keyLen, byte[] iv, int ivLen)
	{
		return symCrypt(Cipher.ENCRYPT_MODE, hKey, alg, mode, in, inLen, out, outLen, key, keyLen, iv, ivLen);
	}

	public static int FM_CPC_JNI_Decrypt(int hKey, int alg, int mode, byte[] in, int inLen, byte[] out,
			int[] outLen, byte[] key, int keyLen, byte[] iv, int ivLen)
	{
		return symCrypt(Cipher.DECRYPT_MODE, hKey, alg, mode, in, inLen, out, outLen, key, keyLen, iv, ivLen);
	}

	// alg: DES 5, DES3 3, AES 4, SM4 8 (SM1, 2, is a secret algorithm); mode: 0 ECB, 1 CBC
	private static int symCrypt(int op, int hKey, int alg, int mode, byte[] in, int inLen, byte[] out,
			int[] outLen, byte[] key, int keyLen, byte[] iv, int ivLen)
	{
		String name = alg == 5 ? "DES" : alg == 3 ? "DESede" : alg == 4 ? "AES" : alg == 8 ? "SM4" : null;
		if (name == null || mode < 0 || mode > 1)
		{
			return ERROR;
		}
		byte[] k = hKey == GIVEN_KEY ? Arrays.copyOf(key, keyLen) : symKey(hKey);
		if (alg == 3 && k.length == 16)
		{
			// two-key DES3: K1 K2 K1
			k = Arrays.copyOf(k, 24);
			System.arraycopy(k, 0, k, 16, 8);
		}
		try
		{
			Cipher c = Cipher.getInstance(name + (mode == 0 ? "/ECB" : "/CBC") + "/NoPadding",
					alg == 8 ? KONA : "SunJCE");
			SecretKeySpec spec = new SecretKeySpec(k, name);
			if (mode == 0)
			{
				c.init(op, spec);
			}
			else
			{
				c.init(op, spec, new IvParameterSpec(iv, 0, ivLen));
			}
			outLen[0] = c.doFinal(in, 0, inLen, out, 0);
			return 0;
		}
		catch (GeneralSecurityException e)
		{
			return ERROR;
		}
	}

	// ---------------- hashes ----------------

	private static synchronized int keep(Object state, byte[] ctx)
	{
		hashes.put(++lastHash, state);
		ByteBuffer.wrap(ctx).putLong(lastHash);
		return 0;
	}

	// a copy of the snapshot the ctx names, to go on from; null for none
	private static synchronized Object resume(byte[] ctx)
	{
		Object state = hashes.get(ByteBuffer.wrap(ctx).getLong());
		try
		{
			if (state instanceof MessageDigest)
			{
				return ((MessageDigest) state).clone();
			}
			return state == null ? null : new SoftSM3Digest((SoftSM3Digest) state);
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	// alg: 3 SHA-1, 8 SHA-224, 4 SHA-256, 5 SHA-384, 6 SHA-512
	public static int FM_CPC_JNI_HashInit(int alg, byte[] ctx)
	{
		String name = alg == 3 ? "SHA-1" : alg == 8 ? "SHA-224" : alg == 4 ? "SHA-256"
				: alg == 5 ? "SHA-384" : alg == 6 ? "SHA-512" : null;
		try
		{
			return name == null ? ERROR : keep(MessageDigest.getInstance(name), ctx);
		}
		catch (GeneralSecurityException e)
		{
			return ERROR;
		}
	}

	public static int FM_CPC_JNI_HashUpdate(int alg, byte[] in, int len, byte[] ctx)
	{
		Object md = resume(ctx);
		if (!(md instanceof MessageDigest))
		{
			return ERROR;
		}
		((MessageDigest) md).update(in, 0, len);
		return keep(md, ctx);
	}

	public static int FM_CPC_JNI_HashFinal(int alg, byte[] out, int[] outLen, byte[] ctx)
	{
		Object md = resume(ctx);
		if (!(md instanceof MessageDigest))
		{
			return ERROR;
		}
		byte[] hash = ((MessageDigest) md).digest();
		System.arraycopy(hash, 0, out, 0, hash.length);
		outLen[0] = hash.length;
		return 0;
	}

	// with a 68-byte public key buffer and an ID, SM3 begins from the SM2 value Z
	public static int FM_CPC_JNI_SM3Init(byte[] pubKey, byte[] id, int idLen, byte[] ctx)
	{
		SoftSM3Digest sm3 = new SoftSM3Digest();
		if (pubKey != null && id != null)
		{
			sm3.addId(Arrays.copyOfRange(pubKey, 4, 36), Arrays.copyOfRange(pubKey, 36, 68), Arrays.copyOf(id, idLen));
		}
		return keep(sm3, ctx);
	}

	public static int FM_CPC_JNI_SM3Update(byte[] in, int len, byte[] ctx)
	{
		Object sm3 = resume(ctx);
		if (!(sm3 instanceof SoftSM3Digest))
		{
			return ERROR;
		}
		((SoftSM3Digest) sm3).update(in, 0, len);
		return keep(sm3, ctx);
	}

	public static int FM_CPC_JNI_SM3Final(byte[] out, int[] outLen, byte[] ctx)
	{
		Object sm3 = resume(ctx);
		if (!(sm3 instanceof SoftSM3Digest))
		{
			return ERROR;
		}
		outLen[0] = ((SoftSM3Digest) sm3).doFinal(out, 0);
		return 0;
	}

	// ---------------- RSA ----------------

	// writes the pair in RSAConvert's layout
	private static void writeRSA(RSAPrivateCrtKey key, byte[] pub, byte[] pri)
	{
		byte[] pubBytes = RSAConvert.convertPubkeyKeyToBytes(new RSAPublicKeyCryptix(key.getModulus(), key.getPublicExponent()));
		byte[] priBytes = RSAConvert.convertPrivateKeyToBytes(key);
		System.arraycopy(pubBytes, 0, pub, 0, Math.min(pub.length, pubBytes.length));
		System.arraycopy(priBytes, 0, pri, 0, Math.min(pri.length, priBytes.length));
	}

	public static int FM_CPC_JNI_GenRSAKeypair(int bits, int[] hKey, byte[] pub, byte[] pri)
	{
		try
		{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
			kpg.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), random);
			RSAPrivateCrtKey key = (RSAPrivateCrtKey) kpg.generateKeyPair().getPrivate();
			if (hKey[0] != NO_SLOT)
			{
				synchronized (rsaKeys)
				{
					rsaKeys.put(hKey[0], key);
				}
			}
			writeRSA(key, pub, pri);
			return 0;
		}
		catch (GeneralSecurityException e)
		{
			return ERROR;
		}
	}

	public static int FM_CPC_JNI_ExportRSAKeypair(int slot, byte[] pub, byte[] pri)
	{
		RSAPrivateCrtKey key;
		synchronized (rsaKeys)
		{
			key = rsaKeys.get(slot);
		}
		if (key == null)
		{
			return ERROR;
		}
		writeRSA(key, pub, pri);
		return 0;
	}

	// field sizes follow from the buffer lengths: n and e take (pub.length - 4) / 2 bytes each
	public static int FM_CPC_JNI_ImportRSAKeypair(int[] hKey, byte[] pub, byte[] pri)
	{
		int len = Util.ByteArrayToint(pub) / 8;
		int field = (pub.length - 4) / 2;
		BigInteger[] v = new BigInteger[8];
		for (int i = 0; i < 8; i++)
		{
			// n and e from pub; then d, p, q, dP, dQ, qInv from pri
			byte[] buf = i < 2 ? pub : pri;
			int off = i < 3 ? 4 + i * field : 4 + 3 * field + (i - 3) * field / 2;
			v[i] = new BigInteger(1, Arrays.copyOfRange(buf, off, off + (i < 3 ? len : len / 2)));
		}
		synchronized (rsaKeys)
		{
			rsaKeys.put(hKey[0], new RSAPrivateCrtKeyCryptix(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]));
		}
		return 0;
	}

	public static int FM_CPC_JNI_RSAEncrypt(int hKey, byte[] in, int inLen, byte[] out, int[] outLen, RSAKeyParameters key)
	{
		return rsa(hKey, false, in, inLen, out, outLen, key);
	}

	public static int FM_CPC_JNI_RSADecrypt(int hKey, byte[] in, int inLen, byte[] out, int[] outLen, RSAKeyParameters key)
	{
		return rsa(hKey, true, in, inLen, out, outLen, key);
	}

	// raw RSA, in^e or in^d mod n, written over the modulus length
	private static int rsa(int hKey, boolean priv, byte[] in, int inLen, byte[] out, int[] outLen, RSAKeyParameters key)
	{
		BigInteger n;
		BigInteger exp;
		if (hKey == GIVEN_KEY)
		{
			if (key == null)
			{
				return ERROR;
			}
			n = key.getModulus();
			exp = key.getExponent();
		}
		else
		{
			RSAPrivateCrtKey k;
			synchronized (rsaKeys)
			{
				k = rsaKeys.get(hKey);
			}
			if (k == null)
			{
				return ERROR;
			}
			n = k.getModulus();
			exp = priv ? k.getPrivateExponent() : k.getPublicExponent();
		}
		int size = (n.bitLength() + 7) / 8;
		BigInteger m = new BigInteger(1, Arrays.copyOf(in, inLen));
		if (m.compareTo(n) >= 0 || out.length < size)
		{
			return ERROR;
		}
		byte[] r = BigIntegers.asUnsignedByteArray(m.modPow(exp, n));
		Arrays.fill(out, 0, size - r.length, (byte) 0);
		System.arraycopy(r, 0, out, size - r.length, r.length);
		outLen[0] = size;
		return 0;
	}

	// ---------------- SM2 ----------------

	// the card's SM2 buffers: 4-byte bit count, then x and y (public, 68 bytes) or d (private, 36)
	private static ECPublicKey sm2Public(byte[] buf) throws GeneralSecurityException
	{
		ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(buf, 4, 36)),
				new BigInteger(1, Arrays.copyOfRange(buf, 36, 68)));
		return (ECPublicKey) KeyFactory.getInstance("SM2", KONA).generatePublic(new SM2PublicKeySpec(w));
	}

	private static ECPrivateKey sm2Private(byte[] buf) throws GeneralSecurityException
	{
		return (ECPrivateKey) KeyFactory.getInstance("SM2", KONA)
				.generatePrivate(new SM2PrivateKeySpec(new BigInteger(1, Arrays.copyOfRange(buf, 4, 36))));
	}

	private static void sm2Buffer(ECPublicKey key, byte[] buf)
	{
		System.arraycopy(Util.intToByteArray(256), 0, buf, 0, 4);
		CryptoUtils.bigIntToBytes32(key.getW().getAffineX(), buf, 4);
		CryptoUtils.bigIntToBytes32(key.getW().getAffineY(), buf, 36);
	}

	// slot's pair as {public buffer, private buffer}, or null
	private static byte[][] sm2Pair(int slot)
	{
		synchronized (sm2Keys)
		{
			return sm2Keys.get(slot);
		}
	}

	public static int FM_CPC_JNI_ImportECCKeypair(int[] hKey, byte[] pub, byte[] pri)
	{
		synchronized (sm2Keys)
		{
			sm2Keys.put(hKey[0], new byte[][] { pub.clone(), pri.clone() });
		}
		return 0;
	}

	// cipher: length of C (4 bytes, Util order) at 0, x at 4, y at 36, C at 68, the hash after
	// FMDevice.MAX_CIPHER_LEN bytes of C
	public static int FM_CPC_JNI_ECCEncrypt(int alg, int hKey, byte[] in, int inLen, byte[] pubKey, byte[] cipher)
	{
		byte[][] pair = sm2Pair(hKey);
		byte[] key = hKey == GIVEN_KEY ? pubKey : pair == null ? null : pair[0];
		if (key == null || inLen > FMDevice.MAX_CIPHER_LEN)
		{
			return ERROR;
		}
		try
		{
			Cipher c = Cipher.getInstance("SM2", KONA);
			c.init(Cipher.ENCRYPT_MODE, sm2Public(key), random);
			// 0x04 || x || y || hash || C
			byte[] raw = SM2Ciphertext.builder().format(SM2Ciphertext.Format.DER_C1C3C2)
					.encodedCiphertext(c.doFinal(in, 0, inLen)).build().rawC1C3C2();
			System.arraycopy(Util.intToByteArray(inLen), 0, cipher, 0, 4);
			System.arraycopy(raw, 1, cipher, 4, 64);
			System.arraycopy(raw, 97, cipher, 68, inLen);
			System.arraycopy(raw, 65, cipher, 68 + FMDevice.MAX_CIPHER_LEN, 32);
			return 0;
		}
		catch (Exception e)
		{
			return ERROR;
		}
	}

	public static int FM_CPC_JNI_ECCDecrypt(int alg, int hKey, byte[] cipher, byte[] priKey, byte[] out, int[] outLen)
	{
		byte[][] pair = sm2Pair(hKey);
		byte[] key = hKey == GIVEN_KEY ? priKey : pair == null ? null : pair[1];
		int len = Util.ByteArrayToint(cipher);
		if (key == null || len < 0 || len > FMDevice.MAX_CIPHER_LEN)
		{
			return ERROR;
		}
		byte[] raw = new byte[97 + len];
		raw[0] = 0x04;
		System.arraycopy(cipher, 4, raw, 1, 64);
		System.arraycopy(cipher, 68 + FMDevice.MAX_CIPHER_LEN, raw, 65, 32);
		System.arraycopy(cipher, 68, raw, 97, len);
		try
		{
			Cipher c = Cipher.getInstance("SM2", KONA);
			c.init(Cipher.DECRYPT_MODE, sm2Private(key));
			byte[] plain = c.doFinal(SM2Ciphertext.builder().format(SM2Ciphertext.Format.RAW_C1C3C2)
					.encodedCiphertext(raw).build().derC1C3C2());
			System.arraycopy(plain, 0, out, 0, plain.length);
			outLen[0] = plain.length;
			return 0;
		}
		catch (Exception e)
		{
			// a hash that does not match ends here too
			return ERROR;
		}
	}

	// ---------------- SM2 key exchange ----------------

	// the key agreed between this side's pair and temporary pair, and the peer's
	private static byte[] agree(byte[][] pair, byte[] id, KeyPair tmp, byte[] peerId, byte[] peerPub,
			byte[] peerTmpPub, boolean sponsor, int keybits) throws GeneralSecurityException
	{
		KeyAgreement ka = KeyAgreement.getInstance("SM2", KONA);
		ka.init(tmp.getPrivate(), new SM2KeyAgreementParamSpec(id, sm2Private(pair[1]), sm2Public(pair[0]),
				peerId, sm2Public(peerPub), sponsor, keybits / 8));
		ka.doPhase(sm2Public(peerTmpPub), true);
		return ka.generateSecret();
	}

	private static KeyPair sm2TmpPair() throws GeneralSecurityException
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2", KONA);
		kpg.initialize(256, random);
		return kpg.generateKeyPair();
	}

	public static int FM_CPC_GenerateAgreementDataWithECC(int alg, int hkey, int u32keybits, byte[] pu8SponsorID,
			int SponsorIDLen, byte[] pSponsorPubKey, byte[] pSponsorTmpPub, int[] phAgreementHandle)
	{
		Agreement a = new Agreement();
		a.pair = sm2Pair(hkey);
		if (a.pair == null)
		{
			return ERROR;
		}
		try
		{
			a.tmp = sm2TmpPair();
		}
		catch (GeneralSecurityException e)
		{
			return ERROR;
		}
		a.id = Arrays.copyOf(pu8SponsorID, SponsorIDLen);
		a.keybits = u32keybits;
		System.arraycopy(a.pair[0], 0, pSponsorPubKey, 0, 68);
		sm2Buffer((ECPublicKey) a.tmp.getPublic(), pSponsorTmpPub);
		synchronized (agreements)
		{
			agreements.put(++lastAgreement, a);
			phAgreementHandle[0] = lastAgreement;
		}
		return 0;
	}

	public static int FM_CPC_GenerateAgreementDataAndKeyWithECC(int alg, int hkey, int u32keybits,
			byte[] pu8ResponsorID, int ResponsorIDLen, byte[] pu8SponsorID, int SponsorIDLen, byte[] pSponsorPubkey,
			byte[] pSponsorTmpPubKey, byte[] pResponsorPubKey, byte[] pResponsorTmpPub, byte[] phKeyHandle)
	{
		byte[][] pair = sm2Pair(hkey);
		if (pair == null)
		{
			return ERROR;
		}
		try
		{
			KeyPair tmp = sm2TmpPair();
			byte[] key = agree(pair, Arrays.copyOf(pu8ResponsorID, ResponsorIDLen), tmp,
					Arrays.copyOf(pu8SponsorID, SponsorIDLen), pSponsorPubkey, pSponsorTmpPubKey, false, u32keybits);
			System.arraycopy(pair[0], 0, pResponsorPubKey, 0, 68);
			sm2Buffer((ECPublicKey) tmp.getPublic(), pResponsorTmpPub);
			System.arraycopy(key, 0, phKeyHandle, 0, key.length);
			return 0;
		}
		catch (GeneralSecurityException e)
		{
			return ERROR;
		}
	}

	public static int FM_CPC_GenerateKeyWithECC(int u32Alg, byte[] pu8ResponsorID, int u32ResponsorIDLen,
			byte[] pResponsorPubKey, byte[] pResponsorTmpPubKey, int phAgreementHandle, byte[] phKeyHandle)
	{
		Agreement a;
		synchronized (agreements)
		{
			a = agreements.remove(phAgreementHandle);
		}
		if (a == null)
		{
			return ERROR;
		}
		try
		{
			byte[] key = agree(a.pair, a.id, a.tmp, Arrays.copyOf(pu8ResponsorID, u32ResponsorIDLen),
					pResponsorPubKey, pResponsorTmpPubKey, true, a.keybits);
			System.arraycopy(key, 0, phKeyHandle, 0, key.length);
			return 0;
		}
		catch (GeneralSecurityException e)
		{
			return ERROR;
		}
	}
}

package fisher.man.crypto.encodings;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.nio.charset.StandardCharsets;

/**
 * Base of the card's RSA encodings. init keeps the RSA key and works out the card slot it stands
 * for; the subclass gives the block sizes and the block operations.
 */
public abstract class PKCS1Encoding implements AsymmetricBlockCipher {

    /**
     * Prefix RSAKeyPairGenerator writes over the private exponent of a pair it keeps in a card
     * slot: "RSA-<slot>-".
     */
    private static final String SLOT_TAG = "RSA-";

    private AsymmetricBlockCipher engine;
    private RSAKeyParameters key = null;
    protected boolean forEncryption = false;
    protected boolean forPrivateKey = false;
    protected int keynum = 0;
    protected int keyBits = 0;

    public PKCS1Encoding(AsymmetricBlockCipher cipher) {
        this.engine = cipher;
    }

    public RSAKeyParameters getKey() {
        return key;
    }

    @Override
    public void init(boolean forEncryption, CipherParameters param) {
        // param must be RSAKeyParameters. Any other type throws ClassCastException.
        key = (RSAKeyParameters) param;
        keyBits = key.getModulus().bitLength();
        forPrivateKey = key.isPrivate();
        // Cleared on every init so a previous key's slot never carries over.
        keynum = 0;
        if (forPrivateKey) {
            // ISO-8859-1 maps each byte to one char, so the exponent's bytes read back as text.
            // "RSA-3-..." gives slot 3.
            String tag = new String(key.getExponent().toByteArray(), StandardCharsets.ISO_8859_1);
            int end = tag.indexOf('-', SLOT_TAG.length());
            // At least one char is needed between "RSA-" and the next '-'. Non-digits there make
            // parseInt throw NumberFormatException. Untagged keys keep slot 0.
            if (tag.startsWith(SLOT_TAG) && end > SLOT_TAG.length()) {
                keynum = Integer.parseInt(tag.substring(SLOT_TAG.length(), end));
            }
        }
        // This flag decides whether processBlock encodes or decodes.
        this.forEncryption = forEncryption;
    }

    @Override
    public byte[] processBlock(byte[] in, int inOff, int inLen)
            throws InvalidCipherTextException {
        if (forEncryption) {
            return encodeBlock(in, inOff, inLen);
        }
        return decodeBlock(in, inOff, inLen);
    }

    protected abstract byte[] encodeBlock(byte[] in, int inOff, int inLen)
            throws InvalidCipherTextException;

    protected abstract byte[] decodeBlock(byte[] in, int inOff, int inLen)
            throws InvalidCipherTextException;
}

/*
 * Runs RSA block operations with no padding: each block is passed as is to a native routine
 * through fm_jni_api, and the result buffer is returned. getInputBlockSize and getOutputBlockSize
 * both give the modulus length in bytes, and encodeBlock and decodeBlock use that length to size
 * their result buffers. The native routine is picked by the inherited forPrivateKey flag, not by
 * whether the call is an encode or a decode. Both block methods turn a thrown exception or a
 * nonzero native return code into an FMException, and they trace each step through FMLog.
 */
package fisher.man.crypto.encodings;

import com.caltato.crypto.dev.FMException;
import com.fmjnicard.fm_jni_api;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import fisher.man.util.FMLog;

/**
 * Extends PKCS1Encoding for its inherited keyBits, keynum, forPrivateKey and getKey() members, and
 * overrides the block sizing and the per-block work.
 */
public class NoPaddingCompatible extends PKCS1Encoding {

    /**
     * Holds the stack frame captured just before a log call so that FMLog gets the method name and
     * line. Every traced method overwrites it, so it holds no state between calls that means
     * anything.
     */
    private StackTraceElement emt = null;

    /**
     * Passes the cipher to PKCS1Encoding unchanged.
     */
    public NoPaddingCompatible(AsymmetricBlockCipher cipher) {
        super(cipher);
    }

    /**
     * Takes the input block size from the key size alone, with no room held back for padding, so a
     * block may be as long as the modulus.
     */
    @Override
    public int getInputBlockSize() {
        // Element 0 of a fresh exception's stack trace is the current method at the line where the
        // exception was made, so the logged line number is this one.
        emt = new Exception().getStackTrace()[0];
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "=====================>"
                );
        // Rounds the bit length up to whole bytes: 2048 bits gives (2048+7)/8 = 256, and 1025 bits
        // gives 1032/8 = 129.
        int baseBlockSize = (keyBits + 7) / 8;
        emt = new Exception().getStackTrace()[0];
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "baseBlockSize:" + baseBlockSize
                );
        // emt is not captured again here, so this trace line repeats the line number taken just
        // above.
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "<====================="
                );
        return baseBlockSize;
    }

    /**
     * Returns the same value as getInputBlockSize, so input and output blocks have the same
     * maximum length.
     */
    @Override
    public int getOutputBlockSize() {
        emt = new Exception().getStackTrace()[0];
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "=====================>"
                );
        int baseBlockSize = (keyBits + 7) / 8;
        emt = new Exception().getStackTrace()[0];
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "baseBlockSize:" + baseBlockSize
                );
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "<====================="
                );
        return baseBlockSize;
    }

    /**
     * Copies the requested slice, picks the key handle and then calls the native decrypt routine
     * for a private key or the native encrypt routine otherwise. It throws FMException on any
     * failure; because this override declares no checked exceptions, FMException must be
     * unchecked.
     */
    @Override
    protected byte[] encodeBlock(byte[] in, int inOff, int inLen) {
        emt = new Exception().getStackTrace()[0];
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "====================>"
                );
        // This trace line and the next reuse the frame captured for the entry trace.
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "inLen:" + inLen + ", " + "offset:" + inOff
                );
        // Only the length of the array is logged, not the data.
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "indata length:" + in.length
                );

        // The copy fails with an exception from the JDK if inOff and inLen run past the end of in,
        // and a negative inLen fails while allocating. With inLen 0, an empty block with length 0
        // goes to the native call.
        byte[] block = new byte[inLen];
        System.arraycopy(in, inOff, block, 0, inLen);

        int rv = 0;
        int keyn = 0;
        // The output buffer has the modulus length, which raw RSA output always has, so a shorter
        // input block fits too.
        byte[] OutBuff = new byte[getOutputBlockSize()];
        // A one-element array lets the native side write a length back. It goes in holding the
        // buffer capacity, and this method does not read it afterwards.
        int[] OutLen = new int[1];
        OutLen[0] = OutBuff.length;

        // no key number set: use the default key handle
        if(0==keynum)
        {
            keyn=0x02FFFFFF;
        }
        else
        {
            keyn = keynum;
        }

        // With forPrivateKey set, the decrypt routine runs even though this is the encode path;
        // decodeBlock makes the same choice.
        if (forPrivateKey)
        {
            emt = new Exception().getStackTrace()[0];
            FMLog.printString(
                    0,
                    this.getClass().getName(),
                    emt.getMethodName(),
                    emt.getLineNumber(),
                    "FOR PRIVATE KEY"
                    );
            try
            {

                // Passes the resolved handle keyn, the copied block and its length, the result
                // buffer with its capacity, and the key from getKey().
                rv = fm_jni_api.FM_CPC_JNI_RSADecrypt(
                        keyn,
                        block,
                        block.length,
                        OutBuff,
                        OutLen,
                        this.getKey()
                        );
            }catch (Exception e)
            {
                emt = new Exception().getStackTrace()[0];
                FMLog.printString(
                        3,
                        this.getClass().getName(),
                        emt.getMethodName(),
                        emt.getLineNumber(),
                        "RSADecrypt Error"+'\n'+e.toString()
                        );
                // The message carries keynum rather than keyn, so it shows 0 when the default
                // handle was used. The caught exception is only logged and is not chained as the
                // cause.
                throw new FMException("RSADecrypt Errorkeynum:" + keynum);
            }
        }
        else
        {
            emt = new Exception().getStackTrace()[0];
            FMLog.printString(
                    0,
                    this.getClass().getName(),
                    emt.getMethodName(),
                    emt.getLineNumber(),
                    "FOR PUBLIC KEY"
                    );
            try
            {

                rv = fm_jni_api.FM_CPC_JNI_RSAEncrypt(
                        keyn,
                        block,
                        block.length,
                        OutBuff,
                        OutLen,
                        this.getKey()
                        );
            }catch (Exception e)
            {
                emt = new Exception().getStackTrace()[0];
                FMLog.printString(
                        3,
                        this.getClass().getName(),
                        emt.getMethodName(),
                        emt.getLineNumber(),
                        "RSAEncrypt Error"+'\n'+e.toString()
                        );
                // Same wrapping as on the private-key path, naming the encrypt routine.
                throw new FMException("RSAEncrypt Errorkeynum:"+keynum);
            }
        }

        // A nonzero return code is a failure separate from a thrown exception, and it is logged at
        // level 2 where thrown exceptions use level 3.
        if (rv != 0) {
            emt = new Exception().getStackTrace()[0];
            FMLog.printString(
                    2,
                    this.getClass().getName(),
                    emt.getMethodName(),
                    emt.getLineNumber(),
                    "RSA Encrypt/Decrypt Error" + rv + "keynum:" + keynum
                    );
            throw new FMException("RSA Encrypt/Decrypt Error, "
                    + "ErrorCode:" + rv + "keynum:" + keynum);
        }
        emt = new Exception().getStackTrace()[0];
        // OutBuff's length is logged, not its data, and it is returned at its full allocated length.
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "out data length:" + OutBuff.length
                );
        emt = new Exception().getStackTrace()[0];
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "<===================="
                );
        // Returned whether or not the native call wrote fewer bytes than the buffer holds.
        return OutBuff;
    }

    /**
     * Does the same steps as encodeBlock: copy the slice, resolve the handle, call the routine
     * chosen by forPrivateKey, check rv. Only the trace text and the exception messages differ.
     * InvalidCipherTextException is declared here, but this body throws only FMException.
     */
    @Override
    protected byte[] decodeBlock(byte[] in, int inOff, int inLen)
            throws InvalidCipherTextException {

        emt = new Exception().getStackTrace()[0];
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "====================>"
                );
        // Reuses the entry frame, as the input-length trace in encodeBlock does.
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "inLen:" + inLen + ", " + "offset:" + inOff
                );
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "indata length:" + in.length
                );

        int rv = 0;
        int keyn = 0;
        // Same copy rules as in encodeBlock: an out-of-range slice throws, and inLen 0 sends an
        // empty block.
        byte[] block = new byte[inLen];
        System.arraycopy(in, inOff, block, 0, inLen);

        // The result buffer has the modulus length, which raw RSA output always has, whatever the
        // input length.
        byte[] ReBuff = new byte[getOutputBlockSize()];
        // Carries the buffer capacity into the native call; nothing reads a length back from it.
        int[] ReLen = new int[1];
        ReLen[0] = ReBuff.length;
        // no key number set: use the default key handle
        if(0==keynum)
        {
            keyn=0x02FFFFFF;
        }
        else
        {
            keyn = keynum;
        }

        // The direction comes from the key type, not from this being a decode: the private-key
        // branch calls the decrypt routine and the other branch calls the encrypt routine.
        if (forPrivateKey) {
            emt = new Exception().getStackTrace()[0];
            FMLog.printString(
                    0,
                    this.getClass().getName(),
                    emt.getMethodName(),
                    emt.getLineNumber(),
                    "for private key"
                    );
            try {

                rv = fm_jni_api.FM_CPC_JNI_RSADecrypt(
                        keyn,
                        block,
                        block.length,
                        ReBuff,
                        ReLen,
                        this.getKey()
                        );
            } catch (Exception e) {
                emt = new Exception().getStackTrace()[0];
                FMLog.printString(
                        3,
                        this.getClass().getName(),
                        emt.getMethodName(),
                        emt.getLineNumber(),
                        "RSADecrypt Error" + '\n' + e.toString()
                        );
                // As in encodeBlock, the message names keynum, which is 0 when the default handle
                // was used, and the cause is not chained.
                throw new FMException("RSADecrypt Error,keynum:"
                        + keynum);
            }
        } else {
            emt = new Exception().getStackTrace()[0];
            FMLog.printString(
                    0,
                    this.getClass().getName(),
                    emt.getMethodName(),
                    emt.getLineNumber(),
                    "for public key"
                    );
            try {

                rv = fm_jni_api.FM_CPC_JNI_RSAEncrypt(
                        keyn,
                        block,
                        block.length,
                        ReBuff,
                        ReLen,
                        this.getKey()
                        );
            } catch (Exception e) {
                emt = new Exception().getStackTrace()[0];
                FMLog.printString(
                        3,
                        this.getClass().getName(),
                        emt.getMethodName(),
                        emt.getLineNumber(),
                        "RSAEncrypt Error" + '\n' + e.toString()
                        );
                throw new FMException("RSAEncrypt Error,keynum:"
                        + keynum);
            }
        }

        // A nonzero rv fails the call even though the native routine returned normally, and the
        // code is put in the message for diagnosis.
        if (rv != 0) {
            emt = new Exception().getStackTrace()[0];
            FMLog.printString(
                    2,
                    this.getClass().getName(),
                    emt.getMethodName(),
                    emt.getLineNumber(),
                    "RSA Encrypt/Decrypt Error" + rv + "keynum:" + keynum
                    );
            throw new FMException("RSA Encrypt/Decrypt Error, "
                    + "ErrorCode:" + rv + ",keynum:" + keynum);
        }

        // The length logged is the allocated buffer size, so it matches getOutputBlockSize and not
        // necessarily what the native call wrote.
        emt = new Exception().getStackTrace()[0];
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "out data length:" + ReBuff.length
                );
        emt = new Exception().getStackTrace()[0];
        FMLog.printString(
                0,
                this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "<===================="
                );
        // The result is the whole of ReBuff, with the modulus length.
        return ReBuff;
    }
}

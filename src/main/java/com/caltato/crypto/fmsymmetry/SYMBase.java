/*
 * Runs symmetric block encryption and decryption on a cryptographic device through native calls,
 * as a base class whose nested subclasses each fix one algorithm, block size, cipher mode and
 * padding. coreInit must run before coreCrypt: it stores the key bytes (only when no key number is
 * set), the IV and the direction, and maps the cipher mode to the device's mode code. coreCrypt
 * copies the input slice, picks a key handle, calls the device encrypt or decrypt function, then
 * carries the last ciphertext block into ivData so the next call continues the chain. keyData,
 * ivData, decrypt and u32mode are the state shared between calls.
 */
package com.caltato.crypto.fmsymmetry;

import com.caltato.crypto.dev.FMException;
import com.fmjnicard.fm_jni_api;

import fisher.man.util.FMLog;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * keynum, algType and BLOCK_SIZE used below are not declared here, so they come from BlockCipher,
 * whose constructor receives the values passed in by the nested classes.
 */
public abstract class SYMBase extends BlockCipher {

    /**
     * Set by coreInit; coreCrypt takes the decrypt path when true and the encrypt path otherwise.
     */
    private boolean decrypt=false;

    /**
     * Device mode code written by coreInit and passed unchanged to both native calls: 0 for ECB
     * and 1 for CBC or any mode not listed in the switch.
     */
    protected int u32mode = 0;
    /*
     * Key material passed to the device when no key number is set, and the
     * IV carried over between calls.
     */
    protected byte[] keyData = new byte[16];
    /**
     * coreInit replaces this with an array of exactly ivLen bytes, and each successful coreCrypt
     * overwrites its first BLOCK_SIZE bytes, so it must hold at least BLOCK_SIZE bytes by then.
     */
    protected byte[] ivData = new byte[16];

    /*
     * Initialize the current cipher module by providing identification,
     * block size, cipher mode and padding type.
     */
    public SYMBase(int algid, int blockSize,
                   int mode, int padding) {
        // Only stores the configuration; no key, IV or device state exists until coreInit runs.
        super(algid, blockSize, mode, padding);
    }

    /*
     * Call the corresponding JNI interface to initialize the symmetric
     * cipher algorithm in the device.
     */
    protected void coreInit(Key key, boolean decrypting,
                            byte[] iv, int ivLen, int mode) throws InvalidKeyException {

        //keydata is appended to the JNI api with the keynum parameter when used
        if(keynum==0){
            // With a nonzero keynum the device selects the key by number, the encoded key is never
            // read, and keyData keeps whatever it held before.
            byte[] userkey = key.getEncoded();
            // Store userkey
            if (userkey != null) {
                emt = new Exception().getStackTrace()[0];
                FMLog.printString(0, this.getClass().getName(),
                        emt.getMethodName(),
                        emt.getLineNumber(),
                        "userkey length:" + userkey.length);

                // Key.getEncoded returns null for keys without an encoding, which leaves the
                // previous keyData in place; otherwise keyData is resized to the key length, e.g.
                // a 16-byte AES key gives a 16-byte keyData.
                keyData = new byte[userkey.length];
                System.arraycopy(userkey, 0, keyData, 0, userkey.length);
            }
        }

        // The direction is stored before the mode switch, so it is set even when the mode is one
        // that leaves u32mode alone.
        decrypt = decrypting;
        // iv must be non-null and hold at least ivLen bytes, or the copy below throws; an ivLen of
        // 0 leaves an empty ivData that the IV update in coreCrypt cannot write into.
        ivData = new byte[ivLen];
        System.arraycopy(iv, 0, ivData, 0, ivLen);

        //print for test
        if(ivData!=null){
            emt = new Exception().getStackTrace()[0];
            FMLog.printString(0, this.getClass().getName(),
                    emt.getMethodName(),
                    emt.getLineNumber(),
                    "ivData length:" + ivData.length);
        }

        // cipher mode
        switch (mode) {
            // The ECB and CBC constants differ from 3 and 4, since Java rejects duplicate case
            // labels.
            case AlgDefine.ECB: {
                emt = new Exception().getStackTrace()[0];
                FMLog.printString(0, this.getClass().getName(),
                        emt.getMethodName(),
                        emt.getLineNumber(),
                        "ECB");
                u32mode = 0;
                break;
            }
            case AlgDefine.CBC: {
                emt = new Exception().getStackTrace()[0];
                FMLog.printString(0, this.getClass().getName(),
                        emt.getMethodName(),
                        emt.getLineNumber(),
                        "CBC");
                u32mode = 1;
                break;
            }
            // Mode values 3 and 4 do not touch u32mode, so it keeps its earlier value, which is 0
            // on a freshly built object.
            case 3: {
                break;
            }
            case 4: {
                break;
            }
            // Any unlisted mode value falls back to device code 1 and is logged as CBC.
            default: {
                emt = new Exception().getStackTrace()[0];
                FMLog.printString(0, this.getClass().getName(),
                        emt.getMethodName(),
                        emt.getLineNumber(),
                        "CBC");
                u32mode = 1;
                break;
            }
        }
    }

    /**
     * Holds the current stack frame so each log entry carries a method name and line number; it is
     * overwritten before most log calls and shared by every method of the instance.
     */
    private StackTraceElement emt = null;

    /*
     * Encrypt or decrypt the data.
     */
    protected int coreCrypt(byte[] in, int inOff, int inLen,
                            byte[] out, int offsetout) {

        // The algorithm identifier given to the constructor is passed to the device as is.
        int u32alg = algType;

        // A one-element array so the native call can hand back a length; the code reads outlen[0]
        // after the call as the number of bytes produced.
        int outlen[] = new int[1];
        int len = 0;//覆盖上一次的 iv数据
        int rv = 0;

        // Copying the slice gives the native call an array that starts at index 0 and holds
        // exactly inLen bytes.
        byte[] tmp = new byte[inLen];
        // The scratch output is as large as the room left in out after offsetout, so the final
        // copy into out cannot overrun it as long as outlen[0] stays within that room.
        byte[] tmpout = new byte[out.length - offsetout];

        //keydata is appended to the JNI api with the keynum parameter when used
        int hkey = 0;
        // Starts as the capacity of tmpout, e.g. out of 48 bytes with offsetout 16 gives 32.
        outlen[0] = tmpout.length;

        emt = new Exception().getStackTrace()[0];
        FMLog.printString(0, this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "in data length:" + inLen);

        FMLog.printString(0, this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "inOffset:"+inOff);

        /*
        tmp = in的目标数据
         */
        System.arraycopy(in, inOff, tmp, 0, inLen);

        // Use the default key handle when no key number is set.
        if (keynum == 0) {
            hkey = 50331647;
        } else {
            // A nonzero keynum is passed straight through as the device key handle.
            hkey = keynum;
        }

        emt = new Exception().getStackTrace()[0];
        FMLog.printString(0, this.getClass().getName(),
                emt.getMethodName(),
                emt.getLineNumber(),
                "keynum:"+hkey);

        // Only the key length is logged, never its bytes.
        if(keyData!=null) {
            FMLog.printString(0, this.getClass().getName(),
                    emt.getMethodName(),
                    emt.getLineNumber(),
                    "key data length:" + keyData.length);
        }

        emt = new Exception().getStackTrace()[0];
        if(ivData!=null){
            FMLog.printString(0, this.getClass().getName(),
                    emt.getMethodName(),
                    emt.getLineNumber(),
                    "iv data length:" + ivData.length);
        }

        // The two branches differ only in the native function called and in where the next IV is
        // taken from.
        if (decrypt == true) {
            emt = new Exception().getStackTrace()[0];
            FMLog.printString(0, this.getClass().getName(),
                    emt.getMethodName(),
                    emt.getLineNumber(),
                    "decrypt");

            try {
                // keyData and ivData are passed with their current lengths on every call,
                // including when a key number selects the key.
                rv = fm_jni_api.FM_CPC_JNI_Decrypt(hkey, u32alg, u32mode,
                        tmp, inLen, tmpout, outlen, keyData,keyData.length, ivData,ivData.length);
            }
            catch(Exception e){
                emt = new Exception().getStackTrace()[0];
                FMLog.printString(2, this.getClass().getName(),
                        emt.getMethodName(),
                        emt.getLineNumber(),
                        "Decrypt Failure\n"+
                                e.toString());
                // FMException is thrown without a throws clause, so it is unchecked; the original
                // exception is logged at level 2 but not attached.
                throw new FMException("Decrypt Failure\n");
            }
            // The IV is advanced only on success, so a failed call leaves ivData as it was for a
            // retry.
            if (rv == 0) {
                if ((in != null) && (inLen !=0 )) {
                    len = inLen;
                    // When decrypting, the next IV is the last input ciphertext block, e.g. inLen
                    // 32 with a 16-byte block copies in[inOff+16..inOff+31]. This runs before the
                    // final copy into out, so it still reads the ciphertext when in and out are
                    // the same array. inLen must be at least BLOCK_SIZE.
                    System.arraycopy(in,inOff + len - BLOCK_SIZE, ivData, 0, BLOCK_SIZE);
                }
            }

            emt = new Exception().getStackTrace()[0];
            if(out!=null) {
                FMLog.printString(0, this.getClass().getName(),
                        emt.getMethodName(),
                        emt.getLineNumber(),
                        "out data length:" + outlen[0]);
            }

        } else {
            emt = new Exception().getStackTrace()[0];
            FMLog.printString(0, this.getClass().getName(),
                    emt.getMethodName(),
                    emt.getLineNumber(),
                    "encrypt");

            try {
                rv = fm_jni_api.FM_CPC_JNI_Encrypt(hkey, u32alg, u32mode,
                        tmp, inLen, tmpout, outlen, keyData,keyData.length, ivData,ivData.length);
            }
            catch(Exception e){
                emt = new Exception().getStackTrace()[0];
                FMLog.printString(2, this.getClass().getName(),
                        emt.getMethodName(),
                        emt.getLineNumber(),
                        "Encrypt Failure\n"+
                                e.toString());
                throw new FMException("Encrypt Failure\n");
            }

            if (rv == 0) {
                // When encrypting, the chain continues from the output instead, because the
                // produced ciphertext is what the next block depends on.
                if ((out != null) && (outlen[0] != 0)) {
                    len = outlen[0];
                    // Takes the last BLOCK_SIZE bytes of what the device produced, e.g. outlen 32
                    // copies tmpout[16..31]; outlen[0] must be at least BLOCK_SIZE.
                    System.arraycopy(tmpout,len - BLOCK_SIZE, ivData, 0, BLOCK_SIZE);
                }

                emt = new Exception().getStackTrace()[0];
                if (out != null) {
                    // Logs the produced ciphertext bytes at level 0, and only after a successful
                    // call.
                    FMLog.printHex(0, this.getClass().getName(),
                            emt.getMethodName(),
                            emt.getLineNumber(),
                            "out data:", tmpout, 0, outlen[0]);
                }
            }
        }

        // One check covers both directions; on failure out is left untouched and ivData was not
        // advanced.
        if (rv != 0) {
            emt = new Exception().getStackTrace()[0];
            FMLog.printString(2, this.getClass().getName(),
                    emt.getMethodName(),
                    emt.getLineNumber(),
                    "Encrypt/Decrypt Failure, rv="+rv);
            throw new FMException("Encrypt/Decrypt Failure, rv = "+rv+"\n");
        }

        // Only the reported length is copied, so bytes of out beyond offsetout + outlen[0] are not
        // written.
        System.arraycopy(tmpout, 0, out, offsetout, outlen[0]);
        // The returned count is the produced length, which the caller uses to know how much of out
        // was filled.
        return outlen[0];
    }


    /**
     * Does nothing: no device state or key material is cleared when a cipher operation ends.
     */
    protected void coreFinal(){

    }

    /**
     * Each nested class fixes one algorithm, mode and padding pair and passes its own BLOCK_SIZE;
     * AES, SM1 and SM4 variants use 16, matching the padding classes' block sizes.
     */
    public static class AESCBCNONEPadding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public AESCBCNONEPadding(){
            super(AlgDefine.AES,BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.NoPadding);
        }
    }

    public static class AESCBCPKCS5Padding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public AESCBCPKCS5Padding() {
            super(AlgDefine.AES, BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.PKCS5Padding);
        }
    }

    public static class AESECBNONEPadding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public AESECBNONEPadding(){
            super(AlgDefine.AES,BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.NoPadding);
        }
    }

    public static class AESECBPKCS5Padding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public AESECBPKCS5Padding() {
            super(AlgDefine.AES, BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.PKCS5Padding);
        }
    }

    /**
     * Zero padding variants hand AlgDefine.ZeroPadding to BlockCipher; stripping trailing zeros on
     * unpad also removes zero bytes that ended the plaintext.
     */
    public static class AESECBZeroPadding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public AESECBZeroPadding() {
            super(AlgDefine.AES, BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.ZeroPadding);
        }
    }

    public static class AESCBCZeroPadding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public AESCBCZeroPadding() {
            super(AlgDefine.AES, BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.ZeroPadding);
        }
    }

    /**
     * DES3 and DES variants use an 8-byte block, so the IV chaining in coreCrypt copies 8 bytes
     * each call.
     */
    public static class DES3CBCNONEPadding extends SYMBase {
        private static final int BLOCK_SIZE=8;

        public DES3CBCNONEPadding(){
            super(AlgDefine.DES3,BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.NoPadding);
        }
    }

    public static class DES3CBCPKCS5Padding extends SYMBase {
        private static final int BLOCK_SIZE=8;
        public DES3CBCPKCS5Padding() {
            super(AlgDefine.DES3, BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.PKCS5Padding);
        }
    }

    public static class DES3ECBNONEPadding extends SYMBase {
        private static final int BLOCK_SIZE=8;
        public DES3ECBNONEPadding(){
            super(AlgDefine.DES3,BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.NoPadding);
        }
    }

    public static class DES3ECBPKCS5Padding extends SYMBase {
        private static final int BLOCK_SIZE=8;
        public DES3ECBPKCS5Padding() {
            super(AlgDefine.DES3, BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.PKCS5Padding);
        }
    }

    public static class DES3ECBZeroPadding extends SYMBase {
        private static final int BLOCK_SIZE=8;
        public DES3ECBZeroPadding() {
            super(AlgDefine.DES3, BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.ZeroPadding);
        }
    }

    public static class DES3CBCZeroPadding extends SYMBase {
        private static final int BLOCK_SIZE=8;
        public DES3CBCZeroPadding() {
            super(AlgDefine.DES3, BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.ZeroPadding);
        }
    }

    /**
     * Same four modes-by-padding combinations as DES3, differing only in the algorithm identifier
     * passed to the device.
     */
    public static class DESCBCNONEPadding extends SYMBase {
        private static final int BLOCK_SIZE=8;

        public DESCBCNONEPadding(){
            super(AlgDefine.DES,BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.NoPadding);
        }
    }

    public static class DESCBCPKCS5Padding extends SYMBase {
        private static final int BLOCK_SIZE=8;
        public DESCBCPKCS5Padding() {
            super(AlgDefine.DES, BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.PKCS5Padding);
        }
    }

    public static class DESECBNONEPadding extends SYMBase {
        private static final int BLOCK_SIZE=8;
        public DESECBNONEPadding(){
            super(AlgDefine.DES,BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.NoPadding);
        }
    }

    public static class DESECBPKCS5Padding extends SYMBase {
        private static final int BLOCK_SIZE=8;
        public DESECBPKCS5Padding() {
            super(AlgDefine.DES, BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.PKCS5Padding);
        }
    }

    public static class DESECBZeroPadding extends SYMBase {
        private static final int BLOCK_SIZE=8;
        public DESECBZeroPadding() {
            super(AlgDefine.DES, BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.ZeroPadding);
        }
    }

    public static class DESCBCZeroPadding extends SYMBase {
        private static final int BLOCK_SIZE=8;
        public DESCBCZeroPadding() {
            super(AlgDefine.DES, BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.ZeroPadding);
        }
    }

    /**
     * SM1 variants mirror the AES set with a 16-byte block.
     */
    public static class SM1CBCNONEPadding extends SYMBase {
        private static final int BLOCK_SIZE=16;

        public SM1CBCNONEPadding(){
            super(AlgDefine.SM1,BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.NoPadding);
        }
    }

    public static class SM1CBCPKCS5Padding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public SM1CBCPKCS5Padding() {
            super(AlgDefine.SM1, BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.PKCS5Padding);
        }
    }

    public static class SM1ECBNONEPadding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public SM1ECBNONEPadding(){
            super(AlgDefine.SM1,BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.NoPadding);
        }
    }

    public static class SM1ECBPKCS5Padding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public SM1ECBPKCS5Padding() {
            super(AlgDefine.SM1, BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.PKCS5Padding);
        }
    }

    public static class SM1ECBZeroPadding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public SM1ECBZeroPadding() {
            super(AlgDefine.SM1, BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.ZeroPadding);
        }
    }

    public static class SM1CBCZeroPadding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public SM1CBCZeroPadding() {
            super(AlgDefine.SM1, BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.ZeroPadding);
        }
    }

    /**
     * SM4 variants mirror the AES set with a 16-byte block.
     */
    public static class SM4CBCNONEPadding extends SYMBase {
        private static final int BLOCK_SIZE=16;

        public SM4CBCNONEPadding(){
            super(AlgDefine.SM4,BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.NoPadding);
        }
    }

    public static class SM4CBCPKCS5Padding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public SM4CBCPKCS5Padding() {
            super(AlgDefine.SM4, BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.PKCS5Padding);
        }
    }

    public static class SM4ECBNONEPadding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public SM4ECBNONEPadding(){
            super(AlgDefine.SM4,BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.NoPadding);
        }
    }

    public static class SM4ECBPKCS5Padding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public SM4ECBPKCS5Padding() {
            super(AlgDefine.SM4, BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.PKCS5Padding);
        }
    }

    public static class SM4ECBZeroPadding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public SM4ECBZeroPadding() {
            super(AlgDefine.SM4, BLOCK_SIZE,
                    AlgDefine.ECB, AlgDefine.ZeroPadding);
        }
    }

    /**
     * CBC with zero padding: coreInit maps CBC to device code 1, and each call continues from the
     * IV saved by the previous one.
     */
    public static class SM4CBCZeroPadding extends SYMBase {
        private static final int BLOCK_SIZE=16;
        public SM4CBCZeroPadding() {
            super(AlgDefine.SM4, BLOCK_SIZE,
                    AlgDefine.CBC, AlgDefine.ZeroPadding);
        }
    }
}

/*
 * Computes SHA-224 behind the Bouncy Castle Digest interface. It chooses between a native hash
 * context reached through fm_jni_api and a Bouncy Castle SHA224Digest according to whether
 * FMDevice.HASH equals 1. On the native side a 256-byte context array carries the state from
 * HashInit through each HashUpdate to HashFinal, with algorithm code 8 on every call. The flag is
 * read again in each method while the constructor sets up only one branch, so it must not change
 * while an instance is in use. Native exceptions and nonzero return codes are logged and raised as
 * FMException.
 */
package fisher.man.crypto.digests;

import com.caltato.crypto.dev.FMDevice;
import com.caltato.crypto.dev.FMException;
import com.fmjnicard.fm_jni_api;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import fisher.man.util.FMLog;

public class FMSHA224 implements Digest {

    /**
     * Byte length of a SHA-224 digest; doFinal writes and returns exactly this many bytes, and
     * getDigestSize reports it.
     */
    private static final int DIGEST_LENGTH = 28;

    /**
     * Native hash state, present only on the native path; every native call reads and updates it,
     * and reset swaps in a newly initialised array.
     */
    private byte[] shaCtx = null;

    /**
     * Last captured stack frame, used only to tag log lines with the current method name and line
     * number.
     */
    private StackTraceElement emt = null;

    /**
     * Software fallback digest, created only when FMDevice.HASH was not 1 at construction.
     */
    SHA224Digest sha224Digest = null;

    /**
     * Makes the digest ready for input: the native branch runs HashInit on a new context, and the
     * other branch creates a SHA224Digest.
     */
    public FMSHA224() {
        if (FMDevice.HASH == 1) {

            int rv = 0;

            shaCtx = new byte[256];

            // Element 0 of a fresh exception's stack trace is the current frame, which gives the
            // log entry its method name and line.
            emt = (new Exception()).getStackTrace()[0];

            FMLog.printString(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "hand alg");

            try {
                // HashInit fills shaCtx with the starting state; an exception here is logged at
                // level 3 and rethrown as FMException.
                rv = fm_jni_api.FM_CPC_JNI_HashInit(
                        8, shaCtx);
            } catch (Exception e) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(3, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "SHA224 Init Error" + "\n" + e.toString());

                throw new FMException("SHA224 init Error");
            }

            // A nonzero code from HashInit is logged at level 2 and thrown, so no partly
            // initialised digest is returned.
            if (rv != 0) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(2, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "SHA224 Init Error,rv=" + rv);

                throw new FMException("SHA224 Init Error, rv = " + rv + "\n");
            }

            emt = (new Exception()).getStackTrace()[0];

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "sha224 CTX", shaCtx, 0, shaCtx.length);

        } else {
            emt = (new Exception()).getStackTrace()[0];

            FMLog.printString(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "soft alg");

            sha224Digest = new SHA224Digest();
            sha224Digest.reset();
        }
    }

    /**
     * Produces an independent copy of the running state: the native branch copies the full
     * 256-byte context into a new array, and the software branch uses SHA224Digest's copy
     * constructor. The source is read only through the field that matches the current flag, so
     * both must have been built on the same branch.
     */
    public FMSHA224(FMSHA224 sha224) {
        if (FMDevice.HASH == 1) {
            emt = (new Exception()).getStackTrace()[0];

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "clone:sha ctx", sha224.shaCtx,
                    0, sha224.shaCtx.length);

            shaCtx = new byte[256];
            System.arraycopy(sha224.shaCtx, 0, shaCtx, 0, 256);
        } else {
            sha224Digest = new SHA224Digest(sha224.sha224Digest);
        }
    }

    /**
     * Drops all absorbed input by allocating and re-initialising a new context on the native path,
     * so a clone's separate array is left as it was.
     */
    @Override
    public void reset() {
        int rv = 0;
        if (FMDevice.HASH == 1) {
            shaCtx = new byte[256];

            try {
                rv = fm_jni_api.FM_CPC_JNI_HashInit(
                        8, shaCtx);
            } catch (Exception e) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(3, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "SHA224 init Error" + "\n" + e.toString());

                throw new FMException("SHA224 init Error");
            }

            if (rv != 0) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(2, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "SHA224 Init Error,rv=" + rv);

                throw new FMException("SHA224 Init Error, rv = " + rv + "\n");
            }

            emt = (new Exception()).getStackTrace()[0];

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "sha1 CTX", shaCtx, 0, shaCtx.length);
        } else {
            sha224Digest.reset();
        }
    }

    /**
     * Writes the 28-byte digest into out from outOff, so out needs at least outOff + 28 bytes, and
     * returns 28. Both branches leave the object reset afterwards: SHA224Digest resets inside its
     * own doFinal, and the native branch calls reset.
     */
    @Override
    public int doFinal(byte[] out, int outOff) {
        int rv = 0;

        if (FMDevice.HASH == 1) {

            emt = (new Exception()).getStackTrace()[0];

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "sha1 ctx", shaCtx, 0, shaCtx.length);

            // outlen takes the length that the native call reports and is used only to limit the
            // logged bytes.
            int[] outlen = new int[1];
            byte[] hash = new byte[DIGEST_LENGTH];

            try {
                // The native call writes from index 0, so the digest goes to hash first and is
                // copied to out at outOff below.
                rv = fm_jni_api.FM_CPC_JNI_HashFinal(
                        8, hash, outlen, shaCtx);
            } catch (Exception e) {

                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(3, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "sha224 final error" + "\n" + e.toString());

                throw new FMException("sha224 final error");
            }

            if (rv != 0) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(2, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "sha224 final error, rv=" + rv);

                throw new FMException("sha224 final error, rv = " + rv + "\n");
            }

            emt = (new Exception()).getStackTrace()[0];

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "out data", hash, 0, outlen[0]);
            // With outOff 2, for example, the digest fills out[2] through out[29].
            System.arraycopy(hash, 0, out, outOff, DIGEST_LENGTH);

            // Starts a new native context so the next update begins a fresh message.
            reset();
        } else {
            sha224Digest.doFinal(out, outOff);
        }

        return DIGEST_LENGTH;
    }

    /**
     * Adds len bytes of in, beginning at inOff, to the running hash.
     */
    @Override
    public void update(byte[] in, int inOff, int len) {
        int rv = 0;

        if (FMDevice.HASH == 1) {

            // The native update has no offset parameter, so the slice is first copied into its own
            // array; with inOff 3 and len 5, inData holds in[3] through in[7]. A negative len or
            // an out-of-range slice throws here, before the device is called.
            byte[] inData = new byte[len];

            System.arraycopy(in, inOff, inData, 0, len);

            emt = (new Exception()).getStackTrace()[0];

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "sha1 ctx", shaCtx, 0, shaCtx.length);

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "in data", inData, 0, inData.length);

            try {
                // Updates shaCtx in place with the copied bytes; errors are logged and thrown as
                // in init.
                rv = fm_jni_api.FM_CPC_JNI_HashUpdate(
                        8, inData, len, shaCtx);
            } catch (Exception e) {

                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(3, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "sha224 update error" + "\n" + e.toString());

                throw new FMException("sha224 update error");
            }

            if (rv != 0) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(2, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "sha224 update error, rv=" + rv);

                throw new FMException("sha224 update error, rv = " + rv + "\n");
            }
        } else {
            sha224Digest.update(in, inOff, len);
        }
    }

    /**
     * Wraps the single byte in a one-element array and passes it to the same native update with
     * length 1.
     */
    @Override
    public void update(byte in) {
        int rv = 0;

        if (FMDevice.HASH == 1) {

            byte[] inData = new byte[1];

            inData[0] = in;

            emt = (new Exception()).getStackTrace()[0];

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "sha1 ctx", shaCtx, 0, shaCtx.length);

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "in data", inData, 0, inData.length);

            try {
                rv = fm_jni_api.FM_CPC_JNI_HashUpdate(
                        8, inData, 1, shaCtx);
            } catch (Exception e) {

                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(3, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "sha224 update error" + "\n" + e.toString());

                throw new FMException("sha224 update error");
            }

            if (rv != 0) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(2, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "sha224 update error, rv=" + rv);

                throw new FMException("sha224 update error, rv = " + rv + "\n");
            }
        } else {
            sha224Digest.update(in);
        }
    }

    @Override
    public String getAlgorithmName() {
        return "SHA-224";
    }

    @Override
    public int getDigestSize() {
        return DIGEST_LENGTH;
    }
}

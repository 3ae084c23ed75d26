/*
 * Computes SHA-1 behind the Bouncy Castle Digest interface. Each call goes either to a native hash
 * context driven through fm_jni_api or to a Bouncy Castle SHA1Digest, depending on whether
 * FMDevice.HASH equals 1. The native path keeps its running state in a 256-byte array that
 * HashInit fills, HashUpdate advances and HashFinal consumes, and algorithm code 3 is passed every
 * time. Every method rechecks the flag, but a constructor fills only the field for the branch
 * taken then, so the flag has to stay fixed for an instance's lifetime. Native exceptions and
 * nonzero return codes are logged and rethrown as FMException.
 */
package fisher.man.crypto.digests;

import com.caltato.crypto.dev.FMDevice;
import com.caltato.crypto.dev.FMException;
import com.fmjnicard.fm_jni_api;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import fisher.man.util.FMLog;

public class FMSHA1 implements Digest {

    /**
     * Size in bytes of a SHA-1 digest; doFinal writes and returns exactly this many bytes, and
     * getDigestSize reports it.
     */
    private static final int DIGEST_LENGTH = 20;

    /**
     * Native hash state, allocated only on the native path; it is passed to every native call and
     * replaced by a fresh array on reset.
     */
    private byte[] shaCtx = null;

    /**
     * Holds the last captured stack frame, so log lines can carry the current method name and line
     * number; it plays no part in hashing.
     */
    private StackTraceElement emt = null;

    /**
     * Software fallback digest, set only when the object was built while FMDevice.HASH was not 1.
     */
    SHA1Digest sha1Digest = null;

    /**
     * Leaves a digest ready for input: the native path initialises shaCtx through HashInit, and
     * the other path creates a fresh SHA1Digest.
     */
    public FMSHA1() {
        int rv = 0;

        if (FMDevice.HASH == 1) {

            shaCtx = new byte[256];

            // Element 0 of a new exception's stack trace is this constructor's own frame, which
            // supplies the method name and line for the log entry.
            emt = (new Exception()).getStackTrace()[0];

            FMLog.printString(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "hard alg");

            try {
                // HashInit writes the initial state into shaCtx; any exception it throws is logged
                // at level 3 and turned into FMException.
                rv = fm_jni_api.FM_CPC_JNI_HashInit(
                        3, shaCtx);
            } catch (Exception e) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(3, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "SHA1 Init Error" + "\n" + e.toString());

                throw new FMException("SHA1 Init Error, rv = " + rv + "\n");
            }

            // A nonzero return code means the init failed; it is logged at level 2 and thrown, so
            // a half-initialised digest is never returned.
            if (rv != 0) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(2, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "SHA1 Init Error,rv=" + rv);

                throw new FMException("SHA1 Init Error, rv = " + rv + "\n");
            }

            emt = (new Exception()).getStackTrace()[0];

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "sha1 CTX", shaCtx, 0, shaCtx.length);

        } else {
            emt = (new Exception()).getStackTrace()[0];

            FMLog.printString(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "soft alg");

            sha1Digest = new SHA1Digest();
            sha1Digest.reset();
        }

    }

    /**
     * Copies the running state so the clone and the source carry on independently: the native path
     * duplicates all 256 context bytes into a new array, and the software path uses SHA1Digest's
     * copy constructor. Only the source field that matches the current flag is read, so the source
     * must have been built on the same branch.
     */
    public FMSHA1(FMSHA1 sha1) {
        if (FMDevice.HASH == 1) {

            emt = (new Exception()).getStackTrace()[0];

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "clone:sha ctx", sha1.shaCtx,
                    0, sha1.shaCtx.length);

            shaCtx = new byte[256];
            System.arraycopy(sha1.shaCtx, 0, shaCtx, 0, 256);
        } else {
            sha1Digest = new SHA1Digest(sha1.sha1Digest);
        }
    }

    /**
     * Discards all absorbed input. The native path allocates and re-initialises a new context
     * array rather than clearing the old one, so an earlier clone's separate array is unaffected.
     */
    @Override
    public void reset() {
        int rv = 0;
        if (FMDevice.HASH == 1) {
            shaCtx = new byte[256];

            try {
                rv = fm_jni_api.FM_CPC_JNI_HashInit(
                        3, shaCtx);
            } catch (Exception e) {

                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(3, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "SHA1 Init Error" + "\n" + e.toString());

                throw new FMException("SHA1 Init Error");
            }

            if (rv != 0) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(2, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "SHA1 Init Error,rv=" + rv);

                throw new FMException("SHA1 Init Error, rv = " + rv + "\n");
            }

            emt = (new Exception()).getStackTrace()[0];

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "sha1 CTX", shaCtx, 0, shaCtx.length);
        } else {
            sha1Digest.reset();
        }

    }

    /**
     * Writes the 20-byte digest into out starting at outOff, so out needs at least outOff + 20
     * bytes, and returns 20. Bouncy Castle's doFinal resets its digest after finishing, and the
     * native branch calls reset itself, so either way the object is ready for a new message.
     */
    @Override
    public int doFinal(byte[] out, int outOff) {
        int rv = 0;

        if (FMDevice.HASH == 1) {

            emt = (new Exception()).getStackTrace()[0];

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "sha1 ctx", shaCtx, 0, shaCtx.length);

            // outlen receives the length that the native call reports; here it only bounds the
            // bytes that are logged.
            int[] outlen = new int[1];
            byte[] hash = new byte[DIGEST_LENGTH];

            try {
                // The native call writes from index 0, so the digest goes to hash first and is
                // copied to out at outOff below.
                rv = fm_jni_api.FM_CPC_JNI_HashFinal(
                        3, hash, outlen, shaCtx);
            } catch (Exception e) {

                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(3, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "sha1 final error" + "\n" + e.toString());

                throw new FMException("sha1 final error");
            }

            if (rv != 0) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(2, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "sha1 final error, rv=" + rv);

                throw new FMException("sha1 final error, rv = " + rv + "\n");
            }

            emt = (new Exception()).getStackTrace()[0];

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "out data", hash, 0, outlen[0]);
            // For example, with outOff 4 the digest fills out[4] through out[23].
            System.arraycopy(hash, 0, out, outOff, DIGEST_LENGTH);

            // Re-initialises the native context so the next update starts a new message.
            reset();
        } else {
            sha1Digest.doFinal(out, outOff);
        }

        return DIGEST_LENGTH;
    }

    /**
     * Absorbs len bytes of in, starting at inOff, into the running hash.
     */
    @Override
    public void update(byte[] in, int inOff, int len) {
        int rv = 0;

        if (FMDevice.HASH == 1) {

            emt = (new Exception()).getStackTrace()[0];

            FMLog.printString(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "inOff:" + inOff);

            FMLog.printString(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "len:" + len);

            // The native update takes no offset, so the slice is copied into its own array first;
            // with inOff 4 and len 10, inData holds in[4] through in[13]. A negative len makes
            // this allocation throw, and an out-of-range slice makes arraycopy throw, both before
            // the native call.
            byte[] inData = new byte[len];

            System.arraycopy(in, inOff, inData, 0, len);

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "sha1 ctx", shaCtx, 0, shaCtx.length);

            FMLog.printHex(0, this.getClass().getName(), emt
                    .getMethodName(), emt.getLineNumber(),
                    "in data", inData, 0, inData.length);

            try {
                // Advances shaCtx in place with the copied bytes; failures are logged and thrown
                // the same way as in init.
                rv = fm_jni_api.FM_CPC_JNI_HashUpdate(
                        3, inData, len, shaCtx);
            } catch (Exception e) {

                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(3, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "sha1 update error" + "\n" + e.toString());

                throw new FMException("sha1 update error");
            }

            if (rv != 0) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(2, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "sha1 update error, rv=" + rv);

                throw new FMException("sha1 update error, rv = " + rv + "\n");
            }
        } else {
            sha1Digest.update(in, inOff, len);
        }
    }

    /**
     * Wraps the single byte in a one-element array and sends it through the same native update
     * with length 1.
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
                        3, inData, 1, shaCtx);
            } catch (Exception e) {

                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(3, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "sha1 update error" + "\n" + e.toString());

                throw new FMException("sha1 update error");
            }

            if (rv != 0) {
                emt = (new Exception()).getStackTrace()[0];

                FMLog.printString(2, this.getClass().getName(), emt
                        .getMethodName(), emt.getLineNumber(),
                        "sha1 update error, rv=" + rv);

                throw new FMException("sha1 update error, rv = " + rv + "\n");
            }
        } else {
            sha1Digest.update(in);
        }
    }

    @Override
    public String getAlgorithmName() {
        return "SHA-1";
    }

    @Override
    public int getDigestSize() {
        return DIGEST_LENGTH;
    }
}

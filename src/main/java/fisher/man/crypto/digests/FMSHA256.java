/*
 * Computes SHA-256 digests behind the Bouncy Castle Digest interface. The work runs either on a
 * cryptographic device through JNI calls or in software through SHA256Digest, depending on whether
 * FMDevice.HASH is 1. In the device branch the running hash state lives in the 256-byte shaCtx
 * array, which HashInit fills and which every HashUpdate and HashFinal call receives. In the
 * software branch every call is forwarded to sha256Digest. Callers construct or reset, call update
 * any number of times, then call doFinal, which also resets the state for the next message; device
 * failures are logged and rethrown as FMException.
 */
package fisher.man.crypto.digests;

import com.caltato.crypto.dev.FMDevice;
import com.caltato.crypto.dev.FMException;
import com.fmjnicard.fm_jni_api;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import fisher.man.util.FMLog;

public class FMSHA256 implements Digest{

	/**
	 * SHA-256 output is 256 bits, so 256 / 8 = 32 bytes; doFinal copies and returns exactly this
	 * many.
	 */
	private static final int DIGEST_LENGTH = 32;

	/**
	 * Device hash context, set only when FMDevice.HASH is 1; otherwise it stays null and
	 * sha256Digest is used instead.
	 */
	private byte[] shaCtx = null;
	/**
	 * Refreshed from a new stack trace before each log call so the log line carries the current
	 * method name and line number.
	 */
	private StackTraceElement caller = null;
	
	/**
	 * Software digest, set only when FMDevice.HASH is not 1. Each method reads FMDevice.HASH
	 * again, so the flag must keep the value it had when this object was built, or a branch would
	 * reach the field left null.
	 */
	SHA256Digest sha256Digest = null;
	
	public FMSHA256() {
		// Stays 0 if the native call throws, so the exception message then reports rv = 0.
		int rv = 0;
		if (FMDevice.HASH == 1) {
        	this.shaCtx = new byte[256];
        	
    		caller = new Exception().getStackTrace()[0];
    		FMLog.printString(0, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "hand alg");
    		try {
    			// 4 selects SHA-256 on the device
    			rv = fm_jni_api.FM_CPC_JNI_HashInit(4, this.shaCtx);
    		} catch (Exception e) {
    			caller = new Exception().getStackTrace()[0];
    			FMLog.printString(3, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "SHA256 init Error\n" + e.toString());
    			throw new FMException("SHA256 init Error, rv = " + rv +"\n");
    		}
    		// A non-zero return code means the device rejected the init even though no Java
    		// exception was raised.
    		if (rv != 0) {
    			caller = new Exception().getStackTrace()[0];
    			FMLog.printString(2, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "SHA256 Init Error,rv="+rv);
    			throw new FMException("SHA256 Init Error, rv = " + rv +"\n");
    		}
    		
    		caller = new Exception().getStackTrace()[0];
    		FMLog.printHex(0, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "sha256 CTX", this.shaCtx, 0, this.shaCtx.length);
		} else {
			caller = new Exception().getStackTrace()[0];
			FMLog.printString(0, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "soft alg");

			this.sha256Digest = new SHA256Digest();
			this.sha256Digest.reset();
		}
	}
	
	/**
	 * Copy constructor. The device branch copies all 256 context bytes into a new array, so later
	 * updates on either object leave the other's context alone; the software branch relies on
	 * SHA256Digest's own copy constructor. t must have been built under the same FMDevice.HASH
	 * value, or the field read here is null.
	 */
	public FMSHA256(FMSHA256 t) {
		if (FMDevice.HASH == 1) {
    		caller = new Exception().getStackTrace()[0];
    		FMLog.printHex(0, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "clone:sha ctx", t.shaCtx, 0, t.shaCtx.length);
        	this.shaCtx = new byte[256];
			System.arraycopy(t.shaCtx, 0, this.shaCtx, 0, 256);
		} else {
		    this.sha256Digest = new SHA256Digest(t.sha256Digest);
		}
	}
	
	@Override
	public void reset() {
		int rv = 0;
		if (FMDevice.HASH == 1) {
        	// A newly allocated array is zero-filled by Java, so HashInit starts from a blank
        	// buffer rather than the previous message's context.
        	this.shaCtx = new byte[256];
        	try {
        		rv = fm_jni_api.FM_CPC_JNI_HashInit(4, this.shaCtx);
			} catch (Exception e) {
    			caller = new Exception().getStackTrace()[0];
				FMLog.printString(3, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "SHA256 Init Error\n" + e.toString());
				throw new FMException("SHA256 Init Error, rv = " + rv +"\n");
			}
    		if (rv != 0) {
    			caller = new Exception().getStackTrace()[0];
    			FMLog.printString(2, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "SHA256 Init Error,rv="+rv);
    			throw new FMException("SHA256 Init Error, rv = " + rv +"\n");
    		}
    		caller = new Exception().getStackTrace()[0];
    		FMLog.printHex(0, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "sha256 CTX", this.shaCtx, 0, this.shaCtx.length);
		} else {
		    // Unlike the device branch, the software branch keeps the same SHA256Digest instance
		    // and clears it in place.
		    this.sha256Digest.reset();
		}
	}
	
	@Override
	public int doFinal(byte[] out, int outOff) {
		int rv = 0;
		if (FMDevice.HASH == 1) {
    		caller = new Exception().getStackTrace()[0];
    		FMLog.printHex(0, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "sha256 ctx", this.shaCtx, 0, this.shaCtx.length);
	
    		// One-element array whose first entry is read back after HashFinal as the length of
    		// the logged digest.
    		int[] outlen = new int[1];
    		byte[] hash = new byte[DIGEST_LENGTH];
    		try {
    			// The device writes from index 0, so the digest goes to hash first and is copied
    			// to out at outOff below.
    			rv = fm_jni_api.FM_CPC_JNI_HashFinal(4, hash, outlen, this.shaCtx);
			} catch (Exception e) {
    			caller = new Exception().getStackTrace()[0];
				FMLog.printString(3, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "sha256 final error\n" + e.toString());
				throw new FMException("sha256 final error");
			}
    		if (rv != 0) {
    			caller = new Exception().getStackTrace()[0];
    			FMLog.printString(2, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "sha256 final error, rv="+rv);
    			throw new FMException("sha256 final error, rv = " + rv +"\n");
    		}

    		caller = new Exception().getStackTrace()[0];
    		FMLog.printHex(0, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "out data", hash, 0, outlen[0]);
    		// out needs 32 bytes of room from outOff; for example outOff 10 fills out[10] through
    		// out[41], and a shorter array raises IndexOutOfBoundsException.
    		System.arraycopy(hash, 0, out, outOff, DIGEST_LENGTH);
    		// Re-initialises the device context so the object can hash a new message, matching the
    		// software branch, where SHA256Digest.doFinal also resets itself.
    		reset();
		} else {
		    this.sha256Digest.doFinal(out, outOff);
		}

		// Both branches report 32 bytes written.
		return DIGEST_LENGTH;
	}
	
	@Override
	public void update(byte[] in, int inOff, int len) {
		int rv = 0;
		if (FMDevice.HASH == 1) {
			// HashUpdate takes no offset, so the requested slice is first copied to a new array
			// starting at index 0; for example inOff 5 and len 3 copy in[5] through in[7]. A len
			// of 0 passes an empty array, a negative len throws NegativeArraySizeException, and a
			// range past the end of in throws IndexOutOfBoundsException before the device is
			// called.
			byte[] inData = new byte[len];
			System.arraycopy(in, inOff, inData, 0, len);
			
    		caller = new Exception().getStackTrace()[0];
    		FMLog.printHex(0, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "sha256 ctx", this.shaCtx, 0, this.shaCtx.length);
    		FMLog.printHex(0, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "in data", inData, 0, inData.length);
	    
    		try {
    			rv = fm_jni_api.FM_CPC_JNI_HashUpdate(4, inData, len, this.shaCtx);
			} catch (Exception e) {
    			caller = new Exception().getStackTrace()[0];
				FMLog.printString(3, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "sha256 update error\n" + e.toString());
				throw new FMException("sha256 update error");
			}
    		if (rv != 0) {
    			caller = new Exception().getStackTrace()[0];
    			FMLog.printString(2, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "sha256 update error, rv="+rv);
    			throw new FMException("sha256 update error, rv = "+rv +"\n");
    		}
		} else {
		    this.sha256Digest.update(in, inOff, len);
		}
	}

	@Override
	public void update(byte in) {
		int rv = 0;
		if (FMDevice.HASH == 1) {
			// The byte is wrapped in a one-element array so the same HashUpdate call, with length
			// 1, can take it.
			byte[] inData = new byte[1];
			inData[0] = in;
			
    		caller = new Exception().getStackTrace()[0];
    		FMLog.printHex(0, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "sha256 ctx", this.shaCtx, 0, this.shaCtx.length);
    		FMLog.printHex(0, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "in data", inData, 0, inData.length);
    		
    		try {
    			rv = fm_jni_api.FM_CPC_JNI_HashUpdate(4, inData, 1, this.shaCtx);
			} catch (Exception e) {
    			caller = new Exception().getStackTrace()[0];
				FMLog.printString(3, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "sha256 update error\n" + e.toString());
				throw new FMException("sha256 update error, rv = "+rv +"\n");
			}
    		if (rv != 0) {
    			caller = new Exception().getStackTrace()[0];
    			FMLog.printString(2, this.getClass().getName(), caller.getMethodName(), caller.getLineNumber(), "sha256 update error, rv="+rv);
    			throw new FMException("sha256 update error, rv = "+rv +"\n");
    		}
		} else {
		    this.sha256Digest.update(in);
		}
	}
	
	@Override
	public String getAlgorithmName() {
		return "SHA-256";
	}
	
	@Override
	public int getDigestSize() {
		return DIGEST_LENGTH;
	}

}

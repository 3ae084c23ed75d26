/*
 * Implements the Bouncy Castle Digest interface for SHA-512 with two back ends chosen by
 * FMDevice.HASH. When it is 1, a 256-byte context buffer is initialised, updated and finalised
 * through fm_jni_api native calls with algorithm code 6; otherwise every call is forwarded to a
 * Bouncy Castle SHA512Digest. The flag is read again on every call, so each method only works
 * while it still matches the value seen at construction, because only that branch's state exists.
 * Device failures, whether thrown exceptions or nonzero return codes, are logged and rethrown as
 * FMException. After doFinal, the object is ready for a new message on either path.
 */
package fisher.man.crypto.digests;

import com.caltato.crypto.dev.FMDevice;
import com.caltato.crypto.dev.FMException;
import com.fmjnicard.fm_jni_api;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import fisher.man.util.FMLog;

public class FMSHA512 implements Digest {

	/**
	 * Size in bytes of a SHA-512 result; doFinal always reports it and copies exactly this many
	 * bytes.
	 */
	private static final int DIGEST_LENGTH = 64;
	/**
	 * Native context used only on the device path; the native calls read and update it in place,
	 * and reset replaces it with a freshly initialised buffer.
	 */
	private byte[] shaCtx = null;
	/**
	 * Scratch holder for the current stack frame, refreshed before each log call so FMLog receives
	 * the calling method name and line number.
	 */
	private StackTraceElement emt=null;
	/**
	 * Software back end, created only when FMDevice.HASH is not 1; it stays null on the device
	 * path.
	 */
	SHA512Digest sha512Digest = null;
	
	public FMSHA512()
	{
		if(FMDevice.HASH == 1)
		{
			int rv = 0;
			this.shaCtx = new byte[256];
			// Element 0 of a new exception's stack trace is the frame of this constructor, which
			// gives the method name and line for the log entry.
			emt=new Exception().getStackTrace()[0];
			FMLog.printString(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "hand alg");
				
			try {
				// The native call fills shaCtx with its starting state; a thrown exception and a
				// nonzero rv are handled separately below, but both end in FMException.
				rv = fm_jni_api.FM_CPC_JNI_HashInit(6, shaCtx);
			}catch(Exception e) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(3,getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "SHA512 Init Error\n"+e.toString());
				throw new FMException("SHA512 Init Error");
			}
			
			if(rv != 0) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(2,getClass().getName(), emt.getMethodName(),emt.getLineNumber(), "SHA512 Init Error,rv="+rv);
				throw new FMException("SHA512 Init Error, rv = " + rv + "\n");				
			}
			
			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sha512 CTX", shaCtx, 0, shaCtx.length);

		}
		else	
		{
			emt=new Exception().getStackTrace()[0];
			FMLog.printString(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "soft alg");

			sha512Digest = new SHA512Digest();
			sha512Digest.reset();
		}

	}
	
	/**
	 * Forks a running hash: on the device path all 256 bytes of the native context are duplicated
	 * into a new array, so both objects continue independently; on the software path
	 * SHA512Digest's own copy constructor copies its state. The source must have been built under
	 * the same FMDevice.HASH value, since only that branch's field is read.
	 */
	public FMSHA512(FMSHA512 t)
	{
		if (FMDevice.HASH == 1)
		{
			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "clone:sha ctx",t.shaCtx, 0, t.shaCtx.length);
			this.shaCtx = new byte[256];
			System.arraycopy(t.shaCtx, 0, this.shaCtx, 0, 256);
		}
		else
		{
			sha512Digest = new SHA512Digest(t.sha512Digest);
		}

	}
	
	/**
	 * Discards everything hashed so far by allocating a new context and running the same native
	 * init as the constructor, or by resetting the software digest.
	 */
	@Override
	public void reset() 
	{
		if(FMDevice.HASH == 1)
		{
			int rv = 0;
			this.shaCtx = new byte[256];
			try {
				rv = fm_jni_api.FM_CPC_JNI_HashInit(6, shaCtx);
			}catch(Exception e) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(3,getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "SHA512 Init Error\n"+e.toString());
				throw new FMException("SHA512 Init Error");
			}
			
			if(rv != 0) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(2,getClass().getName(), emt.getMethodName(),emt.getLineNumber(), "SHA512 Init Error,rv="+rv);
				throw new FMException("SHA512 Init Error, rv = " + rv + "\n");
			 }

			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sha512 CTX", shaCtx, 0, shaCtx.length);

		}	
		else	
		{
			sha512Digest.reset();
		}
	}

	/**
	 * Writes 64 bytes at out[outOff] through out[outOff + 63] and returns 64, so out needs at
	 * least outOff + 64 bytes. For example, outOff 16 needs out.length of at least 80; otherwise
	 * System.arraycopy throws IndexOutOfBoundsException after the native context has been
	 * finalised.
	 */
	@Override
	public int doFinal(byte[] out, int outOff) 
	{
		int rv = 0;
		// On the device path the digest is written from the start of hash, then copied to out at
		// outOff; the software path writes at outOff itself.
		if(FMDevice.HASH == 1)
		{
			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sha512 ctx", shaCtx, 0, shaCtx.length);
			// One-element array that serves as an output parameter for the length the native call
			// reports; it only sizes the log dump, while the copy below always takes 64 bytes.
			int[]outlen = new int[1];
			byte[] hash = new byte[DIGEST_LENGTH];
			
			try {
				rv = fm_jni_api.FM_CPC_JNI_HashFinal(6, hash, outlen, shaCtx);
			}catch (Exception e) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(3,getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sha512 final error\n"+e.toString());
				throw new FMException("sha512 final error");
			}
			
			if(rv != 0) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(2,getClass().getName(),emt.getMethodName(), emt.getLineNumber(), "sha512 final error, rv=" + rv);
				throw new FMException("sha512 final error, rv = "+ rv +"\n");
			}
			
			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "out data", hash, 0, outlen[0]);	
			System.arraycopy(hash, 0, out, outOff, DIGEST_LENGTH);
			// Reinitialises the native context so the next update starts a new message; if this
			// init fails, out already holds the digest but FMException is still thrown.
			this.reset();	
			
		}
		else	
		{
			sha512Digest.doFinal(out, outOff);
		}
		
		return DIGEST_LENGTH;
	}

	@Override
	public String getAlgorithmName() 
	{		
		return "SHA-512";
	}

	@Override
	public int getDigestSize() 
	{		
		return DIGEST_LENGTH;
	}

	/**
	 * Hashes len bytes of in starting at inOff. On the device path the slice is first copied into
	 * a new array of exactly len bytes, so the native call receives the data from index 0. A
	 * negative len or a range past the end of in throws before anything reaches the device, and a
	 * len of 0 still makes the native call with an empty array.
	 */
	@Override
	public void update(byte[] in, int inOff, int len) 
	{
		int rv = 0;
		
		if(FMDevice.HASH == 1)
		{
			byte inData[] = new byte[len];
			System.arraycopy(in, inOff, inData, 0, len);

			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sha512 ctx", shaCtx, 0, shaCtx.length);
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "in data", inData, 0, inData.length);
			
			try {
				rv = fm_jni_api.FM_CPC_JNI_HashUpdate(6, inData, len, shaCtx);
			}catch (Exception e) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(3,getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sha512 update error\n"+e.toString());
				throw new FMException("sha512 update error");
			}
			
			if(rv != 0) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(2,getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sha512 update error, rv=" + rv);
				throw new FMException("sha512 update error, rv = "+ rv +"\n");
			}
		}
		else	
		{
			sha512Digest.update(in, inOff, len);
		}

	}

	/**
	 * Wraps the byte in a one-element array and sends it through the same native update with
	 * length 1, so feeding a message byte by byte costs one native call per byte.
	 */
	@Override
	public void update(byte in) 
	{
		int rv = 0;
		
		if(FMDevice.HASH == 1)
		{
			byte inData[] = new byte[1];
			inData[0] = in;
			
			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sha512 ctx", shaCtx, 0, shaCtx.length);
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "in data", inData, 0, inData.length);
			
			try {
				rv = fm_jni_api.FM_CPC_JNI_HashUpdate(6, inData, 1, shaCtx);
			}catch (Exception e) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(3,getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sha512 update error\n"+e.toString());
				throw new FMException("sha512 update error");
			}
			
			if(rv != 0) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(2,getClass().getName(), emt.getMethodName(),emt.getLineNumber(), "sha512 update error, rv=" + rv);
				throw new FMException("sha512 update error, rv = "+ rv + "\n");
			}
		}
		else	
		{
			sha512Digest.update(in);
		}

	}

}

/*
 * Implements the Bouncy Castle Digest interface for SM3, using the fm_jni_api SM3 calls on a
 * 512-byte native context when FMDevice.HASH is 1 and a SoftSM3Digest otherwise. SetKeyAndID
 * stores a public key and ID that take effect only at the next reset, which passes them to the
 * native init or, in software, feeds the key's coordinates and the ID to SoftSM3Digest.addId. The
 * constructor runs with both unset, so a caller that needs them must call SetKeyAndID and then
 * reset before the first update. Device errors are logged and rethrown as FMException, and device
 * doFinal reinitialises the context with the stored key and ID.
 */
package fisher.man.crypto.digests;

import com.caltato.crypto.dev.FMDevice;
import com.caltato.crypto.dev.FMException;
import com.fmjnicard.fm_jni_api;

import org.bouncycastle.crypto.Digest;
import fisher.man.util.FMLog;

public class FMSM3 implements Digest {

	/**
	 * Length passed to the native init together with pID; it is 0 until SetKeyAndID sets it.
	 */
	int uiIDLen = 0;
	/**
	 * SM3 result size in bytes, used for the output buffer, the copy into out and every return
	 * value.
	 */
	int DIGEST_LENGTH = 32;
	/**
	 * Optional ID and, below, public key kept for reset; both are null until SetKeyAndID is
	 * called.
	 */
	private byte[] pID = null;
	private byte[] pPublicKey = null;
	/**
	 * Software back end, present only when FMDevice.HASH is not 1.
	 */
	SoftSM3Digest sm3dg = null;
	/**
	 * Native SM3 context on the device path, read and updated in place by every native call and
	 * replaced by each reset.
	 */
	byte[] sm3Ctx;
	private StackTraceElement emt=null;
	
	public FMSM3()
	{		
		int rv = 0;
		
		if(FMDevice.HASH == 1)
		{
			emt=new Exception().getStackTrace()[0];
			FMLog.printString(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "hand alg");

			this.sm3Ctx = new byte[512];
			
			try {
				// Key, ID and length are still null, null and 0 here, because no setter can run
				// before the constructor finishes.
				rv = fm_jni_api.FM_CPC_JNI_SM3Init(this.pPublicKey, this.pID, this.uiIDLen, this.sm3Ctx);
			}catch (Exception e) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(3,getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "SM3 Init Error\n"+e.toString());
				throw new FMException("SM3 Init Error");
			}
			
			if(rv != 0) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(2,getClass().getName(), emt.getMethodName(),emt.getLineNumber(), "SM3 Init Error,rv="+rv);
				throw new FMException("SM3 Init Error, rv = "+rv+"\n");
			}
			
			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "SM3 CTX", sm3Ctx, 0, sm3Ctx.length);
		}
		else	
		{
			emt=new Exception().getStackTrace()[0];
			FMLog.printString(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "soft alg");

			sm3dg = new SoftSM3Digest();
			sm3dg.reset();
		}
	}
	
	/**
	 * Forks a running hash by duplicating all 512 bytes of the native context or by copying the
	 * SoftSM3Digest, so the copy and the source continue independently. The stored key, ID and
	 * length are not carried over, so a later reset of the copy uses null and 0 unless SetKeyAndID
	 * is called on it.
	 */
	public FMSM3(FMSM3 t)
	{
		if (FMDevice.HASH == 1)
		{
			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "clone:sm3 ctx",t.sm3Ctx, 0, t.sm3Ctx.length);
			this.sm3Ctx = new byte[512];
			System.arraycopy(t.sm3Ctx, 0, this.sm3Ctx, 0, 512);
		}
		else
		{
			sm3dg = new SoftSM3Digest(t.sm3dg);
		}
	}
	
	/**
	 * Only stores the references and logs them; the current context keeps hashing as before. The
	 * values are used at the next reset, including the automatic one at the end of device doFinal.
	 * The arrays are kept, not copied, so later changes the caller makes to them show up in the
	 * next reset.
	 */
	public void SetKeyAndID(byte[] publickey, byte[] pid, int idLen)
	{
		this.pPublicKey = publickey;
		this.pID = pid;
		this.uiIDLen = idLen;
		
		emt=new Exception().getStackTrace()[0];
		if (publickey != null )
		{
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "publickey", publickey, 0, publickey.length);
		}
		
		if (pid != null )
		{
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "pid", pid, 0, pid.length);
		}
	}
	
	@Override
	public void reset() {
		
		int rv = 0;
		
		if(FMDevice.HASH == 1)
		{
			this.sm3Ctx = new byte[512];
			
			try {
				rv = fm_jni_api.FM_CPC_JNI_SM3Init(this.pPublicKey, this.pID, this.uiIDLen, sm3Ctx);
			}catch (Exception e) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(3,getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "SM3 Init Error\n"+e.toString());
				throw new FMException("SM3 Init Error");
			}
			
			if(rv != 0) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(2,getClass().getName(), emt.getMethodName(),emt.getLineNumber(), "SM3 Init Error,rv="+rv);
				throw new FMException("SM3 Init Error, rv = "+rv+"\n");
			}
			
			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "SM3 CTX", sm3Ctx, 0, sm3Ctx.length);
		}
		else	
		{
			// Key and ID are used only when both are non-null; if either is missing, the plain
			// reset runs instead.
			if(this.pID != null && this.pPublicKey != null)
			{
				// x and y coordinates of the public key start at offsets 4 and 36
				byte[] x = new byte[32];
				byte[] y = new byte[32];
				
				// The public key must hold at least 68 bytes, because y ends at 36 + 32 = 68; a
				// shorter array makes System.arraycopy throw IndexOutOfBoundsException.
				System.arraycopy(this.pPublicKey, 4, x, 0, 32);
				System.arraycopy(this.pPublicKey, 36, y, 0, 32);
				
				sm3dg.addId(x,y,this.pID);
			} 
			else sm3dg.reset();
		}
	}

	@Override
	public String getAlgorithmName() {
		
		return "SM3";
	}

	/**
	 * Writes 32 bytes at out[outOff] through out[outOff + 31] and returns 32, so out needs at
	 * least outOff + 32 bytes, for example 40 for outOff 8.
	 */
	@Override
	public int doFinal(byte[] out, int outOff) {
		
		int rv = 0;
		if(FMDevice.HASH == 1)
		{
			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sm3 ctx", sm3Ctx, 0, sm3Ctx.length);
			FMLog.printString(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "out data len:"+out.length+", outOff:"+outOff);
			
			int[]outlen = new int[1];
			byte[] hash = new byte[DIGEST_LENGTH];
			// The buffer capacity, 32, goes in through outlen; whatever value the call leaves
			// there sizes only the log dump, while the copy always takes 32 bytes.
			outlen[0] = this.DIGEST_LENGTH;
		 
			try {
				// The device writes from index 0, so the digest goes to hash first and is copied
				// to out at outOff below.
				rv = fm_jni_api.FM_CPC_JNI_SM3Final(hash, outlen, sm3Ctx);
			}catch (Exception e) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(3,getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "SM3 final Error\n"+e.toString());
				throw new FMException("SM3 final Error");
			}
			
			if(rv != 0) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(2,getClass().getName(), emt.getMethodName(),emt.getLineNumber(), "sm3 final error, rv=" + rv);
				throw new FMException("SM3 final Error, rv = "+ rv +"\n");
			}
			
			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "out data", hash, 0, outlen[0]);	
			System.arraycopy(hash, 0, out, outOff, DIGEST_LENGTH);
			// Restarts the context with the stored key and ID so the object is ready for a new
			// message; if that init fails, out already holds the digest.
			this.reset();
			
		}
		else	
		{
			sm3dg.doFinal(out, outOff);
		}
		return DIGEST_LENGTH;
	}

	/**
	 * On the device path the slice is copied into a fresh len-byte array so the native call sees
	 * it from index 0. Out-of-range offsets or a negative len throw before the device is called.
	 */
	@Override
	public void update(byte[] in, int inOff, int len) {

		int rv = 0;
		
		if(FMDevice.HASH == 1)
		{
			byte inData[] = new byte[len];
			System.arraycopy(in, inOff, inData, 0, len);

			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sm3 ctx", sm3Ctx, 0, sm3Ctx.length);
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "in data", inData, 0, inData.length);
			
			try {
				rv = fm_jni_api.FM_CPC_JNI_SM3Update(inData, len, sm3Ctx);
			}catch (Exception e) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(3,getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "SM3 update Error\n"+e.toString());
				throw new FMException("SM3 update Error");
			}
			
			if(rv != 0) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(2,getClass().getName(), emt.getMethodName(),emt.getLineNumber(), "sm3 update error, rv=" + rv);
				throw new FMException("SM3 update Error, rv = "+ rv +"\n");
			}
		}
		else	
		{
			sm3dg.update(in, inOff, len);
		}
		
	}

	/**
	 * Sends the single byte as a one-element array with length 1, which makes one native call per
	 * byte.
	 */
	@Override
	public void update(byte in) {
		
		int rv = 0;
		
		if(FMDevice.HASH == 1)
		{
			byte inData[] = new byte[1];
			inData[0] = in;
			
			emt=new Exception().getStackTrace()[0];
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sm3 ctx", sm3Ctx, 0, sm3Ctx.length);
			FMLog.printHex(0, getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "in data", inData, 0, inData.length);
			
			try {
				rv = fm_jni_api.FM_CPC_JNI_SM3Update(inData, 1, sm3Ctx);
			}catch (Exception e) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(3,getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "SM3 update Error\n"+e.toString());
				throw new FMException("SM3 update Error");
			}
			
			if(rv != 0) {
				emt=new Exception().getStackTrace()[0];
				FMLog.printString(2,getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "sm3 update error, rv=" + rv);
				throw new FMException("SM3 update Error, rv = "+ rv + "\n");
			}
		}
		else	
		{
			sm3dg.update(in);
		}
	}

	@Override
	public int getDigestSize() {
		
		return this.DIGEST_LENGTH;
	}
}

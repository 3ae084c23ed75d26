/*
 * Software-only SM3 ExtendedDigest that forwards every call to a SoftSM3Digest, whatever
 * FMDevice.HASH holds, and reports fixed sizes for the result and the input block.
 */
package fisher.man.crypto.digests;

import org.bouncycastle.crypto.ExtendedDigest;

public class SM3Digest implements ExtendedDigest
{
	private static final int DIGEST_LENGTH = 32;
	/**
	 * Input block size reported by getByteLength, which Bouncy Castle's HMAC uses for key padding.
	 */
	private static final int BYTE_LENGTH = 64;
	byte[] sm3Ctx;
	SoftSM3Digest sm3dg = null;
    
    public SM3Digest()
    {
    	sm3dg = new SoftSM3Digest();
	    sm3dg.reset();
    }
    
    public SM3Digest(SM3Digest t)
    {
    	sm3dg = new SoftSM3Digest(t.sm3dg);
    }
    
    public void update(byte in)
    {
    	sm3dg.update(in);
    }
    
    public void update(byte[] in, int inOff, int len)
    {
    	sm3dg.update(in, inOff, len);
    }
    
    public void reset()
    {        
    	sm3dg.reset();
    }
    
    public int doFinal(byte[] out, int outOff)
    {
    	sm3dg.doFinal(out, outOff);
    	// Resets after finishing so the same object can hash a new message; no key or ID is ever
    	// added here.
    	this.reset();
    
        return DIGEST_LENGTH;     
    }
    
	@Override
	public int getDigestSize() 
	{
		
		return DIGEST_LENGTH;
	}

	@Override
	public String getAlgorithmName() 
	{
		
		return "SM3";
	}

	@Override
	public int getByteLength() 
	{
		
		return BYTE_LENGTH;
	}
}

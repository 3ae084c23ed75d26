/*
 * Generates RSA key pairs on a cryptographic device through JNI calls and wraps the returned
 * component bytes in Java key objects. Each initialize overload records a key size and reads a key
 * slot number and mode from the SecureRandom's algorithm name. generateKeyPair then either exports
 * an existing pair from a slot or generates a new one, and the device fills fixed-layout public
 * and private buffers. Each RSA component is copied from those buffers at offsets computed from
 * FMDevice.maxBits. If no initialize ran first, generateKeyPair runs the no-argument one itself.
 */
package com.caltato.crypto.keygen;

import com.caltato.crypto.dev.FMDevice;
import com.caltato.crypto.dev.FMException;
import com.fmjnicard.fm_jni_api;

import fisher.man.util.FMLog;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public final class RSAKeyPairGenerator 
    extends
        KeyPairGeneratorSpi
{
	private int keysize;

	/**
	 * Device key slot parsed from the SecureRandom algorithm name, where 0 means none;
	 * generateKeyPair also branches on it when copying components.
	 */
	private int keynum = 0;
	
	private static final BigInteger
        F4 = BigInteger.valueOf (0x10001L);

    private BigInteger publicExponent = F4;
	
    // 0 = plain SecureRandom, 1 = "RandomRSA<n>", 2 = "RandomRSAPubKey<n>"
    private int flag = 0;
    
    /**
     * Set true only at the end of an initialize overload, after its size check and name parsing
     * have passed.
     */
    private boolean initialized = false;
    
    /**
     * Stack frame of the running method, refreshed before each log call to supply the method name
     * and line number.
     */
    private StackTraceElement caller = null;
    
    public RSAKeyPairGenerator ()
    {
    }
	
    /**
     * Falls back to a 2048-bit, exponent 65537 setup when no initialize call came first. The
     * device picks the public exponent, so it is read from the device's public key buffer.
     */
    public KeyPair generateKeyPair ()
    {
        int maxBits = FMDevice.maxBits;
		int rv = 0;
	
		// Element 0 of a new Exception's stack trace is this method at this line.
		caller=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"===================================>");

		if ( !this.initialized )
            this.initialize ();
	
		// Component buffers are sized from keysize, with primes and CRT values at half the modulus
		// length. For 2048 bits that gives 256 bytes for n, e and d and 128 bytes for the rest.
		byte[] bn = new byte[this.keysize/8];
		byte[] be = new byte[this.keysize/8];
		byte[] bd = new byte[this.keysize/8];
		byte[] bp = new byte[this.keysize/8/2];
		byte[] bq = new byte[this.keysize/8/2];
		byte[] bprimeExponentP = new byte[this.keysize/8/2];
		byte[] bprimeExponentQ = new byte[this.keysize/8/2];
		byte[] bcrtCoefficient = new byte[this.keysize/8/2];
	
		// With maxBits 2048 the public buffer is 516 bytes and the private buffer 1412 bytes: 4
		// leading bytes, which every copy below skips, then the component slots.
		byte[] pubkey=new byte[2*(maxBits/8)+4];
		byte[] prikey=new byte[11*(maxBits/8 /2)+4];

		int[] hkey= new int[1];
		
		// 0x01FFFFFF: no device key slot selected
		if ( this.keynum == 0 )
			hkey[0] = 0x01FFFFFF ;
		else
			hkey[0] = this.keynum;

		caller=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"keynum="+this.keynum);
		
		// Only the public-key mode with a real slot exports; every other case, including a name
		// like "RandomRSAPubKey0", generates a fresh pair.
		if ( this.flag == 2 && hkey[0] != 0x01FFFFFF )
		{
			try {
				rv=fm_jni_api.FM_CPC_JNI_ExportRSAKeypair(hkey[0], pubkey, prikey);
			} catch (Exception e1) {
				caller=new Exception().getStackTrace()[0];
				FMLog.printString(3,this.getClass().getName()
						,caller.getMethodName(),caller.getLineNumber(),"Export RSAKeypair ERROR\n"+e1.toString());
				// The JNI exception text goes only to the log; the thrown FMException does not
				// carry it as a cause.
				throw new FMException("Export RSAKeypair ERROR\n");
			}
			if ( rv != 0 )
			{
				caller=new Exception().getStackTrace()[0];
				FMLog.printString(2,this.getClass().getName()
						,caller.getMethodName(),caller.getLineNumber(),"Export RSAKeypair ERROR, RV=" + rv );
				throw new FMException("Export RSAKeypair ERROR");
			}
			for( int i=0; i< prikey.length; i++)
			{
				prikey[i] = 'M' ;
			}
		}
		else
		{
			
			caller=new Exception().getStackTrace()[0];
			FMLog.printString(0,this.getClass().getName()
					,caller.getMethodName(),caller.getLineNumber(),"hkey[0]:="+hkey[0]+",keysize:"+this.keysize);
			try {
				// The device generates at keysize, while both buffers are sized from maxBits.
				rv = fm_jni_api.FM_CPC_JNI_GenRSAKeypair(this.keysize, hkey, pubkey, prikey);
			} catch (Exception e1) {
				caller=new Exception().getStackTrace()[0];
				FMLog.printString(3,this.getClass().getName()
						,caller.getMethodName(),caller.getLineNumber(),"Gen RSAKeypair Error"+e1.toString());
				throw new FMException("GenRSAKeypair Error");
			}
			if ( rv != 0 )
			{
				caller=new Exception().getStackTrace()[0];
				FMLog.printString(2,this.getClass().getName()
						,caller.getMethodName(),caller.getLineNumber(),"GenRSAKeypair Error,rv="+rv);
				throw new FMException("GenRSAKeypair Error");
			}
		}
	
		// The branch tests keynum, not flag; both arms copy the same offsets, and the slot arm
		// differs only in tagging d.
		if ( keynum == 0)
		{
			// For maxBits 2048, pubkey holds n at 4 and e at 260, and prikey holds d at 516, p at
			// 772, q at 900, dP at 1028, dQ at 1156 and qInv at 1284. A keysize below maxBits
			// takes only the leading bytes of each slot; a keysize above maxBits makes these
			// copies throw ArrayIndexOutOfBoundsException.
			System.arraycopy(pubkey, 4, bn, 0, this.keysize/8) ;
			System.arraycopy(pubkey, maxBits/8 + 4, be, 0, this.keysize/8) ;
			System.arraycopy(prikey, 2*(maxBits/8) + 4, bd, 0, this.keysize/8) ;
			System.arraycopy(prikey, 3*(maxBits/8) + 4, bp, 0, this.keysize/8/2) ;
			System.arraycopy(prikey, 7*(maxBits/8/2) + 4, bq, 0, this.keysize/8/2) ;
			System.arraycopy(prikey, 8*(maxBits/8/2) + 4, bprimeExponentP, 0, this.keysize/8/2) ;
			System.arraycopy(prikey, 9*(maxBits/8/2) + 4, bprimeExponentQ, 0, this.keysize/8/2) ;
			System.arraycopy(prikey, 10*(maxBits/8/2) + 4, bcrtCoefficient, 0, this.keysize/8/2) ;			 
		}
		else
		{
			System.arraycopy(pubkey, 4, bn, 0, this.keysize/8) ;
			System.arraycopy(pubkey, maxBits/8 + 4, be, 0, this.keysize/8) ;

			// For keynum 5 this is "RSA-5-", written over the first bytes of d; all its characters
			// are ASCII, so length() matches the byte count in ASCII-compatible default charsets.
			String strKeyInfo="RSA-"+this.keynum+"-";
			
			System.arraycopy(prikey, 2*(maxBits/8) + 4, bd, 0, this.keysize/8) ;
			System.arraycopy(prikey, 3*(maxBits/8) + 4, bp, 0, this.keysize/8/2) ;
			System.arraycopy(prikey, 7*(maxBits/8/2) + 4, bq, 0, this.keysize/8/2) ;
			System.arraycopy(prikey, 8*(maxBits/8/2) + 4, bprimeExponentP, 0, this.keysize/8/2) ;
			System.arraycopy(prikey, 9*(maxBits/8/2) + 4, bprimeExponentQ, 0, this.keysize/8/2) ;
			System.arraycopy(prikey, 10*(maxBits/8/2) + 4, bcrtCoefficient, 0, this.keysize/8/2) ;
			// the private exponent is tagged with the device key slot
			System.arraycopy(strKeyInfo.getBytes(), 0, bd, 0, strKeyInfo.length()) ;
		}
          		
		// Signum 1 reads each buffer as an unsigned big-endian magnitude, so a leading byte of
		// 0x80 or more does not make the value negative.
		BigInteger p = new BigInteger(1, bp);
		BigInteger q = new BigInteger(1, bq);
		BigInteger n = new BigInteger(1, bn);
		BigInteger e = new BigInteger(1, be);
		BigInteger d = new BigInteger(1, bd);
		BigInteger primeExponentP = new BigInteger(1, bprimeExponentP);
		BigInteger primeExponentQ = new BigInteger(1, bprimeExponentQ);
		BigInteger crtCoefficient = new BigInteger(1, bcrtCoefficient);
		
        RSAPrivateCrtKeyCryptix priv = new RSAPrivateCrtKeyCryptix (n, e, d, p, q, primeExponentP, primeExponentQ, crtCoefficient);
        RSAPublicKeyCryptix pub = new RSAPublicKeyCryptix (n, e);
        KeyPair kp = new KeyPair(pub,priv);
		
		caller=new Exception().getStackTrace()[0];
		// Only the public buffer is hex-logged.
		FMLog.printHex(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"pubkey data" , pubkey, 0, pubkey.length);
			caller=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"<===================================");
	    return kp;
    }

    private void initialize ()
    {
        this.initialize (2048, new SecureRandom ());
    }

    public void initialize (int keysize, SecureRandom random)
    {
        String strAlg = "RandomRSA";
        String strAlgpub = "RandomRSAPubKey";
        
		String strKeyNum="";
		// keynum and flag are reset first, so a plain SecureRandom clears a slot chosen by an
		// earlier call.
		keynum = 0;
		flag = 0;
				
		caller=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"===================================>");	
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"keysize:"+keysize);	
        // Accepted range is 384 to 16384 inclusive. A rejected size leaves keynum and flag at 0,
        // since they were already reset, while keysize and initialized keep their earlier values.
        if ((keysize < 384) || (keysize > 16384))
        {
			FMLog.printString(2,this.getClass().getName()
					,caller.getMethodName(),caller.getLineNumber(),"keysize: invalid size ("+keysize+")");	
            throw new IllegalArgumentException ("keysize: invalid size ("
                + keysize + ")");
        }
		// The algorithm name is the only use made of random here; it carries the slot selection.
		String ranAlg=random.getAlgorithm();
		
		caller=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"SecureRandom:"+ranAlg);	
		// The longer prefix is tested first because "RandomRSAPubKey3" also starts with
		// "RandomRSA", and taken the other way its suffix "PubKey3" would fail parseInt. Matching
		// ignores case, so "randomrsa7" gives flag 1 and keynum 7.
		if ( ranAlg.toUpperCase().indexOf(strAlgpub.toUpperCase()) == 0)
		{
			strKeyNum = ranAlg.substring(strAlgpub.length());
			flag = 2;
			// A missing or non-numeric suffix, as in a bare "RandomRSA", throws
			// NumberFormatException before initialized is set.
			keynum= Integer.parseInt(strKeyNum);
		}
		else if (ranAlg.toUpperCase().indexOf(strAlg.toUpperCase()) == 0) 
		{
			strKeyNum = ranAlg.substring(strAlg.length());
			flag = 1;
			keynum= Integer.parseInt(strKeyNum);
		}
		caller=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"keynum:"+keynum);	
	
        this.keysize = keysize;
		// This overload always fixes the exponent at 65537.
		this.publicExponent = F4;
		this.initialized = true;

		caller=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"<===================================");

    }

    public void initialize (AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        // Any other spec type, and null, fails the instanceof test and is rejected.
        if (params instanceof RSAKeyGenParameterSpec == false)
            throw new InvalidAlgorithmParameterException ();
    
        String strAlg = "RandomRSA";
        String strAlgpub = "RandomRSAPubKey";
        
        String strKeyNum="";
        // The reset and name parsing below repeat the key-size overload step for step.
        keynum = 0;
		flag = 0;
		int keysize = ((RSAKeyGenParameterSpec) params).getKeysize ();
		
		caller=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"===================================>");	
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"keysize:"+keysize);	
        if ((keysize < 384) || (keysize > 16384))
        {
			FMLog.printString(2,this.getClass().getName()
					,caller.getMethodName(),caller.getLineNumber(),"keysize: invalid size ("+keysize+")");	
            throw new IllegalArgumentException ("keysize: invalid size ("
                + keysize + ")");
        }
		String ranAlg=random.getAlgorithm();
				
		caller=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"SecureRandom:"+ranAlg);	
		if ( ranAlg.toUpperCase().indexOf(strAlgpub.toUpperCase()) == 0)
		{
			strKeyNum = ranAlg.substring(strAlgpub.length());
			flag = 2;
			keynum= Integer.parseInt(strKeyNum);
		}
		else if (ranAlg.toUpperCase().indexOf(strAlg.toUpperCase()) == 0) 
		{
			strKeyNum = ranAlg.substring(strAlg.length());
			flag = 1;
			keynum= Integer.parseInt(strKeyNum);
		}
		caller=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"keynum:"+keynum);	
		
        RSAKeyGenParameterSpec rsakeyparas
            = (RSAKeyGenParameterSpec) params;
        this.keysize = rsakeyparas.getKeysize ();
        // Here the exponent comes from the spec rather than the F4 default.
        this.publicExponent = rsakeyparas.getPublicExponent ();
		this.initialized = true;

		caller=new Exception().getStackTrace()[0];
		FMLog.printString(0,this.getClass().getName()
				,caller.getMethodName(),caller.getLineNumber(),"<===================================");
    }
}

/*
 * Wraps three native ECC key-agreement calls in the same pattern: log entry at level 0, call
 * fm_jni_api, log and throw FMException on an exception or a nonzero status, then log exit.
 * Because every failure throws, each method can only return 0. The first method takes the
 * sponsor's ID and keys plus an int[] handle. The third takes the responder's ID and keys plus a
 * handle passed as a plain int, and the second takes both sides' data in a single call. The
 * constructor only checks that an SM1 cipher can be obtained from the FishermanJCE provider.
 */
package com.caltato.crypto.dev;

import com.fmjnicard.fm_jni_api;

import fisher.man.util.FMLog;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class fmKeyAgreement
{
	/**
	 * Stack frame captured just before each log call to supply the method name and line number.
	 * Every method overwrites it, so concurrent calls on one instance can log each other's
	 * positions.
	 */
	private StackTraceElement emt = null;
	
	/**
	 * Provider lookup failures are printed and the constructor returns normally, so an instance is
	 * still created without the provider.
	 */
	public fmKeyAgreement()
	{
		try
		{
			Cipher cp = Cipher.getInstance("SM1", "FishermanJCE");
			if (cp == null)
			{
				System.out.print("FishermanJCE is not Find\n");
			}
		} catch (NoSuchAlgorithmException e)
		{
			try
			{
				// Throws and immediately catches its own exception, only to print a stack trace
				// that points here.
				throw new Exception("FishermanJCE is not Find\n");
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				return ;
			}
		} catch (NoSuchProviderException e)
		{
			e.printStackTrace();
			return ;
		} catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
			return ;
		}
	}

	public int FM_CPC_GenerateAgreementDataWithECC(int alg, int hkey, int u32keybits, byte[] pu8SponsorID,
			int SponsorIDLen, byte[] pSponsorPubKey, byte[] pSponsorTmpPub, int[] phAgreementHandle)
	{
		int rv = 0;
		// new Exception().getStackTrace()[0] is the current frame, so the log shows this method
		// and this line.
		emt = new Exception().getStackTrace()[0];
		FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "===================================>");
		try
		{
			rv = fm_jni_api.FM_CPC_GenerateAgreementDataWithECC(alg, hkey, u32keybits, pu8SponsorID, SponsorIDLen,
					pSponsorPubKey, pSponsorTmpPub,phAgreementHandle);
		}
		catch (Exception e)
		{
			emt = new Exception().getStackTrace()[0];
			// The native exception text goes only to the log; the thrown FMException carries a
			// fixed message.
			FMLog.printString(2, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "FM_CPC_GenerateAgreementDataWithECC Error\n"+e.toString());
			throw new FMException("FM_CPC_GenerateAgreementDataWithECC Error\n");
		}
		if (rv != 0)
		{
			emt = new Exception().getStackTrace()[0];
			// The status code is logged here and is not included in the exception.
			FMLog.printString(2, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "rv:" + rv);
			throw new FMException("FM_CPC_GenerateAgreementDataWithECC Error\n");
		}
		emt = new Exception().getStackTrace()[0];
		FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "<===================================");
		return rv;
	}

	public int FM_CPC_GenerateAgreementDataAndKeyWithECC(int alg, int hkey, int u32keybits, byte[] pu8ResponsorID,
			int ResponsorIDLen, byte[] pu8SponsorID, int SponsorIDLen, byte[] pSponsorPubkey, byte[] pSponsorTmpPubKey,
			byte[] pResponsorPubKey, byte[] pResponsorTmpPub, byte[] phKeyHandle)
	{
		int rv = 0;
		emt = new Exception().getStackTrace()[0];
		FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "===================================>");
		try
		{
			rv = fm_jni_api.FM_CPC_GenerateAgreementDataAndKeyWithECC(alg, hkey, u32keybits, pu8ResponsorID,
					ResponsorIDLen, pu8SponsorID, SponsorIDLen, pSponsorPubkey, pSponsorTmpPubKey, pResponsorPubKey,
					pResponsorTmpPub,phKeyHandle);
		}
		catch (Exception e)
		{
			emt = new Exception().getStackTrace()[0];
			FMLog.printString(2, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "FM_CPC_GenerateAgreementDataAndKeyWithECC Error\n"+e.toString());
			
			throw new FMException("FM_CPC_GenerateAgreementDataAndKeyWithECC Error\n");
		}
		if (rv != 0)
		{
			emt = new Exception().getStackTrace()[0];
			FMLog.printString(2, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "rv:" + rv);
			throw new FMException("FM_CPC_GenerateAgreementDataAndKeyWithECC Error\n");
		}
		emt = new Exception().getStackTrace()[0];
		FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "<===================================");
		return rv;
	}

	/**
	 * phAgreementHandle is taken by value here, unlike the one-element int[] of the first method.
	 */
	public int FM_CPC_GenerateKeyWithECC(int u32Alg, byte[] pu8ResponsorID, int u32ResponsorIDLen,
			byte[] pResponsorPubKey, byte[] pResponsorTmpPubKey, int phAgreementHandle, byte[] phKeyHandle)
	{
		int rv = 0;
		 
		emt = new Exception().getStackTrace()[0];
		FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "===================================>");
		try
		{
			rv = fm_jni_api.FM_CPC_GenerateKeyWithECC(u32Alg, pu8ResponsorID, u32ResponsorIDLen,
					pResponsorPubKey, pResponsorTmpPubKey, phAgreementHandle,phKeyHandle);
		}
		catch (Exception e)
		{
			emt = new Exception().getStackTrace()[0];
			FMLog.printString(2, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "FM_CPC_GenerateKeyWithECC Error\n"+e.toString());
			throw new FMException("FM_CPC_GenerateKeyWithECC Error\n");
		}
		
		if (rv != 0)
		{
			emt = new Exception().getStackTrace()[0];
			FMLog.printString(2, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "rv:" + rv);
			throw new FMException("FM_CPC_GenerateKeyWithECC Error\n");
		}
		emt = new Exception().getStackTrace()[0];
		FMLog.printString(0, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "<===================================");
		return rv;
	}
}

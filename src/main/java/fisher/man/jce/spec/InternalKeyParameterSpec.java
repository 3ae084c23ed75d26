/*
 * Holds a key number and a wanted length, and exports that key's bytes through the native
 * fm_jni_api call, cutting or zero-padding them to the wanted length.
 */
package fisher.man.jce.spec;

import com.caltato.crypto.dev.FMException;
import com.fmjnicard.fm_jni_api;

import fisher.man.util.FMLog;

import java.security.spec.AlgorithmParameterSpec;

public class InternalKeyParameterSpec implements AlgorithmParameterSpec {
	
	private int keynum;
	private int keylen;
	
	public InternalKeyParameterSpec(int keynum,int keylen){
		this.keynum = keynum;
		this.keylen = keylen;
	}
	
	public byte[] getKeyBytes(){
		int rv = 0;
		byte[] temp = new byte[32];
		int[] keyLen = new int[1];
		keyLen[0] = 32;
		
		byte[] keyBytes = new byte[this.keylen];
		try {
			
			rv = fm_jni_api.FM_CPC_JNI_ExportKey(keynum, temp, keyLen);
			// A nonzero rv is a failed export; the catch below logs it and throws.
			if (rv != 0)
				throw new FMException("Export Key Error, rv = "+rv+"\n");
			// Copies the smaller of the reported and wanted lengths: with keylen 16 and 32 bytes
			// reported only the first 16 are kept, and with keylen 48 the last 16 stay zero.
			System.arraycopy(temp, 0, keyBytes, 0, (keyLen[0] < keylen) ? keyLen[0] : keylen);
			return keyBytes;
		} catch (Exception e) {
			StackTraceElement emt = new Exception().getStackTrace()[0];
			FMLog.printString(FMLog.FATAL, this.getClass().getName(), emt.getMethodName(), emt.getLineNumber(), "Export Key Error\n"+e.toString() );
			throw new FMException("Export Key Error, rv = "+rv+"\n");
		}
	}

}

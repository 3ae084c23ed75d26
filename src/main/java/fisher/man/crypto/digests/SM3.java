/*
 * Exposes FMSM3 as a JCA MessageDigest through Bouncy Castle's JDKMessageDigest adapter.
 */
package fisher.man.crypto.digests;

import org.bouncycastle.jce.provider.JDKMessageDigest;

public class SM3 extends JDKMessageDigest {

	public SM3() {
		super(new FMSM3());
	}
}

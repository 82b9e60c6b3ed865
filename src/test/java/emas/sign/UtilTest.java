package emas.sign;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

	// the class of Test Signer comes from its policy OID (2), that of the expired one from its issuer (3)
	@Test
	public void certificateClassFilter() throws Exception {
		LinuxStore store = new LinuxStore();
		store.init("1234".toCharArray());
		store.getTableEntries(false, null, null);
		assertEquals("[testsigner]", Util.getTableEntries(store.keystore, false, null, "DSC", "2").getAliases().toString());
		// "1|3" accepts either class.
		assertEquals("[expiredsigner]", Util.getTableEntries(store.keystore, false, null, "ALL", "1|3").getAliases().toString());
		// Class 0 with no certificate type lists every certificate, here both.
		assertEquals(2, Util.getTableEntries(store.keystore, false, null, null, "0").getAliases().size());
	}
}

/*
 * Drives both applet classes as a page script would: open(...) runs on its own thread while the
 * test answers the PIN prompt and picks Test Signer, and the getters are read once open returns.
 * The document applet's signature is checked against the signed text and its certificate against
 * the serial. Its XML, address and status getters are checked as well. The PDF applet is run with
 * a details-only action.
 */
package emas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import ralremex.WebsignerAppletPdf;
import server.Service;

public class WebsignerAppletTest {

	// what a page's script does: open(...), then the getters
	@Test
	public void gettersGiveWhatTheDialogProduced() throws Exception {
		WebsignerApplet applet = new WebsignerApplet();
		applet.init();
		// open blocks until the dialog is done, so it runs on another thread and pick joins it.
		pick(new Thread(() -> applet.open("Hello applet", "sign", "", "", true, "", "ALL", "0")),
				emas.sign.Websigner.class);
		Properties signed = new Properties();
		signed.setProperty("Signature", applet.getGeneratedSignature());
		signed.setProperty("SerialNo", applet.getSerialNumber());
		SignDocTest.verify(signed, "Hello applet".getBytes());
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.decodeBase64(applet.getPublicKey())));
		assertEquals(applet.getSerialNumber(), cert.getSerialNumber().toString());
		assertTrue(applet.getXML().contains("<CommonName>Test Signer</CommonName>\n<SerialNumber>"
				+ applet.getSerialNumber() + "</SerialNumber>"));
		assertTrue(applet.getXML().contains("<Country>IN</Country>\n<Email>test.signer@example.com</Email>"));
		// The reported IP is the local host's address.
		assertEquals(InetAddress.getLocalHost().getHostAddress(), applet.getIPaddress());
		assertNotNull(applet.getMACaddress());
		// After a successful sign this applet reports "start".
		assertEquals("start", applet.getfinalStatus());
		// A missing file fails at once: open returns on the test thread, and no prompt has to be
		// answered.
		applet.open("", "fsign", "/no/such/file", "", true, "", "ALL", "0");
		assertEquals("failed", applet.getfinalStatus());

		WebsignerAppletPdf pdfApplet = new WebsignerAppletPdf();
		// Action 5 returns the certificate details with an empty signature.
		pick(new Thread(() -> pdfApplet.open("", "5", "", "sign", "100,100,250,160", "", true, "", "ALL", "0")),
				ralremex.sign.Websigner.class);
		assertEquals("success", pdfApplet.getfinalStatus());
		assertEquals("Test Signer", pdfApplet.getCommonName());
		assertEquals("test.signer@example.com", pdfApplet.getEmail());
		assertEquals("", pdfApplet.getGeneratedSignature());
	}

	// the page calls open; the user types the PIN and signs with Test Signer
	static void pick(Thread page, Class<? extends Window> dialog) throws Exception {
		page.start();
		Service.pin("1234");
		Service.pick(dialog, "Sign");
		// Joining waits for open to return, so the getters read the final values.
		page.join();
	}
}

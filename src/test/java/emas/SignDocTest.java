/*
 * Sends signDoc requests to the running service and plays the user through its PIN prompt and
 * certificate dialog. It then checks each reply: detached PKCS#7 signatures are checked against
 * the signed bytes, and certificate details are checked against the listed fields. Most tests
 * build a request by adding lines to DOC, go through Service's send, pin, pick and lines helpers
 * in that order, and read the reply from the returned task. One test adds two keys to the PKCS#11
 * token and removes them in a finally block, because the other tests count the rows of that token.
 */
package emas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emas.certviewer.CertViewer;
import emas.sign.Util;
import emas.sign.Websigner;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import server.Service;

public class SignDocTest {

	/**
	 * Every key empty or at its default. Tests add lines after it, and the datatosign checks show
	 * that the added line is the one used.
	 */
	static final String DOC = "method=signDoc\nsignaction=sign\ndatatosign=\nfilepath=\npanNumberParam=\n"
			+ "expirycheck=true\nissuername=\ncertclass=0\ncerttype=ALL\n";

	// sends the request, types the PIN, picks Test Signer and presses the button; the reply's lines
	static Properties sign(String request, String button) throws Exception {
		FutureTask<String> reply = Service.send(DOC + request);
		Service.pin("1234");
		Service.pick(Websigner.class, button);
		return Service.lines(reply.get());
	}

	// the detached PKCS#7 verifies over the data with the certificate it carries, which is the reply's
	static void verify(Properties reply, byte[] data) throws Exception {
		// Detached: the data is given apart from the signature, and the Signature value is Base64.
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data),
				Base64.decodeBase64(reply.getProperty("Signature")));
		// Only the first signer and the first carried certificate are checked; getMatches(null)
		// returns all certificates.
		SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(null).iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		// The digest must be SHA-256.
		assertEquals("2.16.840.1.101.3.4.2.1", signer.getDigestAlgOID());
		assertEquals(reply.getProperty("SerialNo"), cert.getSerialNumber().toString());
		// The subject's CN is read back through X509Name.
		assertEquals("Test Signer", new X509Name(cert.getSubject().toString()).getValues(X509Name.CN).get(0));
	}

	@Test
	public void signText() throws Exception {
		// Non-ASCII text. The expected bytes come from getBytes with the platform default charset.
		Properties reply = sign("datatosign=Grüße emSigner", "Sign");
		verify(reply, "Grüße emSigner".getBytes());
		assertEquals("Test Signer", reply.getProperty("CommonName"));
		assertEquals("Test Class 2 CA", reply.getProperty("IssuerCommonName"));
		assertEquals("test.signer@example.com", reply.getProperty("Email"));
		assertEquals("IN", reply.getProperty("Country"));
		assertEquals("2", reply.getProperty("CertificateClass"));
		// A date like 05-March-2030: two digits, a word, four digits.
		assertTrue(reply.getProperty("ExpiryDate").matches("\\d\\d-\\w+-\\d{4}"));
	}

	@Test
	public void signDataAndFile() throws Exception {
		// fdata signs the text given. fsign signs the file's bytes, including 0 and 0xff, and is
		// confirmed with its own button.
		verify(sign("signaction=fdata\ndatatosign=Hello data", "Sign"), "Hello data".getBytes());
		File file = File.createTempFile("tosign", ".bin");
		byte[] bytes = {0, 1, 2, (byte) 0xff, 'x'};
		Files.write(file.toPath(), bytes);
		verify(sign("signaction=fsign\nfilepath=" + file.getPath(), "FileSign"), bytes);
	}

	@Test
	public void registerGivesDetailsAndAuthenticateSigns() throws Exception {
		Properties register = sign("signaction=register", "Register");
		// Register signs nothing: the Signature line is the text "null", but the certificate
		// details still come back.
		assertEquals("null", register.getProperty("Signature"));
		assertEquals("Test Signer", register.getProperty("CommonName"));
		verify(sign("signaction=authenticate\ndatatosign=challenge", "Authenticate"), "challenge".getBytes());
	}

	// the list filters, Sign with no row, Cancel and closing the dialog
	@Test
	public void certificateList() throws Exception {
		// With the expiry check off, two rows are listed, the expired one included.
		FutureTask<String> reply = Service.send(DOC + "expirycheck=false");
		Service.pin("1234");
		JTable table = Service.table(Websigner.class);
		assertEquals(2, table.getRowCount());
		// Sign with no row selected gives a message and leaves the dialog open.
		Service.press(table, "Sign");
		Service.answer("Please select the certificate", "OK");
		// Cancel asks for confirmation, and Yes ends the request as canceled.
		Service.press(table, "Cancel");
		Service.answer("Do you want to exit from Web Signer?", "Yes");
		assertEquals("signing canceled", reply.get());

		// The issuer filter narrows the list to the expired certificate. With DOC's default expiry
		// check on, only Test Signer is left.
		assertEquals("Expired Signer", close(DOC + "expirycheck=false\nissuername=Old.Test"));
		assertEquals("Test Signer", close(DOC));
	}

	// the only row listed for the request, after which the dialog is closed
	static String close(String request) throws Exception {
		FutureTask<String> reply = Service.send(request);
		Service.pin("1234");
		JTable table = Service.table(Websigner.class);
		assertEquals(1, table.getRowCount());
		Window dialog = SwingUtilities.getWindowAncestor(table);
		// Closing the window through a WINDOW_CLOSING event on the event thread cancels the
		// request with no confirmation box.
		SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		assertEquals("signing canceled", reply.get());
		// The table still holds its row after the dialog has closed.
		return (String) table.getValueAt(0, 0);
	}

	@Test
	public void viewCertificate() throws Exception {
		FutureTask<String> reply = Service.send(DOC);
		Service.pin("1234");
		// The viewer opens over the signing dialog, so both tables are found while it shows.
		Service.pick(Websigner.class, "View Certificate");
		JTable table = Service.table(Websigner.class);
		JTable fields = Service.table(CertViewer.class);
		// Row 2 is the subject and row 3 the issuer.
		assertEquals("Subject", fields.getValueAt(2, 0));
		assertTrue(((String) fields.getValueAt(2, 1)).startsWith("CN=Test Signer"));
		assertEquals("CN=Test Class 2 CA,C=IN", fields.getValueAt(3, 1));
		// Hiding the viewer leaves the signing dialog, which is then canceled.
		SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(fields).setVisible(false));
		Service.gone(fields);
		Service.press(table, "Cancel");
		Service.answer("Do you want to exit from Web Signer?", "Yes");
		assertEquals("signing canceled", reply.get());
	}

	// a class that no policy gives comes from "Class N" in the issuer's common name, else it is 3
	@Test
	public void certificateClassWithoutAClassPolicy() throws Exception {
		// The token is opened through the SunPKCS11 provider, configured from a string.
		KeyStore token = KeyStore.getInstance("PKCS11", Security.getProvider("SunPKCS11")
				.configure("--name=Test\nlibrary=/usr/lib/WatchData/dalveTix_3.4.3/lib/libwdpkcs_dalveTix_343.so"));
		// Logging in to the token with the test PIN.
		token.load(null, "1234".toCharArray());
		try {
			// The policy OID here gives no class, so the class must come from "Class II" in the
			// issuer's CN. The second key has no CN in its issuer at all.
			add(token, "otherpolicy", "CN=Sample Class II CA", "2.16.356.100.2.5");
			add(token, "nocommonname", "O=Sample Trust", null);
			// The class filter "2" already lists the entry whose class comes from its issuer.
			assertTrue(Util.getTableEntries(token, false, null, null, "2").getAliases().contains("otherpolicy"));
			assertEquals("2", signedClass("Sample Class II"));
			assertEquals("3", signedClass("O=Sample Trust"));
		} finally {
			// The added entries are removed so that the other tests still see only their two rows.
			token.deleteEntry("otherpolicy");
			token.deleteEntry("nocommonname");
		}
	}

	// a key in the token with a certificate of that issuer, and of that policy if one is given
	static void add(KeyStore token, String alias, String issuer, String policy) throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Serial 1, valid from now for 86400000 ms, that is 24 hours. The certificate is signed by
		// its own key under a different issuer name.
		X509v3CertificateBuilder cert = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=" + alias), keys.getPublic());
		if (policy != null) {
			cert.addExtension(X509Extension.certificatePolicies, false,
					new DERSequence(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
		}
		// The key entry is stored with no password and a one-certificate chain.
		token.setKeyEntry(alias, keys.getPrivate(), null, new Certificate[] {new JcaX509CertificateConverter()
				.getCertificate(cert.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())))});
	}

	// signs with the only certificate of that issuer; the class that the reply gives
	static String signedClass(String issuer) throws Exception {
		FutureTask<String> reply = Service.send(DOC + "datatosign=x\nissuername=" + issuer);
		Service.pin("1234");
		JTable table = Service.table(Websigner.class);
		// The only row is selected by index, since pick looks for Test Signer.
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		Service.press(table, "Sign");
		return Service.lines(reply.get()).getProperty("CertificateClass");
	}
}

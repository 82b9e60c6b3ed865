/*
 * Signs PDFs through the service's signPdf method and checks the signed files. Documents come from
 * a local path, plain HTTP, HTTPS, Base64 and hex, and each page selection is tried. Test PDFs are
 * made with iText. A signed result counts as good when its first signature verifies. Its pages are
 * read back as those that carry annotations. One test skips the service and calls the generator
 * directly with the token's key. It sets the static coordinate first, because the generator reads
 * it.
 */
package ralremex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import emas.sign.KeystoreEntry;
import emas.sign.LinuxStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

import ralremex.sign.PDFSignatureGenerator;
import ralremex.sign.Websigner;
import server.Service;

public class SignPdfTest {

	/**
	 * Action 1 reads a local file. Later lines override datatosign, pageNo and signaction.
	 */
	static final String PDF = "method=signPdf\nsignaction=1\ndatatosign=\noutputpath=\nsigntype=sign\n"
			+ "coordinate=100,100,250,160\npageNo=\nexpirycheck=true\nissuername=\ncerttype=ALL\ncertclass=0\n";

	/**
	 * One paragraph per page, so pdf(3) has pages 1 to 3, as the page checks expect.
	 */
	static byte[] pdf(int pages) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		for (int page = 1; page <= pages; page++) {
			document.newPage();
			document.add(new Paragraph("Page " + page));
		}
		document.close();
		return out.toByteArray();
	}

	// sends the request, types the PIN, picks Test Signer and signs; the reply's lines
	static Properties sign(String request) throws Exception {
		FutureTask<String> reply = Service.send(PDF + request);
		Service.pin("1234");
		Service.pick(Websigner.class, "Sign");
		return Service.lines(reply.get());
	}

	// the pages that show the signature, once its signature verifies
	static String signedPages(byte[] signed) throws Exception {
		// Only the first signature is verified.
		PdfReader reader = new PdfReader(signed);
		AcroFields fields = reader.getAcroFields();
		assertTrue(fields.verifySignature(fields.getSignatureNames().get(0)).verify());
		String pages = "";
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			PdfArray annotations = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
			// A page counts when it has any annotation; the built pages have none. For example,
			// annotations on pages 1 and 3 give ",1,3", then "1,3".
			pages += annotations != null && annotations.size() > 0 ? "," + page : "";
		}
		// If no page has annotations, substring(1) on the empty string throws and fails the test.
		return pages.substring(1);
	}

	@Test
	public void signLocalPdfOnOddPages() throws Exception {
		// A .PDF extension in upper case. The signed copy is written beside it as doc_Signed.pdf.
		File doc = new File(Files.createTempDirectory("in.pdf").toFile(), "doc.PDF");
		Files.write(doc.toPath(), pdf(3));
		Properties reply = sign("datatosign=" + doc.getPath() + "\npageNo=odd");
		byte[] signed = Base64.decodeBase64(reply.getProperty("Signature"));
		// The reply's Signature is the whole signed PDF, byte for byte the saved file.
		assertArrayEquals(signed, Files.readAllBytes(new File(doc.getParent(), "doc_Signed.pdf").toPath()));
		assertEquals("1,3", signedPages(signed));
		assertEquals("Test Signer", reply.getProperty("CommonName"));
		assertEquals("Test Class 2 CA", reply.getProperty("IssuerCommonName"));
		assertEquals("IN", reply.getProperty("Country"));
		assertEquals("2", reply.getProperty("CertificateClass"));
		assertTrue(reply.getProperty("SubjectDN").contains("EMAILADDRESS=test.signer@example.com"));
		// An external pdfsig run must also report the signature as valid.
		Process pdfsig = new ProcessBuilder("pdfsig", doc.getParent() + "/doc_Signed.pdf").start();
		assertTrue(new String(pdfsig.getInputStream().readAllBytes()).contains("Signature Validation: Signature is Valid."));
	}

	@Test
	public void eachSourceOfTheDocument() throws Exception {
		byte[] doc = pdf(2);
		// Port 0 takes a free port, which is read back for the URL.
		HttpServer http = serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0), doc);
		// Action 2 fetches a URL; 3 takes Base64; 4 takes hex.
		assertEquals("2", signedPages(signature("signaction=2\npageNo=last\ndatatosign=http://localhost:"
				+ http.getAddress().getPort() + "/doc.pdf")));
		assertEquals("1", signedPages(signature("signaction=2\npageNo=first\ndatatosign=" + httpsUrl(doc))));
		assertEquals("1,2", signedPages(signature("signaction=3\ndatatosign=" + Base64.encodeBase64String(doc))));
		assertEquals("1,2", signedPages(signature("signaction=4\npageNo=all\ndatatosign=" + Hex.encodeHexString(doc))));
		// Action 5 gives details with an empty Signature.
		Properties details = sign("signaction=5");
		assertEquals("", details.getProperty("Signature"));
		assertEquals("Test Signer", details.getProperty("CommonName"));
	}

	static byte[] signature(String request) throws Exception {
		return Base64.decodeBase64(sign(request).getProperty("Signature"));
	}

	static HttpServer serve(HttpServer server, byte[] body) {
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "application/pdf");
			// The exact length is sent before the body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	// an https server on this machine, with a new key that this JVM is made to trust
	static String httpsUrl(byte[] body) throws Exception {
		File store = new File(Files.createTempDirectory("https").toFile(), "https.p12");
		char[] password = "changeit".toCharArray();
		// keytool makes a key for CN and SAN localhost, so the host name check passes; waitFor
		// lets the file exist before it is loaded.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "https",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", store.getPath(),
				"-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start().waitFor();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(store), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(keyStore, password);
		// The same store also holds the certificate as a trusted entry, so the trust manager
		// accepts the server.
		keyStore.setCertificateEntry("trusted", keyStore.getCertificate("https"));
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		trust.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// The default factory changes for every later HTTPS connection in this JVM.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		return "https://localhost:" + serve(server, body).getAddress().getPort() + "/doc.pdf";
	}

	@Test
	public void failedAndCanceledStatuses() throws Exception {
		// An unreadable path fails before any PIN prompt.
		FutureTask<String> reply = Service.send(PDF + "datatosign=/no/such/doc.pdf");
		Service.answer("Error in reading pdf file", "OK");
		assertEquals("signing failed", reply.get());

		// "zz" is not hex, and the failure shows only after Sign is pressed.
		reply = Service.send(PDF + "signaction=4\ndatatosign=zz");
		Service.pin("1234");
		Service.pick(Websigner.class, "Sign");
		Service.answer("Signature Failed", "OK");
		assertEquals("signing failed", reply.get());

		reply = Service.send(PDF + "signaction=5");
		Service.pin("1234");
		Service.press(Service.table(Websigner.class), "Cancel");
		Service.answer("Do you want to exit from Web Signer?", "Yes");
		assertEquals("signing canceled", reply.get());

		reply = Service.send(PDF + "signaction=5");
		// Cancel on the password prompt itself.
		Service.press(Service.find(javax.swing.JPasswordField.class, f -> true), "Cancel");
		Service.answer("Password prompt canceled.", "OK");
		assertEquals("signing canceled", reply.get());
	}

	// each page selection, signed with the token's key as the dialog does
	@Test
	public void pageSelections() throws Exception {
		// The token's entries are loaded first, so that the alias list has Test Signer's entry.
		LinuxStore store = new LinuxStore();
		store.init("1234".toCharArray());
		store.getTableEntries(true, null, null);
		KeystoreEntry entry = store.getKeyStoreEntry(store.getAliasesList().get(0));
		// Removing and adding registers the entry's provider under its name, replacing one of the
		// same name.
		Security.removeProvider(entry.getProvider().getName());
		Security.addProvider(entry.getProvider());
		// The generator reads this static coordinate.
		WebsignerResponse.setCoordinate("100,100,250,160");
		String tbs = Hex.encodeHexString(pdf(4));
		// An empty selection signs every page, as "all" does; "2,3" is an explicit list.
		String[][] cases = {{"", "1,2,3,4"}, {"first", "1"}, {"last", "4"}, {"all", "1,2,3,4"},
			{"even", "2,4"}, {"odd", "1,3"}, {"2,3", "2,3"}};
		for (String[] c : cases) {
			String signed = new PDFSignatureGenerator("testsigner", tbs, entry, "sign", c[0]).generator();
			// The selection names the case when a check fails.
			assertEquals(c[0], c[1], signedPages(Base64.decodeBase64(signed)));
		}
		// no coordinate: the generator's default rectangle; a one-page document has no even page to sign
		WebsignerResponse.setCoordinate(null);
		String first = new PDFSignatureGenerator("testsigner", tbs, entry, "sign", "first").generator();
		assertEquals("1", signedPages(Base64.decodeBase64(first)));
		// A failure comes back as a string starting with "Error", not as an exception.
		assertTrue(new PDFSignatureGenerator("testsigner", Hex.encodeHexString(pdf(1)), entry, "sign", "even")
				.generator().startsWith("Error"));
	}
}

/*
 * Turns a hex-encoded PDF into a signed PDF returned as Base64, using the key, chain and provider
 * taken from a KeystoreEntry at construction. generator reads the signature box from
 * WebsignerResponse's shared coordinate string, or uses a fixed box if that fails. It then passes
 * the decoded bytes, the box and the page selection to PdfSigner.sign and encodes what sign
 * writes. Any failure comes back as a string starting with "Error - " rather than as an exception,
 * so callers must check for that prefix.
 */
package ralremex.sign;

import com.itextpdf.text.Rectangle;

import ralremex.WebsignerResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.util.encoders.Hex;

public class PDFSignatureGenerator {
	private PrivateKey privateKey;
	private String alias;
	private String tbs;
	private X509Certificate certificate;
	private Certificate[] certificateChain;
	private Provider provider;
	private String cosign;
	private int x1;
	private int y1;
	private int x2;
	private int y2;
	WebsignerResponse response;
	String page;
	
	public PDFSignatureGenerator(String alias, String tbs, KeystoreEntry keystoreEntry,String cosign, String page) {
		this.alias=alias;
		this.privateKey = keystoreEntry.getPrivateKey();
		this.tbs = tbs;
		this.certificate = keystoreEntry.getCertificate();
		this.certificateChain = keystoreEntry.getCertificateChain();
		this.provider = keystoreEntry.getProvider();
		this.cosign=cosign;
		this.page=page;
	}

	/**
	 * Returns Base64 of the signed PDF, or "Error - " plus the exception message; a null cosign or
	 * bad hex in tbs also ends up in that error string.
	 */
	public String generator() {
		try {
			
			
			try{
				String[] value=new String[4];
				
				
				 System.out.println("Getting input values ::"+WebsignerResponse.getCoordinate());
				 // Expects "x1,y1,x2,y2" as lower-left and upper-right corners, so "10,20,300,80"
				 // gives a box 290 wide and 60 high; a null string, fewer than four parts or a
				 // non-number throws into the catch below.
				 value=WebsignerResponse.getCoordinate().split(",");
				
	           	 x1 = Integer.parseInt(value[0]);
	             y1 = Integer.parseInt(value[1]);

	             x2 = Integer.parseInt(value[2]);
	             y2= Integer.parseInt(value[3]);
			}
			catch(Exception ex){
				System.out.println("Entered default coordinate"+ex);
				
				 // The fallback box runs from (240,100) to (450,150), which is 210 by 50 points,
				 // and it replaces any corner already parsed before the failure.
				 x1 = 240;
	             y1 = 100;

	             x2 = 450;
	             y2 = 150;
			}
			

			ByteArrayInputStream bais = new ByteArrayInputStream(
					Hex.decode(this.tbs));
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String ownerPassword = null;
			boolean isVisible = true;
			int[] signatureOnPage=new int[1];
			String reason = "";
			String location = "";
			Rectangle signRectangle=null;
			
			 // Both modes build the same box; any other cosign value leaves signRectangle null
			 // when it reaches PdfSigner.
			 if (cosign.equalsIgnoreCase("sign")) {
				 signRectangle = new Rectangle(x1, y1, x2, y2);
			 }
			 else if (cosign.equalsIgnoreCase("cosign")){
				 signRectangle = new Rectangle(x1, y1, x2, y2);
			 }
			
			PdfSigner.sign(bais, baos, privateKey,certificateChain, ownerPassword,
					isVisible,signRectangle ,signatureOnPage , reason, location,this.page,this.response);

			byte[] signedBytes = baos.toByteArray();
			bais.close();
			baos.close();
			return Base64.encodeBase64String(signedBytes);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "Error - " + ex.getLocalizedMessage();
		}
	}

}

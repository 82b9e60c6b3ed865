/*
 * Loads the document to be signed in one of several ways chosen by a mode code, hex-encodes it
 * where needed, and starts a new signer with it. The constructor only stores the request and
 * response; run, invoked through AccessController.doPrivileged, reads the mode from the request's
 * pdfOutputFile field, produces the content text, builds a fresh WebsignerRequest carrying the
 * original settings, and creates a Websigner with it and the unchanged response. A single static
 * Websigner is shared by all instances and disposed before each new one is made. On a load failure
 * run shows an error dialog and returns early without building a new signer.
 */
package ralremex;

import ralremex.sign.Websigner;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

import org.bouncycastle.util.encoders.Hex;

import org.apache.commons.codec.binary.Base64;

public class WebsignerPrivilegedAction implements PrivilegedAction {

    /**
     * Static so that a later run can dispose the signer left by an earlier run, whichever instance
     * created it; it holds only the most recent one.
     */
    private static Websigner websigner;

    WebsignerRequest websignerRequest;
    WebsignerResponse websignerResponse;

    //constructor
    public WebsignerPrivilegedAction(WebsignerRequest websignerRequest,
            WebsignerResponse websignerResponse) {
        this.websignerRequest = websignerRequest;
        this.websignerResponse = websignerResponse;
    }

    @Override
    public Object run() {
        // Disposal happens first, so when this run later fails and returns early, the value handed
        // back is this already disposed instance, or null on the very first run.
        if (websigner != null) {
            System.out.println("websigner is not null.. disposing");
            websigner.dispose();

        }
        System.out.println("Creating new instance");
        String toBeSignedFile = null;
        String tbs = websignerRequest.getTbs();
        String pdfOutFile = websignerRequest.getPdfOutputFile();
        String signtype = websignerRequest.getSignType();
        String pageNo = websignerRequest.getPageNo();
        boolean tempExpCheck = websignerRequest.isEnableExpiryCheck();
        String issuerCheck = websignerRequest.getRegexFilterIssuerName();
        String toBeDisplayed = websignerRequest.getToBeDisplayed();
        String cert_type = websignerRequest.getCertificateType();
        String certClass = websignerRequest.getCertificateClass();
        System.out.println("tbD"+toBeDisplayed);
        // The mode codes are compared with equals, so pdfOutFile must be non-null; an unknown code
        // falls through every branch and leaves toBeSignedFile null.
        if (pdfOutFile.equals("1")) {
            //code to read pdf from filepath  and assign
            System.out.println("inside 1");
            FileInputStream fis = null;
            // The file is read only if tbs looks like a path, i.e. has a separator or a lowercase
            // .pdf ending; otherwise toBeSignedFile stays null and only the output name is
            // derived.
            if (tbs.contains(":/") || tbs.contains(":\\")
                    || tbs.contains("/") || tbs.contains("\\") || tbs.endsWith(".pdf")) {
                try {

                    fis = new FileInputStream(tbs);
                    byte[] pdfbytes = new byte[fis.available()];
                    fis.read(pdfbytes);
                    fis.close();
                    System.out.println("pdfbytes.length-->" + pdfbytes.length);
                    // Hex encoding doubles the length: 1,000 PDF bytes become a 2,000-character
                    // string.
                    toBeSignedFile = new String(Hex.encode(pdfbytes));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(null, "Error in reading pdf file", "eMSigner", JOptionPane.ERROR_MESSAGE);
                    return websigner;
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            //set to pdf signed file: the file's name with _Signed.pdf in place of its .pdf extension
            pdfOutFile = tbs.replaceFirst("(?i)\\.pdf$", "") + "_Signed.pdf";

        } else if (pdfOutFile.equals("2")) {
            // Only a prefix check is made; the http branch reads the body with a plain
            // URLConnection, while https goes through HttpsConnection.
            if (tbs.startsWith("http:/")) {
                //code to read pdf from http url and assign
                System.out.println("Reading pdf from http url");
                ObjectInputStream inputFromApplet = null;
                URLConnection uc = null;
                byte[] data = null;
                try {
                    URL u = new URL(tbs);
                    uc = u.openConnection();
                    String contentType = uc.getContentType();
                    int contentLength = uc.getContentLength();
                    // Text responses and responses without a Content-Length are rejected because
                    // the buffer below is sized from that length.
                    if (contentType.startsWith("text/")
                            || contentLength == -1) {
                        throw new IOException("This is not a binary file.");
                    }
                    InputStream raw = uc.getInputStream();
                    InputStream in = new BufferedInputStream(raw);
                    data = new byte[contentLength];
                    int bytesRead = 0;
                    int offset = 0;
                    // Loops because one read may return fewer bytes than asked: with a length of
                    // 1000, reads of 600 and 400 reach offset 1000, while an end of stream after
                    // 800 leaves offset 800 and triggers the exception below.
                    while (offset < contentLength) {
                        bytesRead = in.read(data, offset, data.length - offset);
                        if (bytesRead == -1) {
                            break;
                        }
                        offset += bytesRead;
                    }
                    in.close();

                    if (offset != contentLength) {
                        throw new IOException("Only read " + offset
                                + " bytes; Expected " + contentLength
                                + " bytes");
                    }
                    toBeSignedFile = new String(Hex.encode(data));
                } catch (Exception e) {
                    e.printStackTrace();
                    toBeSignedFile = "errorreadingfile";
                    JOptionPane.showMessageDialog(null, "Error in reading http pdf file", "eMSigner", JOptionPane.ERROR_MESSAGE);
                    return websigner;
                } finally {
                    try {
                        inputFromApplet.close();
                        inputFromApplet = null;
                        data = null;
                        uc = null;

                    } catch (Exception ex) {
                    }
                }
            } else if (tbs.startsWith("https:/")) {
                System.out.println("Reading pdf from https url");
                HttpsConnection connection = new HttpsConnection();
                byte[] httpsData;
                try {
                    httpsData = connection.excutePostHttpsXml(tbs);
                    String resp = new String(httpsData);
                    // A body whose text is exactly "error" is treated as a failed fetch and is
                    // never hex-encoded or signed.
                    if (resp.equals("error")) {
                        JOptionPane.showMessageDialog(null, "Error in reading https pdf file", "eMSigner", JOptionPane.ERROR_MESSAGE);
                        return websigner;
                    }
                    toBeSignedFile = new String(Hex.encode(httpsData));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(null, "Error in reading https pdf file", "eMSigner", JOptionPane.ERROR_MESSAGE);
                    return websigner;
                }

            } else {
                JOptionPane.showMessageDialog(null, "PDF url is not valid", "eMSigner", JOptionPane.ERROR_MESSAGE);
                return websigner;
            }

        } else if (pdfOutFile.equals("3")) {
            //code to decode base64 content and hex encode it
            System.out.println("Inside action 3");
            System.out.println("encoded pdf length : " + tbs.length());
            try {
                // Base64 text is decoded back to bytes and then hex-encoded, so 8 Base64
                // characters give 6 bytes and a 12-character hex string.
                byte[] decodedContents = Base64.decodeBase64(tbs);
                System.out.println("decoded pdf length : " + decodedContents.length);
                toBeSignedFile = new String(Hex.encode(decodedContents));

                System.out.println("hex encoded pdfbytes.length-->" + decodedContents.length);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "Error in reading pdf file", "eMSigner", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
                return websigner;
            }
        } else if (pdfOutFile.equals("4")) {
            //code to assign toBeSignedFile as it is
            System.out.println("Inside action 4");
            System.out.println("encoded pdf length : " + tbs.length());
            // No decoding or hex encoding is applied in this mode; tbs reaches the signer exactly
            // as the caller passed it.
            toBeSignedFile = tbs;
        } else if (pdfOutFile.equals("5")) {
            //code to assign an empty toBeSignedFile
            System.out.println("Inside action 5");
            toBeSignedFile = "";
        }
        // The rebuilt request replaces the stored one: tbs now holds the loaded content text,
        // pdfOutputFile holds the derived signed-file path in mode 1 but still the mode code in
        // other modes, and the settings read at the start are copied across.
        websignerRequest = new WebsignerRequest(toBeSignedFile, pdfOutFile,
                toBeDisplayed,signtype);
        websignerRequest.setEnableExpiryCheck(tempExpCheck);
        websignerRequest.setRegexFilterIssuerName(issuerCheck);
        websignerRequest.setCertificateType(cert_type);
        websignerRequest.setCertificateClass(certClass);
        websignerRequest.setPageNo(pageNo);

        // The response is the same object the applet's getters read, so anything the signer stores
        // in it becomes visible there.
        websigner = new Websigner(websignerRequest, websignerResponse);
        return websigner;
    }
}

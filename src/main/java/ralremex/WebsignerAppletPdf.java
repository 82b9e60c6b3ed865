/*
 * Exposes a PDF signing entry point and a set of result getters to the page hosting the applet.
 * open packs its arguments into a WebsignerRequest, creates a fresh WebsignerResponse tied to this
 * applet, and runs WebsignerPrivilegedAction through AccessController.doPrivileged, which loads
 * the document and hands both objects to the signer. The getters then read whatever the signer has
 * stored in that response, so open must be called before any of them. A few helpers read files
 * into text or Base64 and compare the current date with a fixed cut-off.
 */
package ralremex;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;

import org.apache.commons.codec.binary.Base64;

public class WebsignerAppletPdf extends JApplet {

    /**
     * Both fields are replaced on each open call; websignerResponse stays null until then, so
     * calling any getter first throws NullPointerException.
     */
    WebsignerRequest websignerRequest;
    WebsignerResponse websignerResponse;

    @Override
    public void init() {
        super.init();
        System.out.println("Init of Applet");
    }

    // Applet code
    public void open(String tbs, String action, String outputFile,
            String signType, String coordinate, String pageNo,
                     boolean paramEnableExpiryCheck,
                     String paramRegexFilterIssuerName,
                     String certificateType, String certClass) {

        // A new response per call drops any result from an earlier signing, but the coordinate set
        // next is static and so shared by every response.
        websignerResponse = new WebsignerResponse(this);
        WebsignerResponse.setCoordinate(coordinate);
        // The action argument lands in the request's pdfOutputFile slot, which
        // WebsignerPrivilegedAction reads as its mode code ("1" to "5"), and outputFile lands in
        // toBeDisplayed; signType is passed here and set again on the next line.
        websignerRequest = new WebsignerRequest(tbs, action, outputFile,
                signType);
        websignerRequest.setSignType(signType);
        websignerRequest.setEnableExpiryCheck(paramEnableExpiryCheck);
        websignerRequest.setCertificateType(certificateType);
        websignerRequest.setCertificateClass(certClass);
        websignerRequest.setPageNo(pageNo);

        // A blank or whitespace-only filter is left unset, so the request's issuer regex stays
        // null rather than becoming an empty pattern.
        if (paramRegexFilterIssuerName != null
                && paramRegexFilterIssuerName.trim().length() > 0) {
            websignerRequest
                    .setRegexFilterIssuerName(paramRegexFilterIssuerName);
        }
        WebsignerPrivilegedAction websignerPrivilegedAction = new WebsignerPrivilegedAction(
                websignerRequest, websignerResponse);
        // Runs the load-and-sign step with this applet's own permissions; its return value, the
        // signer instance, is not kept here.
        AccessController.doPrivileged(websignerPrivilegedAction);

    }

    /**
     * Unlike the getters below, returns null rather than an empty string when no status has been
     * set.
     */
    public String getfinalStatus() {
        if (websignerResponse.getFinalStatus() != null) {
            return websignerResponse.getFinalStatus();
        } else {
            return null;
        }
    }

    /**
     * Falls back to a user-facing message, not an empty string, when no PAN has been stored.
     */
    public String getPanNumber() {
        if (websignerResponse.getPanNumber() != null) {
            return websignerResponse.getPanNumber();
        } else {
            return "Invalid PAN Number. Please check...";
        }
    }

    /**
     * This and the following certificate getters turn a missing value into an empty string, so
     * callers never receive null from them.
     */
    public String getGeneratedSignature() {
        if (websignerResponse.getSignature() != null) {
            return websignerResponse.getSignature();
        }
        return "";
    }

    public String getCommonName() {
        if (websignerResponse.getCommonName() != null) {

            return websignerResponse.getCommonName();
        }
        return "";
    }

    public String getSerialNumber() {
        if (websignerResponse.getSerialNumber() != null) {
            System.out.println("SerialNumber>>>>>>>>>>>>>>>>>> "
                    + websignerResponse.getSerialNumber());
            return websignerResponse.getSerialNumber();
        }
        return "";
    }

    public String getSubjectDN() {
        if (websignerResponse.getSubjectDN() != null) {
            System.out.println("SubjectDN "
                    + websignerResponse.getSubjectDN());
            return websignerResponse.getSubjectDN();
        }
        return "";
    }

    public String getExpiryDate() {
        if (websignerResponse.getExpiryDate() != null) {
            return websignerResponse.getExpiryDate();
        }
        return "";
    }

    public String getIssuedDate() {
        if (websignerResponse.getIssuedDate() != null) {
            return websignerResponse.getIssuedDate();
        }
        return "";
    }

    public String getIssuerCommonName() {
        if (websignerResponse.getIssuerCommonName() != null) {
            return websignerResponse.getIssuerCommonName();
        }
        return "";
    }

    public String getCountry() {
        if (websignerResponse.getCountry() != null) {
            return websignerResponse.getCountry();
        }
        return "";
    }

    public String getEmail() {
        if (websignerResponse.getEmail() != null) {
            return websignerResponse.getEmail();
        }
        return "";
    }

    public String getCertificateClass() {
        if (websignerResponse.getCertificateClass() != null) {
            return websignerResponse.getCertificateClass();
        }
        return "";
    }

    /**
     * Returns true only while the current time is before midnight, in the default time zone, at
     * the start of the end day parsed below; a parse failure also yields false.
     */
    public boolean SimpleDateCheck() {
        boolean isvalid = false;

        try {
            Date date = new Date();

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            String end = "12/08/2017";
            Date enddate = dateFormat.parse(end);

            if (date.before(enddate)) {
                isvalid = true;
            } else {
                isvalid = false;

            }
        } catch (Exception ex) {
            isvalid = false;
            System.out.println("Error in Date validation");

        }

        return isvalid;

    }

    /**
     * Reads the whole file into a buffer sized by available() and decodes it with the platform
     * default charset; returns null after printing the stack trace if opening or reading fails.
     */
    public String getFilecontent(String filename) {
        String content = null;
        try {
            FileInputStream fis = new FileInputStream(new File(filename));
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            content = new String(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return content;
    }

    /**
     * Returns the file's bytes as Base64 text, e.g. 3 bytes become 4 characters, or null on any
     * failure, which is logged at SEVERE under WebsignerPrivilegedAction's logger name.
     */
    public static String getbytes(String path) {
        String toBeSignedFile = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            byte[] pdfbytes = new byte[fis.available()];
            fis.read(pdfbytes);
            fis.close();
            System.out.println("pdfbytes.length-->" + pdfbytes.length);
            toBeSignedFile = Base64.encodeBase64String(pdfbytes);
            System.out.println("Encoded pdfbytes-->" + toBeSignedFile);
        } catch (Exception ex) {
            Logger.getLogger(WebsignerPrivilegedAction.class.getName()).log(
                    Level.SEVERE, null, ex);
        }

        return toBeSignedFile;

    }

    /**
     * Runs one signing pass in mode "1" with fixed local paths, outside a browser page.
     */
    public static void main(String[] args) {
        WebsignerAppletPdf websignerApplet = new WebsignerAppletPdf();
        websignerApplet.init();
        websignerApplet.open("D:/Signer/Correct/Sample.PDF", "1",
                "D:/Signer/Output/Sample.PDF", "sign", "100,100,200,160",
                "1", false, "", "DSC", "1|2|3");

    }
}

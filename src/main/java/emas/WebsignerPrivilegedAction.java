/*
 * Turns the request's raw input into the text to sign and starts a Websigner for it, running
 * inside AccessController.doPrivileged. Action "fsign" reads a file and hex-encodes its bytes,
 * "fdata" hex-encodes the given text, and any other action passes the text through unchanged. The
 * converted value goes into a new WebsignerRequest, because that class has no setter for its
 * payload.
 */
package emas;

import emas.sign.Websigner;

import java.io.FileInputStream;
import java.security.PrivilegedAction;

import org.apache.commons.codec.binary.Hex;

public class WebsignerPrivilegedAction implements PrivilegedAction {

/**
 * Static, so the signer from an earlier run is disposed before the next one starts, whichever
 * instance created it.
 */
private static Websigner websigner;

WebsignerRequest websignerRequest;
WebsignerResponse websignerResponse;

public WebsignerPrivilegedAction(WebsignerRequest websignerRequest, WebsignerResponse websignerResponse) {
    this.websignerRequest = websignerRequest;
    this.websignerResponse = websignerResponse;
}

public Object run() {
    if (websigner != null) {
        System.out.println("websigner is not null.. disposing");
        websigner.dispose();
    }
    try {
        String tbs=websignerRequest.getTbs();
        String action=websignerRequest.getAction();
        String filePath=websignerRequest.getFilePath();
        String panNumberParam = websignerRequest.getPanNumberParam();
        boolean tempExpCheck=websignerRequest.isEnableExpiryCheck();
        String certType =websignerRequest.getCertificateType();
        String certCls =websignerRequest.getCertificateClass();
        String issuerName =websignerRequest.getRegexFilterIssuerName();
        System.out.println(action+"TBS::["+tbs+"]"+filePath);
         String toBeSignedFile=null;
         FileInputStream fis=null;
            byte[] fileBytes=null;
        if(action != null && action.equalsIgnoreCase("fsign"))
        {
        // only read the file when a path was given
        if(filePath.contains(":/") || filePath.contains(":\\") || filePath.contains("/") || filePath.contains("\\"))
        {
            // The buffer is sized by available() and filled by one read. The bytes then become
            // lowercase hex, two characters per byte. A path with no slash, backslash or drive
            // separator skips this and leaves toBeSignedFile null.
            fis=new FileInputStream(filePath);
            fileBytes=new byte[fis.available()];
            fis.read(fileBytes);
            fis.close();
            System.out.println("fileBytes <--> "+fileBytes.length);
            toBeSignedFile=Hex.encodeHexString(fileBytes);
        }
        }
        else
        {
            // Example: tbs "AB" becomes bytes 41 42 and then "4142"; getBytes uses the platform
            // default charset.
            if(action.equalsIgnoreCase("fdata"))
                toBeSignedFile=Hex.encodeHexString(tbs.getBytes());
            else
                toBeSignedFile=tbs;

        }

         // Copies every other setting into the new request, including a null issuer filter.
         websignerRequest = new WebsignerRequest(toBeSignedFile, action, filePath, panNumberParam);
        websignerRequest.setEnableExpiryCheck(tempExpCheck);
        websignerRequest.setCertificateType(certType);
        websignerRequest.setCertificateClass(certCls);
        websignerRequest.setRegexFilterIssuerName(issuerName);
        websigner = new Websigner(websignerRequest, websignerResponse);
    } catch (Exception e) {
        e.printStackTrace();
        // Marks failure on the shared response, which the applet reports through getfinalStatus.
        websignerResponse.setCloseAction("failed");
    }
    return websigner;
}
}

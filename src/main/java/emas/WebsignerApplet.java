/*
 * Collects signing options from a page call, packs them into a WebsignerRequest and hands them,
 * with a new WebsignerResponse, to WebsignerPrivilegedAction through AccessController. The getters
 * then read results back from that shared response. So open must run before any getter: until then
 * websignerResponse is null and each getter throws NullPointerException. Each open call replaces
 * both request and response, so results from an earlier call can no longer be reached.
 */
package emas;

import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;

public class WebsignerApplet extends JApplet {

/**
 * Request and response of the latest open call; both stay null until open runs.
 */
WebsignerRequest websignerRequest;
WebsignerResponse websignerResponse;

public
void init()
{
super.init();
System.out.println("Init of Applet");
}

/**
 * The regex filter is stored only when it has non-blank text, so "" or "  " leaves it null.
 * certificateType and certificateClass are stored as given, even when null.
 */
public void open(String tbs, String action, String filePath, String panNumberParam, boolean paramEnableExpiryCheck, String paramRegexFilterIssuerName, String certificateType,String certificateClass)
{
    System.out.println("Applet Popup method started");
    websignerRequest = new WebsignerRequest(tbs, action, filePath, panNumberParam);
    websignerRequest.setEnableExpiryCheck(paramEnableExpiryCheck);
    websignerRequest.setCertificateType(certificateType);
    if (paramRegexFilterIssuerName != null && paramRegexFilterIssuerName.trim().length() > 0)
        websignerRequest.setRegexFilterIssuerName(paramRegexFilterIssuerName);

    websignerRequest.setCertificateClass(certificateClass);
    // Built with this applet as its argument; this is the object every getter below reads.
    websignerResponse = new WebsignerResponse(this);
    
    WebsignerPrivilegedAction websignerPrivilegedAction = new WebsignerPrivilegedAction(websignerRequest, websignerResponse);
    // Runs the action with the applet's own permissions rather than those of the calling page
    // script. The file read and key store work inside it are then checked against the applet's
    // code.
    AccessController.doPrivileged(websignerPrivilegedAction);


}

/**
 * Returns the response's signature, or null when none is set; every getter below passes values
 * through the same way.
 */
public String getGeneratedSignature()
{
    if (websignerResponse.getSignature() != null)
        return websignerResponse.getSignature();
    else
        return null;
}

public String getPublicKey()
{
	if (websignerResponse.getPublicKey() != null)
   return websignerResponse.getPublicKey();
	else
	return null;
}

public String getCommonNameOfSigner()
{
    if (websignerResponse.getCommonName() != null)
        return websignerResponse.getCommonName();
    else
        return null;
}

public String getSerialNumber()
{
    if (websignerResponse.getSerialNumber() != null)
        return websignerResponse.getSerialNumber();
    else
        return null;
}

public String getIssuerCommonName()
{
    if (websignerResponse.getIssuerCommonName() != null)
        return websignerResponse.getIssuerCommonName();
    else
        return null;
}

public String getIssuedDate()
{
    if (websignerResponse.getIssuedDate() != null)
        return websignerResponse.getIssuedDate();
    else
        return null;
}

public String getExpiryDate()
{
    if (websignerResponse.getExpiryDate() != null)
        return websignerResponse.getExpiryDate();
    else
        return null;

}

public String getEmail() {
    if (websignerResponse.getEmail() != null)
        return websignerResponse.getEmail();
    else
        return null;
}

public String getCountry() {
    if (websignerResponse.getCountry() != null)
        return websignerResponse.getCountry();
    else
        return null;
}
public String getCertificateClass() {
    if (websignerResponse.getCertificateClass() != null)
        return websignerResponse.getCertificateClass();
    else
        return null;
}
public String getIPaddress() {
    if (websignerResponse.getIPaddress() != null)
        return websignerResponse.getIPaddress();
    else
        return null;
}

public String getMACaddress() {
    if (websignerResponse.getMACaddress() != null)
        return websignerResponse.getMACaddress();
    else
        return null;
}

public String getXML() {
    if (websignerResponse.getXMLdetails() != null)
        return websignerResponse.getXMLdetails();
    else
        return null;
}

/**
 * Reports the response's close action, which WebsignerPrivilegedAction sets to "failed" when
 * preparing the signer throws.
 */
public String getfinalStatus() {
    if (websignerResponse.getCloseAction() != null)
        return websignerResponse.getCloseAction();
    else
        return null;
}

/**
 * Returns true only while the current time is before a fixed cutoff parsed in dd/MM/yyyy form; a
 * parse error also yields false.
 */
public boolean SimpleDateCheck()
{

    boolean isvalid=false;

    try
    {
    Date date = new Date();
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    String end="15/07/2017";
    Date enddate = dateFormat.parse(end);

    if(date.before(enddate))
    {
        
        isvalid =true;
    }
    else
    {
        isvalid= false;

    }
    }
    catch(Exception ex)
    {
    isvalid =false;
    System.out.println("Error in Date validation");

    }


    return isvalid;

}

/**
 * Manual run with a plain "sign" action and no issuer filter. It waits ten seconds, then prints
 * whatever signature the response holds by then, possibly null.
 */
public static void main(String[] args) {

WebsignerApplet websignerApplet = new WebsignerApplet();
websignerApplet.init();
websignerApplet.open("Test", "sign", "", "", false, "", "ALL", "0");
try {
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
            Logger.getLogger(WebsignerApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
System.out.println("Main result "+websignerApplet.getGeneratedSignature());

}



}

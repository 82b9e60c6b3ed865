/*
 * Collects the outcome of a signing run, namely the signature, final status, PAN and certificate
 * details, for the applet that created it to read back. Each call to the applet's open makes a new
 * instance, so values from a previous run do not carry over, except the static coordinate, which
 * every instance shares.
 */
package ralremex;

public class WebsignerResponse {

    /**
     * Back reference to the owning applet; it is stored and returned here but not otherwise used
     * in this class.
     */
    WebsignerAppletPdf applet;
    String signature;
    String panNumber;

    /**
     * Static, so all responses see one value and each open call overwrites it; the text is stored
     * exactly as given, with no parsing or validation.
     */
    static String coordinate;
    /**
     * All certificate fields start null; the applet's getters turn null into an empty string.
     */
    String commonName = null;
    String serialNumber = null;
    String subjectDN = null;
    String expiryDate = null;
    String issuedDate = null;
    String issuerCommonName = null;
    String country = null;
    String email = null;
    String certificateClass = null;

    public String getFinalStatus() {
        return finalStatus;
    }

    public void setFinalStatus(String finalStatus) {
        this.finalStatus = finalStatus;
    }
    /**
     * Declared after its accessors; null until the signer sets it, and the applet passes that null
     * through unchanged.
     */
    String finalStatus;

    public void setPanNumber(String panNumber) {
        this.panNumber = panNumber;
    }

    public String getPanNumber() {
        return panNumber;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public WebsignerResponse(WebsignerAppletPdf applet) {
        this.applet = applet;
    }

    public WebsignerAppletPdf getApplet() {
        return applet;
    }

    public static void setCoordinate(String val) {
        coordinate = val;

    }

    public static String getCoordinate() {
        return coordinate;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setIssuedDate(String issuedDate) {
        this.issuedDate = issuedDate;
    }

    public String getIssuedDate() {
        return issuedDate;
    }

    public void setIssuerCommonName(String issuerCommonName) {
        this.issuerCommonName = issuerCommonName;
    }

    public String getIssuerCommonName() {
        return issuerCommonName;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setCertificateClass(String certificateClass) {
        this.certificateClass = certificateClass;
    }

    public String getCertificateClass() {
        return certificateClass;
    }


}

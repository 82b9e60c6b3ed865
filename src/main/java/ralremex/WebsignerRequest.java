/*
 * Plain holder for one signing request: the document content or its location, a mode code or
 * output path in pdfOutputFile, and the certificate filters and page settings that the applet and
 * WebsignerPrivilegedAction copy between instances.
 */
package ralremex;

public class WebsignerRequest {

    /**
     * Holds the caller's path, URL or encoded content at first, and the loaded content text in the
     * request that WebsignerPrivilegedAction rebuilds.
     */
    String tbs;
    /**
     * Carries the mode code from the applet and, in the rebuilt request for mode 1, the derived
     * signed-file path.
     */
    String pdfOutputFile;
    String toBeDisplayed;
    String certificateType;
    String signType;
    String certificateClass;
    String pageNo;

    public String getPageNo() {
        return pageNo;
    }

    public void setPageNo(String pageNo) {
        this.pageNo = pageNo;
    }

    public String getCertificateClass() {
        return certificateClass;
    }

    public void setCertificateClass(String certificateClass) {
        this.certificateClass = certificateClass;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String SignType) {
        signType = SignType;
    }
    /**
     * Defaults to false when never set, so expiry checking is off unless the caller turns it on.
     */
    boolean enableExpiryCheck;

    //Regular expression used to filter certificates by issuer name
    String regexFilterIssuerName;

    public String getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    public String getToBeDisplayed() {
        return toBeDisplayed;
    }

    public void setToBeDisplayed(String toBeDisplayed) {
        this.toBeDisplayed = toBeDisplayed;
    }

    public String getPdfOutputFile() {
        return pdfOutputFile;
    }

    public void setPdfOutputFile(String pdfOutputFile) {
        this.pdfOutputFile = pdfOutputFile;
    }

    public WebsignerRequest(String tbs, String pdfOutputFile, String toBeDisplayed, String signtype) {
        this.tbs = tbs;
        this.pdfOutputFile = pdfOutputFile;
        this.toBeDisplayed = toBeDisplayed;
        this.signType = signtype;
    }

    public String getTbs() {
        return tbs;
    }

    public String getRegexFilterIssuerName() {
        return regexFilterIssuerName;
    }

    public boolean isEnableExpiryCheck() {
        return enableExpiryCheck;
    }

    public void setEnableExpiryCheck(boolean enableExpiryCheck) {
        this.enableExpiryCheck = enableExpiryCheck;
    }

    public void setRegexFilterIssuerName(String regexFilterIssuerName) {
        this.regexFilterIssuerName = regexFilterIssuerName;
    }
}

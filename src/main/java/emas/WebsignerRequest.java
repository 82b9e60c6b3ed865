/*
 * Holds one signing job: the payload, the action name, the file path, panNumberParam and the
 * certificate filters. The constructor sets the first four. The expiry check, issuer regex,
 * certificate type and certificate class come from setters and default to false or null.
 */
package emas;

public class WebsignerRequest {

String tbs;
String action;
String filePath;
boolean enableExpiryCheck;
String regexFilterIssuerName;
String certificateType;
String panNumberParam;

String certificateClass;
    /**
     * @return the certificateClass
     */
    public String getCertificateClass() {
        return certificateClass;
    }

    /**
     * @param certificateClass the certificateClass to set
     */
    public void setCertificateClass(String certificateClass) {
        this.certificateClass = certificateClass;
    }
    
    
    /**
     * @return the certificateType
     */
    public String getCertificateType() {
        return certificateType;
    }

    /**
     * @param certificateType the certificateType to set
     */
    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }
    


public WebsignerRequest(String tbs, String action, String filePath, String panNumberParam) {
    this.tbs = tbs;
    this.action = action;
    this.filePath = filePath;
    this.panNumberParam = panNumberParam;
}

/**
 * tbs has no setter, so a changed payload needs a new WebsignerRequest, which is how
 * WebsignerPrivilegedAction handles it.
 */
public String getTbs() {
    return tbs;
}

/**
 * Null unless set; the applet sets it only for non-blank text.
 */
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




public String getFilePath() {
    return filePath;
}

public void setFilePath(String filePath) {
    this.filePath = filePath;
}


public String getAction() {
    return action;
}

public void setAction(String action) {
    this.action = action;
}

public String getPanNumberParam() {
    return panNumberParam;
}

public void setPanNumberParam(String panNumberParam) {
    this.panNumberParam = panNumberParam;
}


}

/*
 * Holds the result of one signing session for the applet that started it: the signature plus the
 * signer certificate's details, host details, XML details and a close action, each stored as a
 * string. The applet is fixed at construction, and every other field starts as null and keeps its
 * value until a setter replaces it. There is no logic and no checking, so callers decide what each
 * string contains and in what format.
 */
package emas;

public class WebsignerResponse {

/**
 * Only the constructor assigns this field and no setter exists for it, so a response stays tied to
 * one applet.
 */
WebsignerApplet applet;
/**
 * The fields have no access modifier, so any class in package emas can read or write them directly
 * without going through the accessors.
 */
String signature;
String publicKey;
String commonName;
String serialNumber;
String subjectDN;
String issuedDate;
String expiryDate;
String issuerCommonName;
String country;
String email;
String certificateClass;
String IPaddress;
String MACaddress;
String XMLdetails;
String closeAction;

public WebsignerResponse(WebsignerApplet applet) {
    this.applet = applet;
}

public WebsignerApplet getApplet() {
    return applet;
}

public String getSignature() {
    return signature;
}

public void setSignature(String signature) {
    this.signature = signature;
}

public String getPublicKey() {
    return publicKey;
}

public void setPublicKey(String publicKey) {
    this.publicKey = publicKey;
}

public String getCommonName() {
    return commonName;
}

public void setCommonName(String commonName) {
    this.commonName = commonName;
}

public String getSerialNumber() {
    return serialNumber;
}

public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
}

/**
 * subjectDN has a setter here but no matching getter, so within this class it can only be read
 * through direct field access from the same package.
 */
public void setSubjectDN(String subjectDN) {
    this.subjectDN = subjectDN;
}

public String getIssuedDate() {
    return issuedDate;
}

public void setIssuedDate(String issuedDate) {
    this.issuedDate = issuedDate;
}

public String getExpiryDate() {
    return expiryDate;
}

public void setExpiryDate(String expiryDate) {
    this.expiryDate = expiryDate;
}

public String getIssuerCommonName() {
    return issuerCommonName;
}

public void setIssuerCommonName(String issuerCommonName) {
    this.issuerCommonName = issuerCommonName;
}

public String getCountry() {
    return country;
}

public void setCountry(String country) {
    this.country = country;
}

public String getEmail() {
    return email;
}

public void setEmail(String email) {
    this.email = email;
}

public String getCertificateClass() {
    return certificateClass;
}

public void setCertificateClass(String certificateClass) {
    this.certificateClass = certificateClass;
}

public String getIPaddress() {
    return IPaddress;
}

public void setIPaddress(String IPaddress) {
    this.IPaddress = IPaddress;
}

public String getMACaddress() {
    return MACaddress;
}

public void setMACaddress(String MACaddress) {
    this.MACaddress = MACaddress;
}

public String getXMLdetails() {
    return XMLdetails;
}

public void setXMLdetails(String XMLdetails) {
    this.XMLdetails = XMLdetails;
}

public String getCloseAction() {
    return closeAction;
}

public void setCloseAction(String closeAction) {
    this.closeAction = closeAction;
}

}

/*
 * Turns the key entries of a loaded KeyStore into the certificate table used by the signing
 * dialogs, and pairs each row with its alias. Filters for expiry, issuer, key usage and
 * certificate class decide which entries appear. Helpers read the CN and other name attributes,
 * and derive a certificate class from the policy extension, falling back to the issuer name when
 * needed. The same class result is used as a filter here and is also reported back to callers.
 */
package emas.sign;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.table.DefaultTableModel;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * Builds the certificate table of the signing dialogs from a loaded keystore.
 */
public class Util {

    /**
     * A table model whose cells all refuse editing, so the dialogs can display certificate rows
     * and messages without users changing them.
     */
    private static class ReadOnlyTableModel extends DefaultTableModel {

        ReadOnlyTableModel(Object[][] rows, Object[] columnNames) {
            super(rows, columnNames);
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    public static TableEntriesBean getTableEntries(KeyStore keyStore, boolean enableExpiryCheck,
            String regexFilterIssuerName, String filterData) {
        // A null certificate class turns the class filter off.
        return getTableEntries(keyStore, enableExpiryCheck, regexFilterIssuerName, filterData, null);
    }

    // certificateClass: 0 or empty lists any class, otherwise a regex such as 1|2|3
    public static TableEntriesBean getTableEntries(KeyStore keyStore, boolean enableExpiryCheck,
            String regexFilterIssuerName, String filterData, String certificateClass) {
        DefaultTableModel model = new ReadOnlyTableModel(new Object[0][],
                new String[] {"Issued To", "Issued By", "Expiry Date"});
        List<String> aliases = new ArrayList<String>();
        try {
            // Collections.list copies the alias enumeration into a list before the loop runs.
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate certificate = keyStore.getCertificate(alias);
                // Trusted-certificate entries and entries whose certificate is not X.509 are
                // skipped, because only entries with a private key can sign.
                if (!keyStore.isKeyEntry(alias) || !(certificate instanceof X509Certificate)) {
                    continue;
                }
                X509Certificate cert = (X509Certificate) certificate;
                boolean[] keyUsage = cert.getKeyUsage();
                // Only the end of validity is checked, and only when enableExpiryCheck is set;
                // certificates that are not yet valid still appear.
                if (enableExpiryCheck && cert.getNotAfter().before(new Date())) {
                    continue;
                }
                // find() matches anywhere in the issuer DN, so "Sub CA" matches "CN=Sub CA,O=X".
                // An invalid pattern throws PatternSyntaxException, which is not caught here.
                if (regexFilterIssuerName != null
                        && !Pattern.compile(regexFilterIssuerName).matcher(cert.getIssuerDN().getName()).find()) {
                    continue;
                }
                // Under "DSC", a certificate needs the digitalSignature bit (0) or the
                // nonRepudiation bit (1) of key usage, and a certificate with no key-usage
                // extension is dropped. Any other filterData value adds no usage check.
                if ("DSC".equalsIgnoreCase(filterData) && (keyUsage == null || !(keyUsage[0] || keyUsage[1]))) {
                    continue;
                }
                // matches() must cover the whole class string, so with "1|2" a class-3 certificate
                // is skipped because "3" does not match "1|2".
                if (certificateClass != null && certificateClass.length() > 0 && !certificateClass.equals("0")
                        && !String.valueOf(getCertificateClass(cert)).matches(certificateClass)) {
                    continue;
                }
                // A row and its alias are added together, so row i of the model always refers to
                // aliases.get(i).
                model.addRow(new Object[] {getCommonName(cert.getSubjectDN()), getCommonName(cert.getIssuerDN()),
                        new SimpleDateFormat("dd-MMM-yyyy").format(cert.getNotAfter())});
                aliases.add(alias);
            }
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
            // On a keystore error the caller receives null, and the dialogs show an error row in
            // its place.
            return null;
        }
        return new TableEntriesBean(aliases, model);
    }

    public static DefaultTableModel getMessageDefaultTableModel(String message, String detail) {
        // This builds a single read-only row that holds the message and its detail. The dialogs
        // use it in place of a certificate list.
        return new ReadOnlyTableModel(new Object[][] {{message, detail}}, new String[] {"Message", ""});
    }

    public static String getCommonName(Principal principal) {
        return getValue(principal, X509Name.CN);
    }

    // the first value of the attribute in the name, or null
    public static String getValue(Principal principal, DERObjectIdentifier attribute) {
        // The principal's string name is parsed again by X509Name, and the values come back in the
        // order they appear in the name.
        List values = new X509Name(principal.getName()).getValues(attribute);
        return values.size() > 0 ? values.get(0).toString() : null;
    }

    // the certificate class the dialogs filter on and report: the policy OID's last digit if it is 1-3, else "Class N" in the issuer CN, else 3
    public static String getCertificateClass(X509Certificate cert) {
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING. That is why there
        // are two parses: first to unwrap the octets, then to read the policies sequence.
        byte[] extvalue = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
        if (extvalue != null) {
            try {
                ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(
                        ((DEROctetString) ASN1Object.fromByteArray(extvalue)).getOctets());
                // Only the first policy in the extension is examined.
                String id = new PolicyInformation((ASN1Sequence) seq.getObjectAt(0)).getPolicyIdentifier().getId();
                // The last character of the OID is used, so an OID ending in ".2" gives "2", while
                // one ending in ".4" falls through to the issuer name check.
                String tempChar = id.substring(id.length() - 1);
                if ("123".contains(tempChar)) {
                    return tempChar;
                }
            } catch (IOException e) {
                // An undecodable extension is logged, and the issuer-name fallback below still
                // runs.
                e.printStackTrace();
            }
        }
        // If the issuer has no CN, valueOf turns the null into the text "null", which matches
        // nothing below and so leads to "3".
        String issuerCommonName = String.valueOf(getCommonName(cert.getIssuerDN()));
        // The \b in the pattern keeps "Class I" from matching inside "Class II", so "X Class II
        // CA" fails here and is caught by the next test, giving "2".
        if (issuerCommonName.contains("Class 1") || issuerCommonName.matches(".*Class I\\b.*")) {
            return "1";
        } else if (issuerCommonName.contains("Class 2") || issuerCommonName.matches(".*Class II\\b.*")) {
            return "2";
        }
        return "3";
    }
}

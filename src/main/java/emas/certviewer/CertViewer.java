/*
 * Builds a modal, read-only dialog that lists the main fields of one X.509 certificate as a
 * two-column table. The caller makes it visible, and that call blocks until the user closes it.
 */
package emas.certviewer;

import java.awt.Frame;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Shows the fields of a certificate.
 */
public class CertViewer extends JDialog {

    public CertViewer(Frame owner, X509Certificate certificate) {
        super(owner, "Certificate", true);
        // The date pattern depends on the default locale for month names, for example "05-Mar-2024
        // 14:30:00" in English.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        Object[][] fields = {
            {"Version", "V" + certificate.getVersion()},
            {"Serial Number", certificate.getSerialNumber().toString(16)},
            {"Subject", certificate.getSubjectX500Principal().getName()},
            {"Issuer", certificate.getIssuerX500Principal().getName()},
            {"Valid From", sdf.format(certificate.getNotBefore())},
            {"Valid To", sdf.format(certificate.getNotAfter())},
            {"Public Key", certificate.getPublicKey().getAlgorithm()},
            {"Signature Algorithm", certificate.getSigAlgName()}};
        JTable table = new JTable(fields, new String[] {"Field", "Value"});
        // Disabling the table blocks both selecting and editing, so it serves only as a display.
        table.setEnabled(false);
        getContentPane().add(new JScrollPane(table));
        setSize(600, 220);
        setLocationRelativeTo(owner);
    }
}

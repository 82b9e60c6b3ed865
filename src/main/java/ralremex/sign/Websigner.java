/*
 * The modal PDF signing dialog. The constructor first records "canceled" as the outcome. On
 * Windows it then lists the system store; elsewhere it asks for the token PIN through linux()
 * until the token opens or the user gives up. The user picks a row: View Certificate shows that
 * certificate, and Sign copies its details into the response and, when the request carries a
 * document, signs it and stores the result. Each exit path sets the final status and hides the
 * dialog, which returns control to the code that constructed it.
 */
package ralremex.sign;

import emas.certviewer.CertViewer;
import emas.sign.LinuxStore;
import emas.sign.PasswordDialog;
import emas.sign.TableEntriesBean;
import emas.sign.Util;
import emas.sign.WindowsStore;

import ralremex.WebsignerRequest;
import ralremex.WebsignerResponse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * The PDF signing dialog: asks the token PIN, lists the certificates and signs the request's PDF
 * with the chosen one. Modal: the constructor returns once the dialog is closed.
 */
public class Websigner extends JDialog {

    private WebsignerRequest websignerRequest;
    private WebsignerResponse websignerResponse;
    /**
     * Exactly one of the two stores is created for each dialog, and the button handlers pick
     * whichever one is not null.
     */
    private LinuxStore linuxStore;
    private WindowsStore windowsStore;
    private String osName = System.getProperty("os.name");
    private JTable jTableCertificates = new JTable();

    public Websigner(WebsignerRequest websignerRequest, WebsignerResponse websignerResponse) {
        this.websignerRequest = websignerRequest;
        this.websignerResponse = websignerResponse;
        // Setting "canceled" first means that any exit that does not finish signing, including a
        // refused PIN, still reports canceled.
        websignerResponse.setFinalStatus("canceled");
        setModal(true);
        if (osName.startsWith("Windows")) {
            try {
                // The look and feel is set before initComponents so that the components pick it up
                // when they are created.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        initComponents();
        if (osName.startsWith("Windows")) {
            windowsStore = new WindowsStore();
            // When the store fails to load, the dialog is still shown, with a message row in place
            // of certificates.
            if (windowsStore.init(null, null) == null) {
                jTableCertificates.setModel(Util.getMessageDefaultTableModel("Windows Store init failed", ""));
            } else {
                showEntries(windowsStore.getTableEntries(websignerRequest.isEnableExpiryCheck(),
                        websignerRequest.getRegexFilterIssuerName(), websignerRequest.getCertificateType(),
                        websignerRequest.getCertificateClass()));
            }
        } else if (!linux()) {
            // When the user refuses the PIN, the dialog is never shown, and the constructor
            // returns with the status still "canceled".
            return;
        }
        // Because the dialog is modal, this call blocks until a handler or window close hides the
        // dialog.
        setVisible(true);
    }

    // asks the PIN until the token opens; false when the user gives up
    private boolean linux() {
        PasswordDialog pwd = new PasswordDialog(this, "Enter password if token is inserted");
        pwd.setVisible(true);
        char[] pass = pwd.getPassword();
        // A dialog closed without OK counts as canceled, just like pressing the Cancel button.
        if (pwd.getSelectedOption().equalsIgnoreCase("CANCEL")) {
            JOptionPane.showMessageDialog(this, "Password prompt canceled.");
            return false;
        }
        if (pass.length == 0) {
            JOptionPane.showMessageDialog(this, "Password cannot be empty.");
            // An empty PIN does not try the token; the prompt opens again through recursion.
            return linux();
        }
        linuxStore = new LinuxStore();
        String initStatus = linuxStore.init(pass);
        // A null status still returns true, so the dialog opens and shows the message row.
        if (initStatus == null) {
            jTableCertificates.setModel(Util.getMessageDefaultTableModel("Windows Store init failed", ""));
        } else if (initStatus.contains("load failed")) {
            int result = JOptionPane.showConfirmDialog(this, "Wrong password. Please enter correct password.",
                    "Password Error", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Answering No stops the retries and returns false. Answering Yes runs the whole
            // prompt again, and its result becomes this call's result.
            return result == JOptionPane.YES_OPTION && linux();
        } else {
            // The Linux list is requested without the request's certificate type or class, so only
            // the expiry and issuer filters come from the request.
            showEntries(linuxStore.getTableEntries(websignerRequest.isEnableExpiryCheck(),
                    websignerRequest.getRegexFilterIssuerName(), null));
        }
        return true;
    }

    private void showEntries(TableEntriesBean tableEntries) {
        // A null listing is replaced by a one-row error table. The store's alias list is then null
        // or out of date, so selectedAlias rejects rows or maps them using the previous list.
        jTableCertificates.setModel(tableEntries != null ? tableEntries.getTableModel()
                : Util.getMessageDefaultTableModel("Error", "Could't get the certificate from windows store"));
    }

    private void initComponents() {
        setTitle("emSigner");
        // The window close button is handled by the listener below, so closing through the title
        // bar also records "canceled" and disposes the dialog.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                setVisible(false);
                dispose();
                websignerResponse.setFinalStatus("canceled");
            }
        });
        // Single selection plus fixed columns keep each selected view row equal to one model row,
        // which lines up with the alias list.
        jTableCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTableCertificates.getTableHeader().setReorderingAllowed(false);
        JScrollPane scrollPane = new JScrollPane(jTableCertificates);
        scrollPane.setPreferredSize(new Dimension(500, 120));
        JButton viewCertificate = new JButton("View Certificate");
        JButton jButtonSign = new JButton("Sign");
        JButton jButtonCancel = new JButton("Cancel");
        viewCertificate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                viewCertificateActionPerformed();
            }
        });
        jButtonSign.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSignActionPerformed();
            }
        });
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(viewCertificate);
        buttons.add(jButtonSign);
        buttons.add(jButtonCancel);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }

    // the alias of the selected row, or null after telling the user to select one
    private String selectedAlias() {
        // The alias list comes from the last successful listing, and its order matches the table
        // rows.
        List<String> aliasesList = windowsStore != null ? windowsStore.getAliasesList() : linuxStore.getAliasesList();
        int selectedRow = jTableCertificates.getSelectedRow();
        // A message row, or no selection, leaves the index outside the alias list or the list
        // null, so the user is asked to select a certificate.
        if (aliasesList == null || selectedRow < 0 || selectedRow >= aliasesList.size()) {
            JOptionPane.showMessageDialog(this, "Please select the certificate");
            return null;
        }
        return aliasesList.get(selectedRow);
    }

    private void viewCertificateActionPerformed() {
        String alias = selectedAlias();
        if (alias != null) {
            // The certificate is cast to X509Certificate, and CertViewer is given no owner frame.
            new CertViewer(null, (X509Certificate) (windowsStore != null ? windowsStore.getCertificate(alias)
                    : linuxStore.getCertificate(alias))).setVisible(true);
        }
    }

    private void jButtonSignActionPerformed() {
        String alias = selectedAlias();
        if (alias == null) {
            return;
        }
        // The Linux store is asked with a null first argument, while the Windows store is given
        // only the alias and this dialog.
        KeystoreEntry keystoreEntry = windowsStore != null ? windowsStore.getKeyStoreEntry(alias, this)
                : linuxStore.getKeyStoreEntry(null, alias, this);
        // An entry without a private key or certificate stops signing here, and the dialog stays
        // open so the user can try again.
        if (keystoreEntry == null || !keystoreEntry.isReady()) {
            JOptionPane.showMessageDialog(this, "Unable to get the Keystore");
            return;
        }
        X509Certificate cert = keystoreEntry.getCertificate();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        // The certificate details are written before any signing, so they are present in the
        // response even if signing fails later.
        websignerResponse.setCommonName(Util.getCommonName(cert.getSubjectDN()));
        websignerResponse.setSerialNumber(cert.getSerialNumber().toString());
        websignerResponse.setSubjectDN(cert.getSubjectDN().getName());
        websignerResponse.setIssuedDate(sdf.format(cert.getNotBefore()));
        websignerResponse.setExpiryDate(sdf.format(cert.getNotAfter()));
        websignerResponse.setIssuerCommonName(Util.getCommonName(cert.getIssuerDN()));
        websignerResponse.setCountry(Util.getValue(cert.getSubjectDN(), X509Name.C));
        websignerResponse.setEmail(Util.getValue(cert.getSubjectDN(), X509Name.E));
        // The class reported here is worked out the same way as the class used to filter the list.
        websignerResponse.setCertificateClass(Util.getCertificateClass(cert));

        // If the request has no document, the status becomes "success" with only the certificate
        // details filled in.
        String tbs = websignerRequest.getTbs();
        if (tbs != null && tbs.length() > 0) {
            // iText signs through the JCA without naming a provider, so the token's provider must be registered
            Security.removeProvider(keystoreEntry.getProvider().getName());
            // Security.addProvider does nothing when a provider with the same name is already
            // installed, so the earlier removal ensures that this entry's provider instance is the
            // one that gets registered.
            Security.addProvider(keystoreEntry.getProvider());
            String signature = new PDFSignatureGenerator(alias, tbs, keystoreEntry,
                    websignerRequest.getSignType(), websignerRequest.getPageNo()).generator();
            // The generator reports a failure as text starting with "Error", not by throwing, so
            // that prefix marks a failed signature.
            if (signature.startsWith("Error")) {
                JOptionPane.showMessageDialog(this, "Signature Failed");
                websignerResponse.setFinalStatus("failed");
                setVisible(false);
                return;
            }
            websignerResponse.setSignature(signature);
            // a document read from a local file is also written beside it
            String pdfOutputFile = websignerRequest.getPdfOutputFile();
            if (pdfOutputFile.endsWith("_Signed.pdf")) {
                try (FileOutputStream out = new FileOutputStream(pdfOutputFile)) {
                    // The signature string is Base64 of the bytes written to the file, so decoding
                    // it gives the signed PDF.
                    out.write(Base64.decodeBase64(signature));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // This also runs when nothing was signed because the request had no document.
        websignerResponse.setFinalStatus("success");
        setVisible(false);
    }

    private void jButtonCancelActionPerformed() {
        int result = JOptionPane.showConfirmDialog(this, "Do you want to exit from Web Signer?", "Cancel",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Answering No leaves the dialog open with the current selection intact.
        if (result == JOptionPane.YES_OPTION) {
            websignerResponse.setFinalStatus("canceled");
            setVisible(false);
        }
    }
}

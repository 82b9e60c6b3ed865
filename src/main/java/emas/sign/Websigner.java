/*
 * A modal Swing dialog that lists the user's signing certificates, lets them view one, and on the
 * action button either signs the request's to-be-signed data into a Base64 PKCS7 string or just
 * reports the certificate's details. The constructor reads the request, picks the button label and
 * text-or-file mode, then loads a WindowsStore or, on any other OS, prompts for a token password
 * through linux() and loads a LinuxStore. Table row numbers map directly to indexes in the store's
 * alias list, which both the sign and view handlers rely on. Results go into the shared
 * WebsignerResponse, including a close action ("start", "canceled", "failed") that tells the
 * caller how the dialog ended.
 */
package emas.sign;

import emas.WebsignerRequest;
import emas.WebsignerResponse;
import emas.certviewer.CertViewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x509.X509Name;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Because the dialog is modal and the constructor itself calls setVisible(true), constructing it
 * blocks the calling thread until a handler hides the dialog; the caller then reads the response
 * object it passed in.
 */
public class Websigner extends javax.swing.JDialog {

	/**
	 * Taken from the request's tbs value; an empty string means no signature is made and only
	 * certificate details are returned.
	 */
	private String toBeSignedData;
	/**
	 * Filled by PKCS7Generator in the sign handler; a null or empty value after a non-empty TBS is
	 * reported as "Signature Cancelled/Failed".
	 */
	private String pkcs7Base64Encoded;
	private String panNumberParam;

	private WebsignerRequest websignerRequest;
	private WebsignerResponse websignerResponse;
	private P12Store p12Store;
	private WindowsStore windowsStore;
	private String action = null;

	CertViewer certViewer = null;
	String certificateType = null;

	/**
	 * True for register, authenticate and plain sign; false for fsign and fdata; passed unchanged
	 * to PKCS7Generator.
	 */
	private boolean textOrFile = true;
	String filePath = null;

	private LinuxStore linuxStore;

	/**
	 * Reset by linux() and set in the sign handler from whichever store matches the OS.
	 */
	KeystoreEntry keystoreEntry = null;

	/**
	 * Any value starting with "Windows" selects the WindowsStore path; every other OS name takes
	 * the LinuxStore path.
	 */
	String osName = System.getProperty("os.name");
	/**
	 * Set true by linux() when the user cancels or declines a retry, so the constructor skips
	 * showing the dialog.
	 */
	boolean statuscheck = false;
	/**
	 * Holds the whole DER-encoded certificate in Base64, not only the key, and is copied into the
	 * response.
	 */
	String publickey;


	/**
	 * Builds no components and leaves request, response and stores null.
	 */
	public Websigner() {
	}

	public Websigner(WebsignerRequest websignerRequest,
			WebsignerResponse websignerResponse) {

		this.websignerRequest = websignerRequest;
		this.websignerResponse = websignerResponse;
		// Must be set before the setVisible(true) calls below so that those calls block until the
		// dialog is hidden.
		setModal(true);
		this.toBeSignedData = websignerRequest.getTbs();
		action = websignerRequest.getAction();
		filePath = websignerRequest.getFilePath();
		panNumberParam = websignerRequest.getPanNumberParam();
		System.out.println("TBS::" + this.toBeSignedData);
		// Marks the session as in progress; the cancel, close and failure paths overwrite it.
		this.websignerResponse.setCloseAction("start");
		certificateType = websignerRequest.getCertificateType();

		// On Windows the native look and feel is applied before components are built; a failure is
		// logged and the default look is kept.
		if (osName.startsWith("Windows")) {

			try {
				UIManager
						.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch (Exception ex) {
				Logger.getLogger(Websigner.class.getName()).log(Level.SEVERE,
						null, ex);
			}
		} 
		// Creates the table and buttons that the following steps relabel and fill.
		initComponents();

		// A missing icon resource leaves the default window icon.
		URL url = Util.class.getClassLoader()
				.getResource("images/e_icon.png");
		if (url != null) {
			this.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
		}
		// The request must carry an action; any value other than the four names handled here keeps
		// the "Sign" label and text mode.
		if (action.equals("register")) {
			jButtonSign.setText("Register");
		} else if (action.equals("authenticate")) {
			jButtonSign.setText("Authenticate");
		} else if (action.equals("fsign")) {

			jButtonSign.setText("FileSign");

			textOrFile = false;
		} else if (action.equals("fdata")) {

			jButtonSign.setText("Sign");

			String temp = null;

			try {
				temp = new String(Hex.decodeHex(toBeSignedData.toCharArray()));
			} catch (Exception ex) {

				temp = toBeSignedData;

			}

			textOrFile = false;
		} else {
			// sign command
			jButtonSign.setText("Sign");
		}

		if (osName.startsWith("Windows")) {

			windowsStore = new WindowsStore();

			// A null status counts as init failure: the table gets a message row and the
			// constructor returns before setVisible, so the dialog does not appear.
			String initStatus = windowsStore.init(null, null);

			if (null == initStatus) {

				jTableWindows.setModel(Util.getMessageDefaultTableModel(
						"Windows Store init failed", ""));
				return;
			}

			TableEntriesBean tableEntries;

			// The four-argument overload is used only when the request names a certificate class
			// to filter on.
			if (this.websignerRequest.getCertificateClass() == null) {

				tableEntries = windowsStore.getTableEntries(
						websignerRequest.isEnableExpiryCheck(),
						websignerRequest.getRegexFilterIssuerName(),
						websignerRequest.getCertificateType());

			} else {

				tableEntries = windowsStore.getTableEntries(
						websignerRequest.isEnableExpiryCheck(),
						websignerRequest.getRegexFilterIssuerName(),
						websignerRequest.getCertificateType(),
						websignerRequest.getCertificateClass());

			}

			// A null result is replaced by a one-row message model so the table is never left
			// empty of explanation.
			if (tableEntries != null) {

				jTableWindows.setModel(tableEntries.getTableModel());
			} else {
				jTableWindows.setModel(Util.getMessageDefaultTableModel("Error",
						"Could't get the certificate from windows store"));
			}

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

			// Offsets by a third of the dialog size from the screen centre; for a 1920x1080 screen
			// and a 520x300 dialog this gives x = 960 - 173 = 787 and y = 540 - 100 = 440.
			setLocation(screenSize.width / 2 - getWidth() / 3,
					screenSize.height / 2 - getHeight() / 3);

			setVisible(true);

		} else {
			System.out.println("Entering to linux");

			// linux() may re-prompt by calling itself; if the user finally cancels, statuscheck is
			// true and the dialog stays hidden.
			linux();
			if (statuscheck == false) {
				setVisible(true);
			}

		}

	}

	/**
	 * Prompts for the token password, initialises a fresh LinuxStore with it and fills the table;
	 * the retry paths call linux() again, so each retry adds a stack frame until the user succeeds
	 * or cancels.
	 */
	public void linux() {

		websignerResponse.setCloseAction("start");
		// Clearing the entry keeps a key chosen in an earlier attempt from being reused after a
		// re-prompt.
		keystoreEntry = null;
		linuxStore = new LinuxStore();

		PasswordDialog pwd = new PasswordDialog(this,
				"Enter password if token is inserted");
		pwd.setVisible(true);
		char[] pass = pwd.getPassword();

		if (pwd.getSelectedOption().equalsIgnoreCase("OK") && pass != null
				&& pass.length != 0) {

			// Reset on every accepted password so a success after an earlier empty-password retry
			// still lets the constructor show the dialog.
			statuscheck = false;

			String initStatus = linuxStore.init(pass);

			System.out.println("init status: " + initStatus);
			// A status containing "load failed" is treated as a wrong password; Yes re-runs
			// linux(), No records "canceled"; after the recursive call returns, this call carries
			// on with its own steps below.
			if (initStatus != null && initStatus.contains("load failed")) {

				int result = JOptionPane.showConfirmDialog(this,
						"Wrong password. Please enter correct password.",
						"Password Error", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);

				if (result == JOptionPane.YES_OPTION) {
					System.out.println("again calling linux");

					linux();
				} else if (result == JOptionPane.NO_OPTION) {

					websignerResponse.setCloseAction("canceled");
					pwd.setVisible(false);
					pwd.dispose();
					statuscheck = true;

				}
			}

			// A null status puts a message row in the table and returns before the dialog is
			// positioned.
			if (null == initStatus) {
				jTableWindows.setModel(Util.getMessageDefaultTableModel(
						"Windows Store init failed", ""));
				return;
			}

			TableEntriesBean tableEntries;

			// The third argument is passed as null, so the request's certificate type is not
			// applied on this path.
			tableEntries = linuxStore.getTableEntries(
                                    websignerRequest.isEnableExpiryCheck(),
                                    websignerRequest.getRegexFilterIssuerName(), null);

			if (tableEntries != null) {

				jTableWindows.setModel(tableEntries.getTableModel());

			} else {
				jTableWindows.setModel(Util.getMessageDefaultTableModel("Error",
						"Could't get the certificate from windows store"));
			}

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

			setLocation(screenSize.width / 2 - getWidth() / 3,
					screenSize.height / 2 - getHeight() / 3);

		} else if (pwd.getSelectedOption().equalsIgnoreCase("CANCEL")) {
			websignerResponse.setCloseAction("canceled");
			pwd.setVisible(false);
			pwd.dispose();
			statuscheck = true;
			JOptionPane.showMessageDialog(this, "Password prompt canceled.");

		} else if(pwd.getSelectedOption().equalsIgnoreCase("OK")&&pass.length==0){
			websignerResponse.setCloseAction("canceled");
			pwd.setVisible(false);
			statuscheck = true;
			JOptionPane.showMessageDialog(this, "Password cannot be empty.");
			System.out.println("again calling linux");
			linux();
		}

	}

	public void setWebsignerRequest(WebsignerRequest websignerRequest) {
		this.websignerRequest = websignerRequest;
	}

	public void setWebsignerResponse(WebsignerResponse websignerResponse) {
		this.websignerResponse = websignerResponse;
	}

	/**
	 * Builds the widgets, wires their listeners to the handler methods below, and lays out logo,
	 * certificate tab, button row and footer.
	 */
	private void initComponents() {
		this.jLabel1 = new JLabel();
		this.jLabel4 = new JLabel();
		this.jLabel2 = new JLabel();
		this.jTabbedPane = new JTabbedPane();
		this.jLayeredPaneWindows = new JLayeredPane();
		this.jScrollPane3 = new JScrollPane();
		this.jTableWindows = new JTable();
		this.viewCertificate = new JButton();
		this.jButtonSign = new JButton();
		this.jButtonCancel = new JButton();
		this.jLabel3 = new JLabel();
		this.jLabel5 = new JLabel();

		this.jLabel1.setText("jLabel1");

		this.jLabel4.setText("jLabel4");

		this.jLabel2.setText("jLabel2");

		// Closing is routed through formWindowClosing so the response records "canceled" instead
		// of the window simply vanishing.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		this.jTabbedPane.setFont(new Font("Calibri", Font.PLAIN, 12));
		this.jTabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jTabbedPaneStateChanged(evt);
			}
		});

		this.jTableWindows.setFocusable(false);
		this.jTableWindows.setRowHeight(20);
		// Single selection keeps getSelectedRow meaningful as the one alias to sign with.
		this.jTableWindows.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.jTableWindows.getTableHeader().setReorderingAllowed(false);
		this.jTableWindows.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				jTableWindowsMouseClicked(evt);
			}

			public void mousePressed(MouseEvent evt) {
				jTableWindowsMousePressed(evt);
			}

			public void mouseReleased(MouseEvent evt) {
				jTableWindowsMouseReleased(evt);
			}
		});
		this.jScrollPane3.setViewportView(this.jTableWindows);
		this.jTableWindows.getColumnModel().getSelectionModel()
				.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		this.jLayeredPaneWindows.add(this.jScrollPane3);
		// The layered pane has no layout manager, so the scroll pane needs explicit bounds to be
		// visible at all.
		this.jScrollPane3.setBounds(0, 0, 500, 100);

		this.jTabbedPane.addTab("Certificate store", this.jLayeredPaneWindows);

		this.viewCertificate.setFont(new Font("Calibri", Font.PLAIN, 12));
		this.viewCertificate.setText("View Certificate");
		this.viewCertificate.setToolTipText("View Certificate Details");
		this.viewCertificate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				viewCertificateActionPerformed(evt);
			}
		});
		this.jButtonSign.setFont(new Font("Calibri", Font.PLAIN, 12));
		this.jButtonSign.setText("Sign");
		this.jButtonSign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonSignActionPerformed(evt);
			}
		});
		this.jButtonCancel.setFont(new Font("Calibri", Font.PLAIN, 12));
		this.jButtonCancel.setText("Cancel");

		this.jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonCancelActionPerformed(evt);
			}
		});
		this.jLabel3.setBackground(new Color(255, 255, 255));
		this.jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);

		// The image must be on the classpath under /images for the dialog to build.
		this.jLabel3
				.setIcon(new ImageIcon(
						getClass().getResource("/images/MCA_logo.jpg")));
		this.jLabel3.setOpaque(true);

		this.jLabel5.setText("Copyright © 2017-18. Sample Trust Corp. All Rights Reserved");

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally the buttons sit right-aligned after a stretchable gap with fixed 94-pixel
		// widths, and the logo and tabs share one column; vertically the order is logo, tabs,
		// buttons, footer.
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.LEADING)
				.add(layout
						.createSequentialGroup()
						.addContainerGap()
						.add(layout
								.createParallelGroup(GroupLayout.LEADING)
								.add(GroupLayout.TRAILING,
										layout.createSequentialGroup()
												.add(this.viewCertificate)
												.addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.add(this.jButtonSign, GroupLayout.PREFERRED_SIZE, 94,
														GroupLayout.PREFERRED_SIZE)
												.add(18, 18, 18)
												.add(this.jButtonCancel, GroupLayout.PREFERRED_SIZE, 94,
														GroupLayout.PREFERRED_SIZE).add(14, 14, 14))
								.add(layout
										.createSequentialGroup()
										.add(layout
												.createParallelGroup(GroupLayout.LEADING, false)
												.add(this.jLabel3, GroupLayout.DEFAULT_SIZE, 507,
														Short.MAX_VALUE)
												.add(this.jTabbedPane))
										.add(0, 10, Short.MAX_VALUE))))
				.add(GroupLayout.TRAILING,
						layout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.add(this.jLabel5, GroupLayout.PREFERRED_SIZE, 292, GroupLayout.PREFERRED_SIZE)
								.addContainerGap()));

		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout
						.createSequentialGroup().add(this.jLabel3)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(this.jTabbedPane, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(layout.createParallelGroup(GroupLayout.BASELINE)
								.add(this.jButtonSign).add(this.jButtonCancel)
								.add(this.viewCertificate)).addPreferredGap(LayoutStyle.RELATED)
						.add(this.jLabel5).add(4, 4, 4)));

		// Sizes the dialog to its layout; the constructor's centring math reads getWidth and
		// getHeight after this.
		pack();
	}

	/**
	 * Resolves the selected row to an alias, gets its KeystoreEntry, extracts certificate fields,
	 * optionally signs the TBS, fills the response with details, host addresses and an XML
	 * summary, then hides the dialog.
	 */
	private void jButtonSignActionPerformed(ActionEvent evt) {

		String alias = null;

		// The layered pane is the only tab, so this holds whenever the dialog is showing.
		if (this.jLayeredPaneWindows.isVisible()) {

			if (osName.startsWith("Windows")) {

				System.out.println("Windows Tab Selected");

				int selectedRow = jTableWindows.getSelectedRow();
				// getSelectedRow returns -1 when nothing is selected, which the lower bound
				// catches.
				if (selectedRow >= windowsStore.getAliasesList().size()
						|| selectedRow < 0) {
					System.out.println("Please select a valid certificate");
					JOptionPane.showMessageDialog(this,
							"Please select the certificate");
					return;
				}
				String selectedAlias = windowsStore.getAliasesList().get(
						selectedRow);
				System.out.println("Alias:: " + selectedAlias);
				alias = selectedAlias;
				// The dialog is passed as parent so the store can show its own prompts over it.
				keystoreEntry = windowsStore.getKeyStoreEntry(alias, this);
			} else {
				System.out.println("Linux Tab Selected");

				int selectedRow = jTableWindows.getSelectedRow();
				if (selectedRow >= linuxStore.getAliasesList().size()
						|| selectedRow < 0) {
					System.out.println("Please select a valid certificate");
					JOptionPane.showMessageDialog(this,
							"Please select the certificate");
					return;
				}
				String selectedAlias = linuxStore.getAliasesList().get(
						selectedRow);
				System.out.println("Alias:: " + selectedAlias);
				alias = selectedAlias;
				keystoreEntry = linuxStore.getKeyStoreEntry(null, alias, this);

			}

		}

		// A missing or not-ready entry shows a message and leaves the dialog open for another
		// choice.
		if (keystoreEntry == null) {
			JOptionPane.showMessageDialog(this,
					"Unable to get the Keystore");

			return;
		}
		if (keystoreEntry.isReady() == false) {
			JOptionPane.showMessageDialog(this,
					"Unable to get the Keystore");
			return;
		}
		
		String commonName = null;
		String serialNumber = null;
		String subjectDN = null;
		String expiryDate = null;
		String issuedDate = null;
		String issuerCommonName = null;
		String country = null;
		String email = null;
		String getBytes = null;
		String certificateClass = null;
		// Formats dates as two-digit day, abbreviated month name in the default locale, and
		// four-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		String panCertSerialNumber = null;

	if (keystoreEntry != null && keystoreEntry.getCertificate() != null) {
		try {

			X509Certificate cert = keystoreEntry.getCertificate();

			cert.getSubjectX500Principal();
			// The subject DN string is re-parsed so attributes can be looked up by OID; a missing
			// subject CN becomes placeholder text, while missing issuer CN, country or email
			// become null.
			X509Name x509Name = new X509Name(cert.getSubjectDN().getName());

			commonName = x509Name.getValues(X509Name.CN).size() > 0 ? x509Name
					.getValues(X509Name.CN).get(0).toString()
					: "Could not be retrieved";
			serialNumber = cert.getSerialNumber().toString();
			issuedDate = sdf.format(cert.getNotBefore());
			expiryDate = sdf.format(cert.getNotAfter());
			System.out.println(issuedDate + "subjectName" + expiryDate);

			X509Name issuerX509Name = new X509Name(cert.getIssuerDN().getName());
			issuerCommonName = issuerX509Name.getValues(X509Name.CN).size() > 0 ? issuerX509Name
					.getValues(X509Name.CN).get(0).toString() : null;

			country = x509Name.getValues(X509Name.C).size() > 0 ? x509Name
					.getValues(X509Name.C).get(0).toString() : null;
			email = x509Name.getValues(X509Name.E).size() > 0 ? x509Name
					.getValues(X509Name.E).get(0).toString() : null;

			publickey = Base64.encodeBase64String(cert.getEncoded());
			certificateClass = Util.getCertificateClass(cert);

			System.out.println("certificateClass::" + certificateClass);

			System.out.println("textOrFile----->" + textOrFile);

			// A null TBS throws inside this try and is handled by the catch below as a signature
			// failure.
			if (!(toBeSignedData.equals("") || toBeSignedData.isEmpty())) {
				PKCS7Generator pKCS7Generator = new PKCS7Generator(alias,
						toBeSignedData, keystoreEntry, textOrFile);
				pkcs7Base64Encoded = pKCS7Generator.generator();
			}
			

		} catch (Exception ex) {

			System.out.println("Error : " + ex);
			ex.printStackTrace();
			// Yes returns with the dialog still open so the user can retry; No or closing the
			// prompt records "failed" and hides the dialog.
			int result = JOptionPane.showConfirmDialog(this,
					"Signature Failed", "Error",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE);
			if (result == JOptionPane.YES_OPTION) {
				return;
			}

			websignerResponse.setCloseAction("failed");
			setVisible(false);
			return;

		}
	}
	// The response gets certificate details even if the signature check below then fails.
	websignerResponse.setCommonName(commonName);
	websignerResponse.setSerialNumber(serialNumber);
	websignerResponse.setIssuerCommonName(issuerCommonName);
	websignerResponse.setSubjectDN(subjectDN);
	websignerResponse.setIssuedDate(issuedDate);
	websignerResponse.setExpiryDate(expiryDate);
	websignerResponse.setEmail(email);
	websignerResponse.setCountry(country);
	websignerResponse.setCertificateClass(certificateClass);
	websignerResponse.setPublicKey(publickey);
	
	// getting system details
	getSystemdetails();
	// writing to xml
	writeFile(commonName,serialNumber,issuedDate,expiryDate,issuerCommonName,country,email);
	
	
		
	// When a TBS was given, an empty or null signature records "failed" but leaves the dialog
	// open.
	if (!(toBeSignedData.equals("") || toBeSignedData.isEmpty())) {

		if (pkcs7Base64Encoded == null || pkcs7Base64Encoded.length() == 0) {

			JOptionPane.showMessageDialog(this, "Signature Cancelled/Failed");
			websignerResponse.setCloseAction("failed");
			return;
		}

		if (pkcs7Base64Encoded != null) {
			this.websignerResponse.setSignature(pkcs7Base64Encoded); // signdata
			System.out.println("Signed Data::" + pkcs7Base64Encoded);
		}

		if (websignerResponse == null) {
			System.out.println("WebsignerRespnose is null");
			JOptionPane.showMessageDialog(this, "WebsignerRespnose is null");
			return;
		}		
	}
		
		if (websignerResponse.getApplet() != null ) 
		{
		}

		
		// Hiding the modal dialog releases the constructor's blocked setVisible call, returning
		// control to the caller.
		setVisible(false);
	}
	

	/**
	 * After a Yes, the dialog records "canceled" and hides only when the response has an applet
	 * set; otherwise it stays open unchanged.
	 */
	private void jButtonCancelActionPerformed(ActionEvent evt) {
		System.out.println(getSize());
		int result = JOptionPane.showConfirmDialog(this,
				"Do you want to exit from Web Signer?", "Cancel",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		if (result == JOptionPane.YES_OPTION) {

			if (websignerResponse == null) {

				return;
			}

			if (websignerResponse.getApplet() != null)  {
				websignerResponse.setCloseAction("canceled");
				setVisible(false);
			} 
		}

	}

	/**
	 * Accepts names ending in .p12, .P12, .pfx or .PFX plus directories so a chooser can navigate;
	 * a name ending in ".Pfx" is rejected because only these four exact suffixes match.
	 */
	private static class P12Filter extends FileFilter {

		public boolean accept(File f) {
			return f.getName().endsWith(".p12") || f.getName().endsWith(".P12")
					|| f.getName().endsWith(".pfx")
					|| f.getName().endsWith(".PFX") || f.isDirectory();
		}

		public String getDescription() {
			return "P12/PFX Files";
		}
	}

	private void jTabbedPaneStateChanged(ChangeEvent evt) {
	}

	/**
	 * Uses the same row-to-alias mapping as the sign handler and opens a CertViewer with no owner
	 * window; any exception is only logged.
	 */
	private void viewCertificateActionPerformed(ActionEvent evt) {

		String alias = null;

		if (this.jLayeredPaneWindows.isVisible()) {

			
				int selectedRow = jTableWindows.getSelectedRow();
				List<String> aliasesList = osName.startsWith("Windows") ? windowsStore.getAliasesList() : linuxStore.getAliasesList();
				if (selectedRow >= aliasesList.size()
						|| selectedRow < 0) {
					System.out.println("Please select a certificate");
					JOptionPane.showMessageDialog(this,
							"Please select the certificate");
					return;
				}
				String selectedAlias = aliasesList.get(
						selectedRow);
				alias = selectedAlias;

				Certificate certificate = null;

				try {
					certificate = osName.startsWith("Windows") ? windowsStore.getCertificate(alias) : linuxStore.getCertificate(alias);

					if (certificate != null) {
						X509Certificate x509Certificate = (X509Certificate) certificate;

						certViewer = new CertViewer( null, x509Certificate);

						// The viewer is hidden rather than disposed when its window closes.
						certViewer.addWindowListener(new WindowAdapter() {
							public void windowClosing(WindowEvent e) {
								certViewer.setVisible(false);
							}
						}

						);

						certViewer.setVisible(true);

					}
				} catch (Exception ex) {
					Logger.getLogger(Websigner.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			} 

	}

	private void jTableWindowsMouseReleased(MouseEvent evt) {
	}

	private void jTableWindowsMousePressed(MouseEvent evt) {
	}

	private void jTableWindowsMouseClicked(MouseEvent evt) {
	}

	/**
	 * Hiding the modal dialog unblocks the constructor; the response is marked "canceled"
	 * afterwards, which overwrites any earlier close action.
	 */
	private void formWindowClosing(WindowEvent evt) {

		setVisible(false);
		dispose();

		websignerResponse.setCloseAction("canceled");
	}

	/**
	 * Builds a bare dialog with the no-argument constructor and collects host details.
	 */
	public static void main(String args[]) {
		Websigner obj = new Websigner();
		obj.getSystemdetails();
		
	}

	private JButton jButtonCancel;
	private JButton jButtonSign;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLayeredPane jLayeredPaneWindows;
	private JScrollPane jScrollPane3;
	private JTabbedPane jTabbedPane;
	private JTable jTableWindows;
	private JButton viewCertificate;

	/**
	 * Repeats the password prompt until a P12 file yields table entries; a null init status
	 * prompts again, and a CancelException from the prompt shows a message and stops.
	 */
	private void updateJTableP12(String absolutePath) {

		TableEntriesBean tableEntries = null;
		char[] password = null;
		try {
			while (tableEntries == null) {
				password = P12Store.askPassword(this, "Password Required");
				System.out.println(password.length + "password tochar "
						+ password.toString());
				if (password == null) {
					return;
				}
				p12Store = new P12Store();

				String initStataus = p12Store.init(absolutePath, password);

				if (initStataus == null) {
					continue;
				}

				// Mirrors the constructor's choice between the three- and four-argument overloads.
				if (this.websignerRequest.getCertificateClass() == null) {

					tableEntries = p12Store.getTableEntries(
							websignerRequest.isEnableExpiryCheck(),
							websignerRequest.getRegexFilterIssuerName(),
							websignerRequest.getCertificateType());

				} else {

					tableEntries = p12Store.getTableEntries(
							websignerRequest.isEnableExpiryCheck(),
							websignerRequest.getRegexFilterIssuerName(),
							websignerRequest.getCertificateType(),
							websignerRequest.getCertificateClass());

				}

				if (tableEntries != null) {
					System.out.println("Adding to Table Entries");
					return;
				}
				System.out.println("Retrying...");
			}
		} catch (CancelException ex) {
			System.out.println("UPDATE TABLE");
			JOptionPane.showMessageDialog(this,
					"Password cancelled by user, so couldn't get the password");

			return;
		}
	}

	/**
	 * Collects the local host's IP address and the hardware address of every interface that has
	 * one, then stores both trimmed in the response.
	 */
	public void getSystemdetails() {
		String ipaddress = "";
		String macaddress = "";
		try {
		InetAddress ip = InetAddress.getLocalHost();
		
		
		ipaddress= ip.getHostAddress();
		
		Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
		while(networks.hasMoreElements())
		{
			NetworkInterface network = networks.nextElement();
			byte[] mac = network.getHardwareAddress();
			// Interfaces without a hardware address, such as loopback, return null and are
			// skipped.
			if(mac!=null)
			{
				StringBuilder sb = new StringBuilder();
				for(int i=0;i<mac.length;i++)
				{
					// Each byte prints as two uppercase hex digits with dashes between them; a
					// negative byte such as -85 prints as "AB" because the formatter treats it as
					// unsigned.
					sb.append(String.format("%02X%s", mac[i],(i<mac.length-1)?"-":""));
				}
				// Addresses are newline-separated; the final trim drops the trailing newline.
				macaddress = macaddress+sb.toString()+"\n";
			}
		}
		}
		catch(UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch(SocketException e)
		{
			e.printStackTrace();
		}

		// If an exception stopped collection early, whatever was gathered so far, possibly empty
		// strings, is stored.
		websignerResponse.setIPaddress(ipaddress.trim());
		websignerResponse.setMACaddress(macaddress.trim());
	}
	/**
	 * Builds an XML summary in memory with one element per field, writing "NA" for any null value,
	 * and stores the text in the response rather than on disk.
	 */
	public void writeFile(String commonname,String serialNumber,String issuedDate,String expiryDate,String issuerCommonName,String country,String email)
	{
		String xmldata="";
		String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n";
	    ByteArrayOutputStream xmlStream = new ByteArrayOutputStream();
	    try {
	     xmlStream.write(xmlHeader.getBytes());
	     xmlStream.write("<Certificate>\n".getBytes());
	     if(commonname != null)
	     {
	    	 xmlStream.write(("<CommonName>"+commonname+"</CommonName>\n").getBytes());
	     }
	     else
	     {
	    	 xmlStream.write(("<CommonName>"+"NA"+"</CommonName>\n").getBytes());
	     }
	     if(serialNumber != null)
	     {
	    	 xmlStream.write(("<SerialNumber>"+serialNumber+"</SerialNumber>\n").getBytes());
	     }
	     else
	     {
	    	 xmlStream.write(("<SerialNumber>"+"NA"+"</SerialNumber>\n").getBytes());
	     }
	     if(issuedDate != null)
	     {
	    	 xmlStream.write(("<IssuedDate>"+issuedDate+"</IssuedDate>\n").getBytes());
	     }
	     else
	     {
	    	 xmlStream.write(("<IssuedDate>"+"NA"+"</IssuedDate>\n").getBytes());
	     }
	     if(expiryDate != null)
	     {
	    	 xmlStream.write(("<ExpiryDate>"+expiryDate+"</ExpiryDate>\n").getBytes());
	     }
	     else
	     {
	    	 xmlStream.write(("<ExpiryDate>"+"NA"+"</ExpiryDate>\n").getBytes());
	     }
	     if(issuerCommonName != null)
	     {
	    	 xmlStream.write(("<IssuerCommonName>"+issuerCommonName+"</IssuerCommonName>\n").getBytes());
	     }
	     else
	     {
	    	 xmlStream.write(("<IssuerCommonName>"+"NA"+"</IssuerCommonName>\n").getBytes());
	     }
	     if(country != null)
	     {
	    	 xmlStream.write(("<Country>"+country+"</Country>\n").getBytes());
	     }
	     else
	     {
	    	 xmlStream.write(("<Country>"+"NA"+"</Country>\n").getBytes());
	     }
	     if(email != null)
	     {
	    	 xmlStream.write(("<Email>"+email+"</Email>\n").getBytes());
	     }
	     else
	     {
	    	 xmlStream.write(("<Email>"+"NA"+"</Email>\n").getBytes());
	     }
	     
	     xmlStream.write(("</Certificate>").getBytes());
	     xmlStream.close();
	      
	     // The in-memory stream is decoded as UTF-8 to produce the string handed to the response.
	     xmldata = xmlStream.toString("UTF-8");
	     
	    } catch (Exception exception) 
	    {
	    	// Any write or decode failure replaces the XML with this fixed error text.
	    	xmldata = "Error in File creation";
	     System.out.println(exception);
	    }
	    
	    System.out.println(xmldata);
	    websignerResponse.setXMLdetails(xmldata);
	}

}

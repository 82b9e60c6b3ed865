/*
 * Opens a PKCS#12 file as the keystore behind the inherited WindowsStore methods, so listing
 * entries and reading keys work as they do for the system store. askPassword collects the file
 * password through a modal prompt before init is called.
 */
package emas.sign;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * A PKCS#12 (.p12/.pfx) file used as a certificate store.
 */
public class P12Store extends WindowsStore {

    public static char[] askPassword(Component parent, String title) throws CancelException {
        JPasswordField passwordField = new JPasswordField(20);
        int option = JOptionPane.showConfirmDialog(parent, passwordField, title, JOptionPane.OK_CANCEL_OPTION);
        // Both Cancel and closing the prompt return something other than OK_OPTION, so either one
        // throws CancelException.
        if (option != JOptionPane.OK_OPTION) {
            throw new CancelException();
        }
        return passwordField.getPassword();
    }

    public String init(String path, char[] password) {
        try (FileInputStream stream = new FileInputStream(path)) {
            return load("PKCS12", stream, password);
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable file ends here with null, which is the same result load
            // gives when the keystore cannot be opened.
            return null;
        }
    }
}

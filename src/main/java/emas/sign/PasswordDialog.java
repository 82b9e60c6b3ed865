/*
 * Modal PIN dialog. The constructor lays it out, and the caller then shows it; setVisible(true)
 * blocks until OK or Cancel hides it. After that the caller reads getSelectedOption and
 * getPassword. OK records "OK". Cancel and closing the window leave the default "CANCEL" in place,
 * so the caller only needs to check one value to tell whether the user confirmed.
 */
package emas.sign;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Modal prompt for the token PIN: OK (or Enter) and Cancel.
 */
public class PasswordDialog extends JDialog {

    private JPasswordField passwordField = new JPasswordField(20);
    /**
     * This starts as "CANCEL" and is never reset, so any way of closing the dialog other than OK
     * reports CANCEL, as long as OK has not been pressed before on this instance.
     */
    private String selectedOption = "CANCEL";

    public PasswordDialog(JDialog owner, String message) {
        super(owner, "Password", true);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectedOption = "OK";
                // Hiding the dialog ends the modal wait in the caller's setVisible(true). The
                // dialog is not disposed, so the password can still be read afterwards.
                setVisible(false);
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        });
        JPanel fields = new JPanel(new BorderLayout(5, 5));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        fields.add(new JLabel(message), BorderLayout.NORTH);
        fields.add(passwordField, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // With OK as the default button, pressing Enter in the password field acts the same as
        // clicking OK.
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
    }

    public char[] getPassword() {
        // JPasswordField returns a new char array on every call, so the caller owns the copy it
        // receives.
        return passwordField.getPassword();
    }

    public String getSelectedOption() {
        return selectedOption;
    }
}

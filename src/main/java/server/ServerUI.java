/*
 * The main service window. It shows a read-only log that other code appends lines to through
 * prinln. restartServer starts a new ChatServer on the given port and gives it this window.
 * Closing the window exits the JVM.
 */
package server;

import java.net.UnknownHostException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The emSigner service window: shows what ChatServer logs.
 */
public class ServerUI extends JFrame {

	JTextArea textArea = new JTextArea(12, 40);

	public ServerUI() {
		super("emSigner");
		textArea.setEditable(false);
		getContentPane().add(new JScrollPane(textArea));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setVisible(true);
	}

	public void prinln(String line) {
		// Every call adds a newline after the text, so each call shows as one log line.
		textArea.append(line + "\n");
	}

	public void restartServer(int port) {
		try {
			new ChatServer(port, this).start();
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		}
	}
}

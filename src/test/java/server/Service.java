package server;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Test helper: the started service, a page that sends it a request, and a hand that answers its dialogs.
 */
public class Service {

	static ServerUI ui;
	static int port;

	// the service as ChatServer.main starts it, once a JVM, on a free port
	public static synchronized int start() throws Exception {
		// Only the first call starts the service; later calls, serialised by synchronized, reuse
		// its port.
		if (ui == null) {
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			ui = new ServerUI();
			ui.restartServer(port);
			// Waits at most 100 × 100 ms, about 10 seconds, for the port to accept, then returns
			// either way.
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("localhost", port)) {
					break;
				} catch (Exception notYet) {
					Thread.sleep(100);
				}
			}
		}
		return port;
	}

	// sends one request as a page does, after checking the status message; get() gives the reply
	public static FutureTask<String> send(String request) throws Exception {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		WebSocketClient client = new WebSocketClient(new URI("ws://localhost:" + start())) {
			public void onOpen(ServerHandshake handshake) {
			}
			public void onMessage(String message) {
				messages.add(message);
			}
			public void onClose(int code, String reason, boolean remote) {
			}
			public void onError(Exception ex) {
			}
		};
		client.connectBlocking();
		// The first message must be the status greeting, within 10 seconds; the reply is the
		// message after it.
		assertEquals("status = success\nport = " + port + "\nversion = 1.1", messages.poll(10, TimeUnit.SECONDS));
		client.send(request);
		// Polled on its own thread so the caller can answer dialogs before calling get(), which
		// yields null if no reply comes within 120 seconds.
		FutureTask<String> reply = new FutureTask<String>(() -> messages.poll(120, TimeUnit.SECONDS));
		new Thread(reply).start();
		return reply;
	}

	// waits for a showing component of that type that passes the test
	public static <T extends Component> T find(Class<T> type, Predicate<T> test) throws InterruptedException {
		// Gives up after 300 × 100 ms, about 30 seconds.
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				T found = search(window, type, test);
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	private static <T extends Component> T search(Component c, Class<T> type, Predicate<T> test) {
		// Hidden components are skipped, so windows left from earlier tests do not match; the
		// first match in depth-first order wins.
		if (c.isShowing() && type.isInstance(c) && test.test(type.cast(c))) {
			return type.cast(c);
		}
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			T found = search(child, type, test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// presses the button of that text in the window of the component
	public static void press(Component in, String text) throws InterruptedException {
		Window window = in instanceof Window ? (Window) in : SwingUtilities.getWindowAncestor(in);
		AbstractButton button = find(AbstractButton.class,
				b -> text.equals(b.getText()) && SwingUtilities.getWindowAncestor(b) == window);
		// The click runs on the event thread, and invokeLater keeps the test thread from being
		// held while it opens or closes a modal dialog.
		SwingUtilities.invokeLater(button::doClick);
	}

	// answers the message box that says the message, and waits until it is gone
	public static void answer(String message, String button) throws InterruptedException {
		JOptionPane pane = find(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(message));
		press(pane, button);
		gone(pane);
	}

	// types the PIN into the password prompt and presses OK
	public static void pin(String pin) throws Exception {
		JPasswordField field = find(JPasswordField.class, f -> true);
		SwingUtilities.invokeAndWait(() -> field.setText(pin));
		press(field, "OK");
		gone(field);
	}

	public static void gone(Component c) throws InterruptedException {
		// There is no time limit here.
		while (c.isShowing()) {
			Thread.sleep(50);
		}
	}

	// the certificate table of the open signing dialog of that class
	public static JTable table(Class<? extends Window> dialog) throws InterruptedException {
		return find(JTable.class, t -> dialog.isInstance(SwingUtilities.getWindowAncestor(t)));
	}

	// picks Test Signer in the open signing dialog of that class and presses the button
	public static void pick(Class<? extends Window> dialog, String button) throws Exception {
		JTable table = table(dialog);
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				// Each match replaces the selection, so with several matching rows the last is
				// picked.
				if ("Test Signer".equals(table.getValueAt(row, 0))) {
					table.setRowSelectionInterval(row, row);
				}
			}
		});
		press(table, button);
	}

	// the reply's key=value lines, with its first line as Signature when no line says it
	public static Properties lines(String reply) throws IOException {
		Properties lines = new Properties();
		lines.load(new StringReader(reply));
		// Existing Signature lines win, since putIfAbsent never overwrites them.
		lines.putIfAbsent("Signature", reply.split("\n")[0]);
		return lines;
	}
}

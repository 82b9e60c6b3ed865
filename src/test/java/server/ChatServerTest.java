/*
 * Checks the service's request handling and how it starts. Unknown or missing methods get "invalid
 * request", and connections are logged. Only loopback addresses reach the port. When the port is
 * taken, a message box shows and the process exits with 0; that case runs in a child JVM.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.Test;

public class ChatServerTest {

	@Test
	public void serviceGreetsLogsAndRefusesUnknownMethod() throws Exception {
		// An unknown method is refused, and the connection shows in the service's log area.
		assertEquals("invalid request", Service.send("method=verifyDoc\ndatatosign=x").get());
		assertTrue(Service.ui.textArea.getText().contains("127.0.0.1 connected to the server"));
		// A request with no method line is refused the same way.
		assertEquals("invalid request", Service.send("datatosign=x").get());
		// no address of this machine but its loopback reaches the service
		NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses).filter(a -> !a.isLoopbackAddress())
				.forEach(a -> assertThrows(IOException.class, () -> new Socket().connect(new InetSocketAddress(a, Service.port), 2000)));
	}

	// a second emSigner on a taken port: the message box, then the process ends
	@Test
	public void takenPortEndsTheService() throws Exception {
		// Holding this socket keeps the port taken for the child process.
		try (ServerSocket taken = new ServerSocket(0)) {
			File log = File.createTempFile("emsigner", ".log");
			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), TakenPort.class.getName(), "" + taken.getLocalPort())
					.redirectErrorStream(true).redirectOutput(log).start();
			// The child ends with exit code 0 even though the service failed to start.
			assertEquals(0, process.waitFor());
			assertTrue(new String(Files.readAllBytes(log.toPath())).contains("shown: Failed to start emSigner service"));
		}
	}

	public static class TakenPort {
		public static void main(String[] args) throws Exception {
			// The taken port is set as the service's first port before main runs.
			ChatServer.ports[0] = Integer.parseInt(args[0]);
			// A watcher thread finds the message box, prints its message for the log check and
			// presses OK so that the process can end.
			new Thread(() -> {
				try {
					JOptionPane pane = Service.find(JOptionPane.class, p -> true);
					System.out.println("shown: " + pane.getMessage());
					Service.press(pane, "OK");
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}).start();
			ChatServer.main(args);
		}
	}
}

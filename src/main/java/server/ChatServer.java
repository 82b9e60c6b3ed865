/*
 * Runs a loopback WebSocket service that logs to a ServerUI console. When a client connects, it
 * sends that client a status text, and it answers each text message with the result of
 * emsignerParser. A server-level error moves the service to the next listed port or ends the
 * process.
 */
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

import org.dalvetix.emsignerParser;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * WebSocket server that passes each incoming request to the emSigner parser
 * and sends the result back to the client.
 */
public class ChatServer extends WebSocketServer {

	/**
	 * Static, so the count of failed starts is shared by all ChatServer instances.
	 */
	static int attempts=0;
	/**
	 * Only one port is listed, so after a failed start on 2015, attempts becomes 1 and ports[1]
	 * throws, which closeUI's catch handles.
	 */
	static int[] ports = { 2015 };
	ServerUI console;
	int portNumber = 0;
	static String version="1.1";
	public ChatServer(int port,ServerUI parent) throws UnknownHostException {
		// a local service: only this machine reaches it
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		console=parent;
		this.portNumber = port;
	}
	/**
	 * This constructor leaves console null and portNumber 0, while the logging callbacks need
	 * console set.
	 */
	public ChatServer(InetSocketAddress address) {
		super( address );
	}

	@Override
	public void onOpen( WebSocket conn, ClientHandshake handshake ) {
		// For port 2015 this sends "status = success\nport = 2015\nversion = 1.1".
		String status="status = success\nport = " + portNumber+"\n"+"version = "+version;
		conn.send(status);
		console.prinln(conn.getRemoteSocketAddress().getAddress().getHostAddress() + " connected to the server" );
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {

		console.prinln(conn + " disconnected from server." );

	}

	@Override
	public void onMessage( WebSocket conn, String message ) {
		// A new parser is created for each message, so no parser state carries over between
		// requests.
		emsignerParser parser=new emsignerParser();
		console.prinln("Request started");
		String response=parser.ParseRequest(message);
		console.prinln(response);
		conn.send(response);
	}

	public void onFragment( WebSocket conn, Framedata fragment ) {
		console.prinln( "received fragment: " + fragment );
	}

	public static void main(String[] args) throws InterruptedException , IOException {
		new ServerUI().restartServer(ports[0]);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
		// Errors tied to a connection are only logged, while a null connection leads to closeUI.
		if( conn != null ) {
			console.prinln("some errors like port binding failed may not be assignable to a specific websocket");
		} else {
			closeUI();
		}
	}
	public void closeUI(){
		try{
			// try the next configured port; give up once the list is exhausted
			if(attempts<=4){
				System.out.println("Failed to start server in port " + portNumber);
				attempts=attempts+1;
				console.restartServer(ports[attempts]);
			}
			else{
				JOptionPane.showMessageDialog(console, "Failed to start emSigner service", "emSigner", JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			JOptionPane.showMessageDialog(console, "Failed to start emSigner service", "emSigner", JOptionPane.ERROR_MESSAGE);
			System.exit(0);			
		}
	}
}

/*
 * Drives the PIN prompt through empty, wrong and canceled entries, for both document and PDF
 * requests, and checks each reply. The steps run in order in one test: each request ends before
 * the next is sent.
 */
package emas;

import static org.junit.Assert.assertEquals;

import emas.sign.Websigner;

import java.util.concurrent.FutureTask;

import javax.swing.JPasswordField;

import org.junit.Test;

import server.Service;

// one JVM: a wrong PIN is only refused before the first login of the process
public class PinPromptTest {

	/**
	 * A details-only PDF request with an empty document, used here just to reach the PIN prompt.
	 */
	static final String PDF = "method=signPdf\nsignaction=5\ndatatosign=\noutputpath=\nsigntype=sign\n"
			+ "coordinate=\npageNo=\nexpirycheck=true\nissuername=\ncerttype=ALL\ncertclass=0\n";

	@Test
	public void emptyWrongAndCanceledPins() throws Exception {
		// The datatosign line added after DOC's empty one is the one signed, as the check on "pin"
		// at the end shows.
		FutureTask<String> reply = Service.send(SignDocTest.DOC + "datatosign=pin");
		Service.pin("9999");
		// No to the retry question ends the request as canceled.
		Service.answer("Wrong password", "No");
		assertEquals("signing canceled", reply.get());

		reply = Service.send(PDF);
		// An empty PIN gives a message and then the prompt again, before any wrong-PIN check.
		Service.pin("");
		Service.answer("Password cannot be empty.", "OK");
		Service.pin("9999");
		Service.answer("Wrong password", "No");
		assertEquals("signing canceled", reply.get());

		reply = Service.send(SignDocTest.DOC + "datatosign=pin");
		Service.pin("");
		Service.answer("Password cannot be empty.", "OK");
		Service.pin("9999");
		// Yes brings the prompt back, and the right PIN then opens the certificate dialog.
		Service.answer("Wrong password", "Yes");
		Service.pin("1234");
		Service.pick(Websigner.class, "Sign");
		SignDocTest.verify(Service.lines(reply.get()), "pin".getBytes());

		reply = Service.send(SignDocTest.DOC);
		// Cancel on the password prompt itself, not on a message box.
		Service.press(Service.find(JPasswordField.class, f -> true), "Cancel");
		Service.answer("Password prompt canceled.", "OK");
		assertEquals("signing canceled", reply.get());
	}
}

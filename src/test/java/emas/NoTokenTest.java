/*
 * Sends a signDoc request and then a PDF request with no token present. It checks that each dialog
 * shows "Windows Store init failed" in its first cell, that Cancel plus Yes closes it, and that
 * each reply reads "signing canceled". Because the store cannot load, the message row takes the
 * place of certificates.
 */
package emas;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.util.concurrent.FutureTask;

import javax.swing.JTable;

import org.junit.Test;

import server.Service;

// run by its own surefire execution, whose SoftHSM has no configuration: no token at all
public class NoTokenTest {

	@Test
	public void bothDialogsSayTheStoreFailed() throws Exception {
		shows(SignDocTest.DOC + "datatosign=x", emas.sign.Websigner.class);
		shows(PinPromptTest.PDF, ralremex.sign.Websigner.class);
	}

	static void shows(String request, Class<? extends Window> dialog) throws Exception {
		FutureTask<String> reply = Service.send(request);
		Service.pin("1234");
		JTable table = Service.table(dialog);
		// The message appears even without Windows, because linux() uses the same text when the
		// store cannot initialize.
		assertEquals("Windows Store init failed", table.getValueAt(0, 0));
		Service.press(table, "Cancel");
		Service.answer("Do you want to exit from Web Signer?", "Yes");
		assertEquals("signing canceled", reply.get());
	}
}

package org.dalvetix;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Reads a request (java.util.Properties text) and hands it to HandleRequest as its method key says.
 */
public class emsignerParser {

	public String ParseRequest(String message) {
		Properties details = new Properties();
		try {
			details.load(new StringReader(message));
		} catch (IOException ex) {
			return "invalid request";
		}
		// A missing method key becomes empty and falls to "invalid request". Keys match
		// case-sensitively.
		String method = details.getProperty("method", "").trim();
		if (method.equals("signDoc")) {
			return new HandleRequest().signDoc(details);
		} else if (method.equals("signPdf")) {
			return new HandleRequest().signPdf(details);
		}
		return "invalid request";
	}
}

package ralremex;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches a document from an https URL for WebsignerPrivilegedAction.
 */
public class HttpsConnection {

    // the response's bytes, or the bytes of "error" on any failure
    public byte[] excutePostHttpsXml(String url) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Closing the empty body sends the POST with no content before the response is read.
            connection.getOutputStream().close();
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Callers compare the body with "error", so this value is their only failure signal.
            return "error".getBytes();
        }
    }
}

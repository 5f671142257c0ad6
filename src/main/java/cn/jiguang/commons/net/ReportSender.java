/*
 * Sends one report as a JSON POST. send wraps the payload with its type and opens a new
 * HttpURLConnection on every call. It reads the URL from the system property each time, so the
 * target can change between sends, as the tests do when they point it at their own server. The
 * connection is disconnected whether the send succeeds or throws.
 */
package cn.jiguang.commons.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends reports to the report server named by the system property {@value #URL_PROPERTY}.
 */
public final class ReportSender {

    public static final String URL_PROPERTY = "jiguang.report.url";

    private static final ReportSender INSTANCE = new ReportSender();

    private ReportSender() {
    }

    public static ReportSender getInstance() {
        return INSTANCE;
    }

    /**
     * POSTs {"type": type, "payload": payload}; throws on a failed connection or a non-2xx answer.
     */
    public void send(JSONObject payload, String type) throws IOException, JSONException {
        // The body is built fully before any connection opens, so a JSONException leaves nothing
        // to disconnect.
        byte[] body = new JSONObject().put("type", type).put("payload", payload).toString()
                .getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // try-with-resources closes the output stream before the status is read, which
            // completes the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // getResponseCode blocks until the server answers; a refused connection throws here or
            // at getOutputStream above.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("report server answered " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}

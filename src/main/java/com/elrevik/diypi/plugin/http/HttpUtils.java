/*
 * Performs blocking HTTP GET or JSON POST calls with HttpURLConnection. request opens the
 * connection through connect and reads the body only on status 200. Any other status, and every
 * exception, becomes null. get and postJson decode the body as UTF-8. connect and readBody are
 * public but throw IOException, so only request and its wrappers never throw.
 */
package com.elrevik.diypi.plugin.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP calls: the body of a 200 answer, else null. They never throw.
 */
public class HttpUtils {
    public static String get(String url) {
        byte[] body = request(url, null);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    public static String postJson(String url, String json) {
        byte[] body = request(url, json);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /** Percent-encodes spaces and what is not ASCII, as Android's own client does. */
    private static String ascii(String url) {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            // Bytes are signed, so every non-ASCII UTF-8 byte is negative and, like space and
            // control bytes, becomes %XX. Example: a space becomes %20 and é (C3 A9) becomes
            // %C3%A9. All other characters pass unchanged.
            out.append(b > ' ' ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
        }
        return out.toString();
    }

    /** GETs, or POSTs the json when it is not null; the body of a 200 answer, else null. */
    public static byte[] request(String url, String json) {
        try {
            HttpURLConnection connection = connect(url, json);
            // Reading the status sends the request; any status but 200, even 201 or 204, gives
            // null.
            byte[] body = connection.getResponseCode() == 200 ? readBody(connection) : null;
            connection.disconnect();
            return body;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Opens the connection; with a json, POSTs it. */
    public static HttpURLConnection connect(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ascii(url)).openConnection();
        // Timeouts are in ms: 5 s to connect and 10 s for each read, so a slow but steady body can
        // take longer in total.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // Without json, the default GET method is kept and no body is written.
        if (json != null) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            // try-with-resources closes the output stream once the JSON bytes are written.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    public static byte[] readBody(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream; it returns 0 only for an empty buffer, which never
            // happens here.
            while ((read = in.read(buffer)) > 0) {
                body.write(buffer, 0, read);
            }
        }
        return body.toByteArray();
    }
}

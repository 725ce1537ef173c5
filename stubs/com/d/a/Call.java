// Stand-in for the outside HTTP client library: one call of a request (no obfuscated name is used for it).
package com.d.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Call {

    private final w client;
    private final y request;

    Call(w client, y request) {
        this.client = client;
        this.request = request;
    }

    /**
     * Sends the request and reads the whole response. An IOException (UnknownHostException,
     * SocketTimeoutException, ...) reaches the caller unchanged though it is not declared.
     */
    public aa a() {
        try {
            URL url = new URL(request.url);
            String backend = System.getProperty("shareg.backend");
            if (backend != null && url.getHost().equals("app.service.example")) {
                url = new URL("http://" + backend + url.getFile());
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(client.connectTimeoutMillis);
            connection.setReadTimeout(client.readTimeoutMillis);
            connection.setRequestMethod(request.method);
            for (String[] header : request.headers) {
                connection.addRequestProperty(header[0], header[1]);
            }
            if (request.body != null) {
                // The whole body is buffered in memory before the connection sends it, while the
                // real client writes it out as the request goes.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                e.d_2 sink = e.n.a(bytes);
                request.body.writeTo(sink);
                sink.close();
                if (request.body.contentType() != null) {
                    connection.setRequestProperty("Content-Type", request.body.contentType().toString());
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    bytes.writeTo(out);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = new byte[0];
            if (in != null) {
                try (InputStream stream = in) {
                    // The whole response body is read before returning, while the real client
                    // returns once the headers arrive and reads the body on demand.
                    body = stream.readAllBytes();
                }
            }
            return new aa(code, connection.getResponseMessage(), new ResponseBody(body));
        } catch (IOException ex) {
            throw Call.<RuntimeException>sneaky(ex);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}

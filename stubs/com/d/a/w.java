// Stand-in for the outside HTTP client library: the client, sending requests with java.net.HttpURLConnection.
package com.d.a;

/**
 * A request to host app.service.example goes, when the system property shareg.backend
 * ("host:port") is set, to http://host:port with the same path and query.
 */
public class w {

    /** Timeouts in milliseconds; the app may change them. */
    public int connectTimeoutMillis = 10_000;
    public int readTimeoutMillis = 10_000;

    /** A call that sends the request when executed. */
    public Call a(y request) {
        return new Call(this, request);
    }
}

/*
 * Performs HTTP GET, POST and PUT requests through HttpURLConnection, plus a PUT written by hand
 * over a plain or TLS socket, each sending the User-Agent given at construction with 7.5-second
 * connect and read timeouts. Calls that return a String read the body through readStream and give
 * null for any status other than 200, while calls that return an InputStream hand the open
 * response stream to the caller. Only the get and post methods and their header variants pass the
 * URL through redirect, so the cysato.service property affects just those. trustAllHosts replaces
 * the static default HTTPS socket factory, which both HttpsURLConnection and putStreamOverSocket
 * use, with one whose DelegatingTrustManager logs each server chain before the platform's default
 * checks run. Checked failures while opening a connection are rethrown undeclared through
 * sneakyThrow.
 */
package com.cysato.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Wrapper around URLConnection. Basic HTTP methods.
 */
public class URLClient {
    /**
     * Sent as the User-Agent header on every request, including the hand-written socket PUT, and
     * never changed after construction.
     */
    private String userAgent;

    public URLClient(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Decodes the stream as UTF-8 and joins its lines with no separator, since readLine drops each
     * terminator; for input "a\nb\n" the result is "ab". Returns null for a null stream, which
     * callers pass when getInputStream failed, and closes the stream through the reader in every
     * other case.
     */
    static String readStream(InputStream is) throws java.io.IOException {
        String sb = null;
        if (is == null) return sb;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuilder ob = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                ob.append(line);
            }

            sb = ob.toString();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignored) {
            }
        }
        return sb;
    }

    /**
     * Installs a TLS context built on DelegatingTrustManager as HttpsURLConnection's static
     * default factory, so only connections and sockets created after this call use it. Any setup
     * failure is printed and the previous default stays in place.
     */
    static void trustAllHosts() {
        Log.v("URLClient", "------>Trusting all hosts");
        try {
            final SSLContext context = SSLContext.getInstance("TLS"); // TLS
            // Null key managers mean no client certificate is offered during the handshake.
            context.init(null, new TrustManager[]{new DelegatingTrustManager()}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Delegates to downloadWithFormat with no format object, so the Content-Type is not recorded.
     */
    int downloadTo(String url, OutputStream os) {
        return downloadWithFormat(url, os, null);
    }

    /**
     * Returns the HTTP status, or 0 if no status could be read or the copy failed. Open failures
     * are rethrown unchecked. os is closed only after a complete 200 copy.
     */
    int downloadWithFormat(String url, OutputStream os, JSONObject format) {
        HttpURLConnection conn = null;
        int code = 0;
        try {
            // The URL is used as given; redirect is not applied here.
            conn = (HttpURLConnection) (new URL(url)).openConnection();

            conn.setUseCaches(false);
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            final String ua = userAgent;

            conn.setRequestProperty("User-Agent", ua);

            conn.setRequestMethod("GET");
            conn.setDoOutput(false);

            InputStream is = null;

            try {
                // getResponseCode sends the request; an IOException here or during the copy sets
                // code to 0 instead of propagating.
                code = conn.getResponseCode();
                if (code == 200) {
                    if (format != null) {
                        // The response's Content-Type is stored under the key "format" so the
                        // caller learns the media type of the bytes written to os.
                        final String type = conn.getHeaderField("Content-Type");
                        if (type != null) {
                            try {
                                format.put("format", type);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    is = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int nread;
                    // read returns -1 at end of stream, which ends the copy.
                    while ((nread = is.read(buffer)) > 0) {
                        os.write(buffer, 0, nread);
                    }
                    is.close();
                    os.flush();
                    os.close();
                }
            } catch (IOException e) {
                code = 0;
            } finally {
                closeQuietly(is);
            }
        } catch (IOException e) {
            // Reached when URL parsing or openConnection fails; the checked IOException leaves the
            // method unchecked.
            throw sneakyThrow(e);
        } finally {
            disconnectQuietly(conn);
        }
        return code;
    }

    /**
     * With the system property cysato.service set to "host:port", an https request goes there
     * over plain http instead (the chat service replacement in stubs/server/chat).
     */
    static String redirect(String url) {
        String service = System.getProperty("cysato.service");
        return (service == null || !url.startsWith("https://")) ? url : "http://" + service + url.substring(url.indexOf('/', 8));
    }

    String get(String url) throws IOException {
        return getWithHeaders(url, null);
    }

    String post(String url, String postData) throws IOException {
        return postWithHeaders(url, postData, null);
    }

    String postWithHeaders(String url, String postData, HashMap<String, String> headers) throws IOException {
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            conn = (HttpURLConnection) (new URL(redirect(url))).openConnection();

            conn.setUseCaches(false);
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            // Caller headers are applied before User-Agent, so a User-Agent entry in headers is
            // overwritten.
            if(headers != null) {
                for (String key: headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            final String ua = userAgent;

            conn.setRequestProperty("User-Agent", ua);

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            conn.connect();

            os = conn.getOutputStream();
            // The body is sent as UTF-8 bytes; no Content-Type is set unless headers supply one.
            os.write(postData.getBytes("UTF-8"));

            InputStream is = null;
            // getInputStream throws for error statuses; the exception is swallowed so the status
            // can still be read, leaving is null.
            try {
                is = conn.getInputStream();
            } catch (IOException ignored) {
            }

            // A non-200 status returns null and any response body is dropped; on 200 readStream
            // closes is.
            if (conn.getResponseCode() != 200) return null;
            return readStream(is);
        } finally {
            // The request stream is closed before the connection is disconnected.
            closeQuietly(os);
            disconnectQuietly(conn);
        }
    }

    String getWithHeaders(String url, HashMap<String, String> headers) throws IOException {
        HttpURLConnection conn = null;
        InputStream is = null;
        // set up our request.
        try {
            conn = (HttpURLConnection) (new URL(redirect(url))).openConnection();

            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);

            if(headers != null) {
                for (String key: headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            final String ua = userAgent;

            conn.setRequestProperty("User-Agent", ua);

            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setUseCaches(false);

            conn.connect();

            // Same swallowing as in postWithHeaders, so a failing status reaches the code check
            // with is left null.
            try {
                is = conn.getInputStream();
            } catch (IOException ignored) {
            }
            int code = conn.getResponseCode();
            // The body is read even for non-200 statuses and then discarded, so the stream is
            // drained before the finally block closes it.
            final String content = readStream(is);
            if (code == 200) {
                return content;
            }
            return null;
        } finally {
            closeQuietly(is);
            disconnectQuietly(conn);
        }
    }


    StringBuilder buildQuery(HashMap<String, Object> opts) {
        final StringBuilder queryParams = new StringBuilder(opts.size()*20); // rough estimate.
        return queryParams;
    }

    /**
     * Swallows every Throwable so cleanup in finally blocks never replaces the calling method's
     * result or exception.
     */
    void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignored) {
            }
        }
    }

    void disconnectQuietly(HttpURLConnection c) {
        if (c != null) {
            try {
                c.disconnect();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Goes through the raw-socket PUT rather than putStream. The FileInputStream is closed here
     * once the upload returns or fails.
     */
    boolean putFile(String url, HashMap<String, String> headers, File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            // file.length() becomes the Content-Length header of the socket request.
            return putStreamOverSocket(url, headers, fis, file.length());
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * Unlike putFile, this goes through HttpURLConnection. The caller's stream is closed here
     * after a complete copy; a copy failure is only logged and the status is still read. Returns
     * true only for status 200.
     */
    boolean putStream(String url, HashMap<String, String> headers, InputStream is, long length) throws IOException {
        HttpURLConnection conn = null;
        OutputStream os = null;
        boolean res = false;
        try {
            conn = (HttpURLConnection) (new URL(url)).openConnection();

            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            conn.setRequestMethod("PUT");
            if(headers != null) {
                for (String key: headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            final String ua = userAgent;

            conn.setRequestProperty("User-Agent", ua);

            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Fixed-length mode streams the body without buffering it, so the number of bytes
            // copied from is must equal length.
            conn.setFixedLengthStreamingMode((int) length);

            try {
                os = conn.getOutputStream();
                byte[] buffer = new byte[8192];
                int nread;
                while ((nread = is.read(buffer)) > 0) {
                    os.write(buffer, 0, nread);
                }
                is.close();
                os.flush();
            } catch (IOException e) {
                Log.v("URLClient","Exception ["+e.getMessage()+"]",e);
            }

            int rc = 0;
            try {
                // On failure rc stays 0 and the error body is logged to help diagnose the
                // rejection.
                rc = conn.getResponseCode();
            } catch (IOException ignored) {
                Log.v("URLClient", "---->[" + readStream(conn.getErrorStream()) + "]");
            }
            Log.v("URLClient", "---->[" + rc + "]["+conn.getResponseMessage()+"]");
            res = (rc == 200);
        } finally {
            closeQuietly(os);
            disconnectQuietly(conn);
        }
        return res;
    }
    /**
     * Returns the response stream only for status 200 and leaves the connection open because that
     * stream still reads from it; the caller must close the stream. Open failures are rethrown
     * unchecked, while a failure reading the status or body yields null.
     */
    InputStream openStream(String url) {
        HttpURLConnection conn = null;
        // set up our request.
        try {
            conn = (HttpURLConnection) (new URL(url)).openConnection();

            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);

            final String ua = userAgent;
            conn.setRequestProperty("User-Agent", ua);

            conn.setRequestMethod("GET");
            conn.setDoOutput(false);

            InputStream is = null;
            try {
                final int rc = conn.getResponseCode();
                is = conn.getInputStream();
                if (rc == 200) return is;
            } catch (IOException ignored) {
            }
            return null;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * When a stream is returned, only the request stream is closed. The connection is not
     * disconnected because the returned
     * stream still reads from it, and the caller must close that stream.
     */
    InputStream postForStream(String url, String postData) throws IOException {
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            conn = (HttpURLConnection) (new URL(url)).openConnection();

            conn.setUseCaches(false);
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            final String ua = userAgent;

            conn.setRequestProperty("User-Agent", ua);

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            conn.connect();

            os = conn.getOutputStream();
            os.write(postData.getBytes("UTF-8"));

            InputStream is = null;
            try {
                is = conn.getInputStream();
                // A non-200 success status still yields a readable stream, so it is closed here
                // together with the connection before returning null.
                if (conn.getResponseCode() != 200) {
                    closeQuietly(is);
                    disconnectQuietly(conn);
                    return null;
                }
            } catch (IOException ignored) {
                closeQuietly(is);
                disconnectQuietly(conn);
                return null;
            }

            return is;
        } finally {
            closeQuietly(os);
        }
    }



    /**
     * Construct a request.
     * @param url               the URL
     * @param queryParams       the query options to append.
     * @return  the contents of the response body.
     * @throws IOException
     */
    String getWithQuery(String url, HashMap<String, Object> queryParams) throws IOException {
        HttpURLConnection conn = null;
        InputStream is = null;
        // set up our request.
        try {
            conn = (HttpURLConnection) (new URL(url + buildQuery(queryParams))).openConnection();

            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            final String ua = userAgent;
            conn.setRequestProperty("User-Agent", ua);

            conn.setRequestMethod("GET");
            conn.setDoOutput(false);

            conn.connect();

            try {
                is = conn.getInputStream();
            } catch (IOException ignored) {
            }
            // Only status 200 returns a body; any other status gives null, and the finally block
            // closes is after readStream has read it.
            if (conn.getResponseCode() != 200) return null;
            return readStream(is);
        } finally {
            closeQuietly(is);
            disconnectQuietly(conn);
        }
    }

    // writes the PUT request directly over a socket.
    boolean putStreamOverSocket(String url, HashMap<String, String> headers, InputStream is, long length) throws IOException {
        // Builds an HTTP/1.1 request by hand, taking the static default SSL socket factory for
        // https so that trustAllHosts affects it as well. getDefaultPort supplies 443 or 80 when
        // the URL names no port.
        Socket s = null;
        InputStream cis = null;
        OutputStream co = null;
        try {
            URL u = new URL(url);
            if("https".equals(u.getProtocol())) { // use socket factory.
                s = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(u.getHost(), (u.getPort() != -1) ? u.getPort() : u.getDefaultPort());
            } else {
                s = new Socket(u.getHost(), (u.getPort() != -1) ? u.getPort() : u.getDefaultPort());
            }
            // The 7.5-second limit applies to each blocking read of the response.
            s.setSoTimeout(7500);
            co = s.getOutputStream();
            // send: request content
            PrintWriter out = new PrintWriter(co);
            out.write("PUT ");
            out.write(u.getFile());
            out.write(" HTTP/1.1\n");
            out.write("Host: ");
            out.write(u.getHost());
            out.write("\n");
            out.write("User-Agent: ");
            out.write(userAgent);
            out.write("\n");
            if (headers != null) {
                for (String key : headers.keySet()) {
                    out.write(key);
                    out.write(": ");
                    out.write(headers.get(key));
                    out.write("\n");
                }
            }
            out.write("Content-Length: "); out.write(String.valueOf(length)); out.write("\n");
            out.write("\n");
            // The writer must be flushed before raw body bytes go to co directly, otherwise
            // buffered header text would be sent after the body.
            out.flush();

            // send: stream.
            try {
                byte[] buffer = new byte[8192];
                int nread;
                // The caller's stream is closed after a complete copy; a copy failure is only
                // logged and the response is still read.
                while ((nread = is.read(buffer)) > 0) {
                    co.write(buffer, 0, nread);
                }
                is.close();
                co.flush();
            } catch (IOException e) {
                Log.v("URLClient","Exception ["+e.getMessage()+"]",e);
            }

            // read result.
            cis = s.getInputStream();
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(cis));
            String line;
            boolean res = false;
            while ((line = reader.readLine()) != null) {
                // Only the status line is examined: the loop runs at most once, returning true for
                // a line beginning "HTTP/1.1 200" and logging any other line. A different protocol
                // version or a connection closed with no reply gives false.
                if (line.startsWith("HTTP/1.1 200")) {
                    res = true;
                    break;
                }
                Log.v("URLClient", "---->[" + line + "]");
                break;
            }
            reader.close();
            return res;
        } finally {
            // The output stream, input stream and socket are each closed separately, with their
            // exceptions ignored, so one failure does not skip the rest.
            closeQuietly(co);
            if(cis != null) try {cis.close();} catch (Exception ignored) {}
            if(s != null) try {s.close();} catch (Exception ignored) {}
        }
    }

    // rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // logs SSL certificates and delegates validation to the default trust manager.
    static class DelegatingTrustManager implements X509TrustManager {
        /**
         * Stays null when the factory cannot be created or offers no X509TrustManager.
         */
        private X509TrustManager defaultTrustManager;

        public DelegatingTrustManager() {
            defaultTrustManager = null;
            try {
                // Initialising with a null KeyStore loads the platform's default trusted CA
                // certificates.
                final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                final TrustManager[] trustManagers = factory.getTrustManagers();
                if (trustManagers.length != 0) {
                    // The first X509TrustManager in the factory's list is kept.
                    for (int i = 0; i < trustManagers.length; i++) {
                        if (X509TrustManager.class.isInstance(trustManagers[i])) {
                            defaultTrustManager = (X509TrustManager) trustManagers[i];
                            Log.v("URLClient", "Set the default trust manager");
                            break;
                        }
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException ignored) {
            }
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] certs, final String authType)
                throws CertificateException {
            // just pass through to the default trust manager.
            defaultTrustManager.checkClientTrusted(certs, authType);
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] certs, final String authType) {
            int order = 0;
            for (final X509Certificate cert : certs) {
                // Logs each certificate's subject with its position in certs, 0 being the first.
                Log.v("URLClient", "[" + authType + "/" + order + "] " + cert.getSubjectDN().getName());
                order += 1;
            }
            // checkServerTrusted declares no checked exception, so the CertificateException is
            // thrown through sneakyThrow; this fails the handshake when no default manager was
            // found.
            if (defaultTrustManager == null) {
                throw sneakyThrow(new CertificateException("No default trust manager available"));
            }
            try {
                defaultTrustManager.checkServerTrusted(certs, authType);
            } catch (final CertificateException e) {
                // A chain the default manager rejects fails the handshake the same way.
                throw sneakyThrow(e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }
}

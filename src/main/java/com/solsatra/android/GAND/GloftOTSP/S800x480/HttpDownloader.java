/*
 * Runs one HTTP GET or POST at a time on a background thread and leaves the outcome in public
 * fields for the caller to poll. requestGet or requestPost waits for any earlier request to end,
 * resets state, stores the URL and body, then starts a new Thread on run. run parses the URL,
 * sends any queued request headers and the body, copies queued response headers, and reads a 200
 * or 202 body into result. cancel closes the streams and connection and clears busy, and run
 * always ends by calling it. Callers watch finished and busy, then read result, responseCode and
 * error.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class HttpDownloader implements Runnable {

    /**
     * Full request URL; for GET it is baseUrl with queryString appended directly, so the query
     * string must carry its own separator, such as "?a=1".
     */
    private String url;
    /**
     * Body of the latest POST; it is not cleared after sending, and run checks it only when isPost
     * is set.
     */
    private String postBody;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Response body as text, or null until a 200 or 202 response has been read in full; reset also
     * sets it to null.
     */
    public String result;
    private boolean isPost;
    /**
     * True from the start of a request until cancel or an early exit in run clears it; requestGet
     * and requestPost wait while it is set.
     */
    private boolean busy;
    /**
     * Set by cancel, which does nothing while it is true; cleared only when a new request starts,
     * and run checks it before connecting and before each read.
     */
    private boolean cancelled;
    /**
     * Set true on success, on a status other than 200 or 202, on a missing URL or body, and on any
     * exception; it stays false when a read is stopped by cancellation.
     */
    public boolean finished;
    public int responseCode;
    public String responseMessage;
    public long responseDate;
    /**
     * Last exception caught, including ones from closing streams or interrupted waits; it is never
     * cleared, so it can still hold an error from an earlier request.
     */
    public Exception error;
    String tag;
    /**
     * Headers for the next request only; run clears the table after setting them.
     */
    Hashtable requestHeaders;
    /**
     * Names of response headers to capture into responseHeaders, which must then be non-null; the
     * list is emptied once they have been read.
     */
    Vector responseHeaderNames;
    public Hashtable responseHeaders;

    private Thread thread;
    /**
     * When true the POST body is sent as "b=" followed by the body, e.g. "abc" goes out as "b=abc"
     * with Content-Length 5; the no-argument constructor turns this on.
     */
    private boolean wrapPostBody;
    private String contentType;

    public HttpDownloader() {
        this(true);
    }

    public HttpDownloader(boolean wrapPostBody) {
        this.wrapPostBody = wrapPostBody;
        contentType = "application/x-www-form-urlencoded";
    }

    /** Extract scheme from URL (e.g. "http" from "http://host/path"). */
    private static String extractScheme(String url) {
        int idx = url.indexOf("://");
        return idx != -1 ? url.substring(0, idx) : null;
    }

    /** Extract host (hostname:port) from URL. */
    private static String extractHost(String url) {
        if (extractScheme(url) != null) {
            url = stripScheme(url);
        }
        int slashPos = url.indexOf("/");
        if (slashPos != -1) {
            url = url.substring(0, slashPos);
        }
        return new StringBuffer().append(url).toString();
    }

    /** Remove scheme prefix from URL. */
    private static String stripScheme(String url) {
        // Callers check extractScheme first, since a URL without "://" would make scheme null
        // here; the +3 skips the "://" itself.
        String scheme = extractScheme(url);
        return url.substring(scheme.length() + 3);
    }

    /**
     * Synchronized and guarded by cancelled, so a second call, such as the one in run's finally
     * block after an earlier cancel, does nothing. Each close step catches its own exception, so
     * one failure does not stop the rest.
     */
    private synchronized void cancel() {
        if (!cancelled) {
            cancelled = true;

            if (connection != null) {
                if (inputStream != null) {
                    try {
                        synchronized (connection) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        error = e;
                    }
                }
                if (connection != null) {
                    try {
                        synchronized (connection) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        error = e;
                    }
                }
                if (outputStream != null) {
                    try {
                        synchronized (outputStream) {
                            outputStream.close();
                        }
                    } catch (Exception e) {
                        error = e;
                    }
                }
                outputStream = null;
            }

            inputStream = null;
            connection = null;
            busy = false;
            System.gc();
        }
    }

    /**
     * Leaves cancelled true; requestGet and requestPost clear it only after reset, so the new
     * request is not stopped.
     */
    public final void reset() {
        cancel();
        finished = false;
        result = null;
    }

    public final void requestGet(String baseUrl, String queryString) {
        isPost = false;
        System.gc();

        // Polls in 50 ms steps until the previous request clears busy and its worker, whose
        // cancel at the end would otherwise reach this request, has ended.
        while (busy || thread != null && thread.isAlive()) {
            try {
                // wait needs this object's monitor, which the block takes; nothing in this class
                // calls notify, so each wait ends by timeout.
                synchronized (this) {
                    wait(50L);
                }
            } catch (Exception e) {
                error = e;
            }
        }

        reset();
        busy = true;
        cancelled = false;
        url = new StringBuffer().append(baseUrl).append(queryString).toString();
        finished = false;
        thread = new Thread(this);
        thread.start();
    }

    public final void requestPost(String requestUrl, String body) {
        isPost = true;
        System.gc();
        System.currentTimeMillis();

        while (busy || thread != null && thread.isAlive()) {
            try {
                synchronized (this) {
                    wait(50L);
                }
            } catch (Exception e) {
                error = e;
            }
        }

        reset();
        busy = true;
        cancelled = false;
        url = requestUrl;
        postBody = body;

        // thread, once set, is the previous worker's, which the loop above has seen end. The join
        // makes sure it has exited.
        if (thread != null) {
            try {
                thread.join();
            } catch (Exception e) {
                error = e;
            }
        }

        finished = false;
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public final void run() {
        String path = "";
        // A missing URL, or a POST without a body, ends the request at once with finished set and
        // result left null.
        if (url == null) {
            cancel();
            finished = true;
            busy = false;
        } else if (isPost && postBody == null) {
            cancel();
            finished = true;
            busy = false;
        } else {
            try {
                finished = false;
                if (cancelled) {
                    busy = false;
                } else {
                    // Parse URL components
                    String scheme = extractScheme(url);
                    String host = extractHost(url);
                    int colonIdx = host.indexOf(":");
                    String hostName = colonIdx != -1 ? host.substring(0, colonIdx) : host;

                    String portStr = extractHost(url);
                    int portIdx = portStr.indexOf(":");
                    String port = portIdx != -1
                            ? portStr.substring(portIdx + 1, portStr.length()) : null;

                    String pathPart = url;
                    if (extractScheme(pathPart) != null) {
                        pathPart = stripScheme(pathPart);
                    }
                    int pathIdx = pathPart.indexOf("/");
                    if (pathIdx != -1) {
                        // path stays empty when there is no slash after the host.
                        path = pathPart.substring(pathIdx);
                    }

                    // A non-numeric port makes Integer.parseInt below throw NumberFormatException,
                    // which the catch turns into finished with error set.
                    if (port == null) {
                        port = "https".equals(scheme) ? "443" : "80";
                    }

                    // Create connection
                    connection = (HttpURLConnection) new URL(
                            scheme, hostName, Integer.parseInt(port), path).openConnection();
                    // doOutput must be true before getOutputStream is called for the POST body.
                    connection.setDoOutput(isPost);

                    if (isPost) {
                        connection.setRequestMethod("POST");
                    } else {
                        connection.setRequestMethod("GET");
                    }

                    // Asks the server to close the connection after this one response.
                    connection.setRequestProperty("Connection", "close");

                    // Set custom request headers
                    if (requestHeaders != null && requestHeaders.size() > 0) {
                        Enumeration keys = requestHeaders.keys();
                        while (keys.hasMoreElements()) {
                            String key = (String) keys.nextElement();
                            String value = (String) requestHeaders.get(key);
                            connection.setRequestProperty(key, value);
                            new StringBuffer("HTTP:[").append(tag)
                                    .append("]: Set header field ").append(key).append(":")
                                    .append(value).toString();
                            GLLib.debugTrace();
                        }
                        requestHeaders.clear();
                    }

                    // POST body
                    if (isPost) {
                        connection.setRequestProperty("Content-Type", contentType);
                        String requestBody = wrapPostBody
                                ? new StringBuffer("b=").append(postBody).toString()
                                : postBody;
                        // getBytes uses the platform default charset, and Content-Length counts
                        // those bytes, not characters.
                        byte[] bodyBytes = requestBody.getBytes();
                        connection.setRequestProperty("Content-Length",
                                String.valueOf(bodyBytes.length));
                        outputStream = connection.getOutputStream();
                        outputStream.write(bodyBytes, 0, bodyBytes.length);
                        outputStream.flush();
                    }

                    // Read response
                    responseCode = connection.getResponseCode();
                    responseMessage = connection.getResponseMessage();
                    responseDate = connection.getDate();

                    // Only names queued in responseHeaderNames are looked up; headers the server
                    // did not send are skipped, since Hashtable rejects null values.
                    if (responseHeaderNames != null && responseHeaderNames.size() > 0) {
                        for (int i = 0; i < responseHeaderNames.size(); i++) {
                            String headerName = (String) responseHeaderNames.elementAt(i);
                            String headerValue = connection.getHeaderField(headerName);
                            if (headerValue != null) {
                                responseHeaders.put(headerName, headerValue);
                            }
                        }
                        responseHeaderNames.removeAllElements();
                    }

                    // Any other status stops here without reading a body, leaving result null
                    // while responseCode and responseMessage still hold the reply.
                    if (responseCode != 200 && responseCode != 202) {
                        cancel();
                        finished = true;
                        busy = false;
                    } else if (cancelled) {
                        busy = false;
                    } else {
                        synchronized (connection) {
                            inputStream = connection.getInputStream();
                        }
                        Thread.yield();

                        // Read response bytes
                        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                        int bytesRead = 0;
                        byte[] readBuffer = new byte[256];

                        // Reads in 256-byte chunks and checks cancelled before each one; a cancel
                        // returns without setting finished or result.
                        while (bytesRead != -1) {
                            if (cancelled) {
                                busy = false;
                                return;
                            }
                            bytesRead = inputStream.read(readBuffer, 0, 256);
                            if (bytesRead == -1) break;

                            byteBuffer.write(readBuffer, 0, bytesRead);
                        }

                        // ByteArrayOutputStream.toString decodes with the platform default
                        // charset; finished is set only after result has been stored.
                        result = byteBuffer.toString();
                        byteBuffer.toByteArray();
                        finished = true;
                    }
                }
            } catch (Exception e) {
                // Any exception from parsing, connecting, writing or reading ends up here and is
                // kept in error.
                finished = true;
                busy = false;
                error = e;
            } finally {
                // On success this closes the stream and connection; if cancel already ran, this
                // call does nothing.
                cancel();
            }
        }
    }

    @Override
    public final String toString() {
        return new StringBuffer().append(tag).append(": ").append(url).toString();
    }
}

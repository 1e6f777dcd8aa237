/*
 * Runs one HTTP GET or POST at a time on its own background thread and reports the outcome through
 * public fields that callers poll. startGet and startPost first wait for any earlier request to
 * finish. They then reset the results, store the target and start a thread whose run() splits the
 * address into scheme, host, port and path, opens the connection, sends the queued headers and any
 * body, and reads the response. While it works busy is true; afterwards failed, responseCode,
 * responseBody, responseHeaders and exception hold the result. run() calls cancel() on every way
 * out, which closes the streams and the connection.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class HttpFetcher
    implements Runnable
{
    /**
     * Set true for a null url, a POST with no body, a status other than 200 or 202, or any
     * exception during the request.
     */
    public boolean failed;
    public int responseCode;
    public String responseMessage;
    public String responseBody;
    /**
     * Filled by getDate(), which gives 0 when the response carries no Date header.
     */
    public long responseDate;
    private String url;
    private boolean post;
    /**
     * Used as the label in toString().
     */
    String tag;
    /**
     * Holds the last exception caught anywhere in the class, including close errors in cancel();
     * each new one overwrites the last, and reset() does not clear it.
     */
    public Exception exception;
    /**
     * Set by cancel() and checked by run() between steps; startGet and startPost clear it only
     * after their reset(), because reset() itself cancels.
     */
    private boolean cancelled;
    /**
     * True from startGet or startPost until cancel() runs, and every path out of run() reaches
     * cancel().
     */
    boolean busy;
    private Thread thread;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Names of response headers to capture on the next request; run() copies each one present into
     * responseHeaders and then empties this list.
     */
    Vector headerNames;
    /**
     * The caller must create this before filling headerNames, because run() puts into it with no
     * null check; without it the put throws and the request ends failed.
     */
    public Hashtable responseHeaders;
    /**
     * Extra headers for the next request only; run() applies them all and then clears the table.
     */
    Hashtable requestHeaders;
    /**
     * When true the POST payload is sent as "b=" followed by the body.
     */
    private boolean prefixBody;
    private String body;
    private String contentType;

    public HttpFetcher()
    {
        this(true);
    }

    public HttpFetcher(boolean prefixBody)
    {
        this.prefixBody = prefixBody;
        // Every POST goes out with this form-encoded content type; nothing in the class changes
        // it.
        contentType = "application/x-www-form-urlencoded";
    }

    private static String getScheme(String address)
    {
        int i = address.indexOf("://");
        return i == -1 ? null : address.substring(0, i);
    }

    // Returns the host part including an optional ":port".
    private static String getHost(String address)
    {
        if(getScheme(address) != null)
            address = stripScheme(address);
        int i = address.indexOf("/");
        address = i == -1 ? address : address.substring(0, i);
        return new StringBuffer().append(address).toString();
    }

    /**
     * Needs an address containing "://", since the scheme length is read without a null check;
     * every caller tests getScheme() first.
     */
    private static String stripScheme(String address)
    {
        String scheme = getScheme(address);
        int i = scheme.length() + 3;
        return address.substring(i);
    }

    /**
     * A second call returns at once until startGet or startPost clears the cancelled flag. The
     * input is closed and the connection dropped under the connection's lock, which run() also
     * takes while opening the input stream, so the two never overlap. Close errors are stored in
     * exception instead of being thrown.
     */
    public final synchronized void cancel()
    {
        if(cancelled)
            return;
        cancelled = true;
        if(connection != null)
        {
            if(inputStream != null)
                try
                {
                    synchronized(connection)
                    {
                        inputStream.close();
                    }
                }
                catch(Exception ex)
                {
                    exception = ex;
                }
            if(connection != null)
                try
                {
                    synchronized(connection)
                    {
                        connection.disconnect();
                    }
                }
                catch(Exception ex)
                {
                    exception = ex;
                }
            if(outputStream != null)
                try
                {
                    synchronized(outputStream)
                    {
                        outputStream.close();
                    }
                }
                catch(Exception ex)
                {
                    exception = ex;
                }
            outputStream = null;
        }
        inputStream = null;
        connection = null;
        // Clearing busy is half of what the wait loops in startGet and startPost look for; the
        // other half is the worker thread ending.
        busy = false;
        System.gc();
    }

    /**
     * The query is appended to baseUrl exactly as given, so any "?" must already be in one of
     * them. The loop polls every 50 ms until the previous request has finished and its thread,
     * which a cancel from outside does not stop at once, has ended.
     */
    public final void startGet(String baseUrl, String query)
    {
        post = false;
        System.gc();
        // wait(50) releases this object's lock while polling, so cancel(), which is synchronized
        // on the same object, can still run during the wait.
        while(busy || thread != null && thread.isAlive())
            try
            {
                synchronized(this)
                {
                    wait(50L);
                }
            }
            catch(Exception ex)
            {
                exception = ex;
            }

        // reset() cancels leftovers before cancelled is cleared; in the opposite order the new
        // run() would see cancelled and stop at once.
        reset();
        busy = true;
        cancelled = false;
        url = new StringBuffer().append(baseUrl).append(query).toString();
        failed = false;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Cancels and clears failed and responseBody; responseCode, responseHeaders and exception keep
     * their old values.
     */
    public final void reset()
    {
        cancel();
        failed = false;
        responseBody = null;
    }

    /**
     * Sends body to url as a form POST; a null body makes run() fail without connecting.
     */
    public final void startPost(String url, String body)
    {
        post = true;
        System.gc();
        System.currentTimeMillis();
        while(busy || thread != null && thread.isAlive())
            try
            {
                synchronized(this)
                {
                    wait(50L);
                }
            }
            catch(Exception ex)
            {
                exception = ex;
            }

        // Same order as in startGet: reset() first, because it sets cancelled, then clear the
        // flag.
        reset();
        busy = true;
        cancelled = false;
        this.url = url;
        this.body = body;
        // thread, once set, is the old run's, which the loop above has seen end. Joining makes sure
        // the old run has ended before a new one starts.
        if(thread != null)
            try
            {
                thread.join();
            }
            catch(Exception ex)
            {
                exception = ex;
            }
        failed = false;
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public final void run()
    {
        String path = "";
        // A null url, or a POST without a body, fails before any connection is opened.
        if(url == null)
        {
            cancel();
            failed = true;
            busy = false;
        } else
        if(post && body == null)
        {
            cancel();
            failed = true;
            busy = false;
        } else
        {
            try
            {
                failed = false;
                // A cancel() between start and this point ends the run quietly: busy goes false,
                // failed stays false and responseBody stays null.
                if(cancelled)
                {
                    busy = false;
                    return;
                }
                String scheme = getScheme(url);
                String hostAndPort = getHost(url);
                int colon = hostAndPort.indexOf(":");
                String host = colon == -1 ? hostAndPort : hostAndPort.substring(0, colon);
                String hostAndPortAgain = getHost(url);
                int portColon = hostAndPortAgain.indexOf(":");
                String port = portColon == -1 ? null : hostAndPortAgain.substring(portColon + 1, hostAndPortAgain.length());
                String rest = url;
                if(getScheme(rest) != null)
                    rest = stripScheme(rest);
                int slash = rest.indexOf("/");
                // With no "/" after the host, path stays empty and the URL is built without one.
                if(slash != -1)
                    path = rest.substring(slash);
                if(port == null)
                {
                    if("https".equals(scheme))
                        port = "443";
                    else
                        port = "80";
                }
                // An address without "://" leaves scheme null, and a non-numeric port makes
                // parseInt throw; either way the catch below marks the request failed.
                connection = (HttpURLConnection)(new URL(scheme, host, Integer.parseInt(port), path)).openConnection();
                connection.setDoOutput(post);
                connection.setRequestMethod(post ? "POST" : "GET");
                // Asks the server to close the connection after this response instead of keeping
                // it open.
                connection.setRequestProperty("Connection", "close");
                if(requestHeaders != null && requestHeaders.size() > 0)
                {
                    for(Enumeration enumeration = requestHeaders.keys(); enumeration.hasMoreElements(); CanvasState.debugTrace())
                    {
                        String name = (String)enumeration.nextElement();
                        String value = (String)requestHeaders.get(name);
                        connection.setRequestProperty(name, value);
                        (new StringBuffer("HTTP:[")).append(tag).append("]: Set header field ").append(name).append(":").append(value).toString();
                    }

                    // Clearing makes these headers apply to this request only; callers must queue
                    // them again for the next one.
                    requestHeaders.clear();
                }
                if(post)
                {
                    connection.setRequestProperty("Content-Type", contentType);
                    String payload;
                    if(prefixBody)
                        payload = (new StringBuffer()).append("b=").append(body).toString();
                    else
                        payload = body;
                    // getBytes() uses the platform's default charset, and Content-Length counts
                    // bytes, not characters; body "x=1" with the prefix becomes "b=x=1", 5 bytes.
                    byte[] data = payload.getBytes();
                    connection.setRequestProperty("Content-Length", String.valueOf(data.length));
                    outputStream = connection.getOutputStream();
                    outputStream.write(data, 0, data.length);
                    outputStream.flush();
                }
                // getResponseCode() finishes sending the request and blocks until the status line
                // arrives.
                responseCode = connection.getResponseCode();
                responseMessage = connection.getResponseMessage();
                responseDate = connection.getDate();
                // Only names listed in headerNames are captured, and a header the response lacks
                // is skipped, since a Hashtable refuses null values.
                if(headerNames != null && headerNames.size() > 0)
                {
                    for(int i = 0; i < headerNames.size(); i++)
                    {
                        String name = (String)headerNames.elementAt(i);
                        String value = connection.getHeaderField(name);
                        if(value != null)
                            responseHeaders.put(name, value);
                    }

                    headerNames.removeAllElements();
                }
                // Only 200 and 202 count as success; any other status, such as 204 or 404, fails
                // without reading a body.
                if(responseCode != 200 && responseCode != 202)
                {
                    cancel();
                    failed = true;
                    busy = false;
                    return;
                }
                if(cancelled)
                {
                    busy = false;
                    return;
                }
                // Opened under the connection's lock, the same one cancel() holds while closing,
                // so the stream is not opened and closed at the same time.
                synchronized(connection)
                {
                    inputStream = connection.getInputStream();
                }
                Thread.yield();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte buffer[] = new byte[256];
                // Reads 256 bytes at a time and checks cancelled before each read, so a cancel
                // stops the copy at the next chunk; that return leaves failed false and discards
                // the partial body.
                for(int length = 0; length != -1;)
                {
                    if(cancelled)
                    {
                        busy = false;
                        return;
                    }
                    if((length = inputStream.read(buffer, 0, 256)) == -1)
                        break;
                    bytes.write(buffer, 0, length);
                }

                // toString() decodes with the platform's default charset. The return still passes
                // through finally, whose cancel() closes the stream and clears busy.
                responseBody = bytes.toString();
                bytes.toByteArray();
                return;
            }
            catch(Exception ex)
            {
                // Any exception, including a malformed address, marks the request failed and is
                // kept in exception for the caller.
                failed = true;
                busy = false;
                exception = ex;
            }
            finally
            {
                // Runs on every exit from the try, so each request releases its stream and
                // connection and clears busy; if cancelled is already set it returns at once.
                cancel();
            }
        }
    }

    @Override
    public final String toString()
    {
        // Joins tag and url with ": ", printing "null" for either one that is unset.
        return (new StringBuffer()).append(tag).append(": ").append(url).toString();
    }
}

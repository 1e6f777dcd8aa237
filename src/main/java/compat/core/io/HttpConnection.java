package compat.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import platform.base.io.DataConnection;

/**
 * An http:// connection on HttpURLConnection. Mode 1 reads, 2 writes, 3 both: with writing, what
 * is written goes out as the body of a POST, sent when the answer is first read.
 */
public class HttpConnection implements DataConnection
{
    protected final HttpURLConnection connection;

    public HttpConnection(String url, int mode) throws IOException
    {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoInput((mode & 1) != 0);
        connection.setDoOutput((mode & 2) != 0);
    }

    public InputStream openInputStream() throws IOException
    {
        return connection.getInputStream();
    }

    public OutputStream openOutputStream() throws IOException
    {
        return connection.getOutputStream();
    }

    public void close()
    {
        connection.disconnect();
    }
}

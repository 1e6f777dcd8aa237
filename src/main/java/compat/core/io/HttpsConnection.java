package compat.core.io;

import java.io.IOException;

/** An https:// connection: HttpURLConnection gives the TLS one for the scheme. */
public class HttpsConnection extends HttpConnection
{
    public HttpsConnection(String url, int mode) throws IOException
    {
        super(url, mode);
    }
}

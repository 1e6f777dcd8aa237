package compat.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import platform.base.io.DataConnection;

/** A socket://host:port connection on a TCP socket. */
public class SocketConnection implements DataConnection
{
    private final Socket socket;

    public SocketConnection(String url) throws IOException
    {
        String address = url.substring("socket://".length());
        int colon = address.lastIndexOf(':');
        socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    public InputStream openInputStream() throws IOException
    {
        return socket.getInputStream();
    }

    public OutputStream openOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    public void close() throws IOException
    {
        socket.close();
    }
}

package compat.messaging.sms;

import android.telephony.SmsManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import platform.base.io.DataConnection;

/**
 * An sms://number connection: each write to its output goes out as one text message through
 * SmsManager. Nothing comes back, so its input gives no data and ends when the connection closes.
 */
public class SmsConnection implements DataConnection
{
    private final String number;
    private final PipedOutputStream closer = new PipedOutputStream();

    public SmsConnection(String url)
    {
        // "sms://+8613800000000" (or "SMS:"), with or without a port after the number: "sms://+86138...:5000".
        String address = url.substring("sms:".length());
        if (address.startsWith("//"))
            address = address.substring(2);
        int colon = address.indexOf(':');
        number = colon < 0 ? address : address.substring(0, colon);
    }

    public InputStream openInputStream() throws IOException
    {
        return new PipedInputStream(closer);
    }

    public OutputStream openOutputStream()
    {
        return new OutputStream() {
            public void write(int b)
            {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len)
            {
                SmsManager.getDefault().sendTextMessage(number, null, new String(b, off, len), null, null);
            }
        };
    }

    public void close() throws IOException
    {
        closer.close();
    }
}

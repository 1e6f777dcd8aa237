/*
 * Background thread that reads an InputStream and appends each message as a byte[] to a shared
 * Vector, locking on that Vector. In framed mode it keeps unread bytes in pending and splits them
 * into messages, each prefixed by a two-byte length; otherwise each non-empty read becomes one
 * message. fill does the reading; it stops the loop at end of stream or on a read error, and
 * records a failure on the connection unless the owner is closing. The loop pauses 300 ms after
 * each message and runs until running is cleared.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import java.io.InputStream;
import java.util.Vector;

final class MessageReader extends Thread
{
    /**
     * Cleared by fill at end of stream or on an error, and by StreamConnection.cleanup to stop the
     * loop.
     */
    boolean running;
    private byte[] buffer;
    private int readLength;
    private int readPos;
    private InputStream input;
    /**
     * Bytes received but not yet taken, with readPos marking the first unread one.
     */
    private byte[] pending;
    private Vector messages;
    private boolean framed;
    private final StreamConnection owner;
    private StreamConnection connection;

    public MessageReader(StreamConnection conn, InputStream is, Vector msgs, boolean framed, StreamConnection con)
    {
        owner = conn;
        input = is;
        messages = msgs;

        int bufferSize = 2048;
        buffer = new byte[bufferSize];

        this.framed = framed;
        connection = con;
    }

    private void fill()
    {
        // Starts at -2, so a read that throws still leaves a negative length and stops the loop
        // below.
        readLength = -2;

        try
        {
            if (framed == true)
            {
                readLength = input.read(buffer, 0, buffer.length);
            }
            else
            {
                readLength = input.read(buffer, 0, buffer.length);
            }
        }
        catch (Exception e)
        {
            // An error raised while the owner is closing is not recorded as a failure.
            if (owner.closing == false)
            {
                owner.failed = true;
                connection.error = e;
                running = false;
            }

        }

        if (readLength < 0)
        {
            running = false;
            return;
        }
        else if (readLength == 0)
        {
            return;
        }

        if (framed)
        {
            // append the new bytes to the unread remainder
            byte[] rem = pending;
            int currlen = readLength;
            byte[] old = rem;

            int arriving = currlen;
            int remsize = old.length;

            // Only the unread tail is kept: with 5 pending bytes, readPos 3 and 4 new bytes, the
            // new array holds 2 + 4 = 6 bytes.
            byte[] newdata = new byte[arriving + remsize - readPos];

            System.arraycopy(old, readPos, newdata, 0, remsize - readPos);

            System.arraycopy(buffer, 0, newdata, remsize - readPos, arriving);

            pending = newdata;
            readPos = 0;
        }

        Thread.yield();
    }

    public final void run()
    {
        pending = new byte[0];
        readPos = 0;

        while (running)
        {
            byte[] message = null;

            if (framed == true)
            {
                int size = 0;
                // pending starts empty, so at least one fill happens before the first header is
                // read; both header bytes are buffered before it is read.
                while ((running == true) && (pending.length - readPos < 2))
                {
                    fill();
                }

                // each message starts with a two-byte big-endian length
                short len = 0;
                if (running == true)
                {
                    // For example, 0x01 0x02 gives 258; values of 0x8000 and above become negative
                    // as a short.
                    len = (short) (len | ((pending[readPos++] & 0xFF) << 8 | pending[readPos++] & 0xFF));
                }
                else
                {
                    len = -1;
                }

                if (len == -1)
                {
                    running = false;
                    continue;
                }
                // A zero length, or one of 0x8000 or more that reads as negative, is consumed with
                // no body taken.
                if (len <= 0)
                {
                    continue;
                }
                size = len;

                for (;;)
                {
                    if ((running == false) || (pending.length - readPos >= size))
                    {
                        break;
                    }
                    fill();
                }

                // If the stream ended while waiting, the part received is dropped and the loop ends.
                if (pending.length - readPos < size)
                {
                    continue;
                }
                message = new byte[size];
                System.arraycopy(pending, readPos, message, 0, size);
                // readPos moves past the message, leaving any bytes of the next one in pending.
                readPos = (size + readPos);
            }
            else
            {
                fill();
                if (readLength <= 0)
                {
                    continue;
                }
                message = new byte[readLength];
                System.arraycopy(buffer, 0, message, 0, readLength);
            }

            // StreamConnection reads and clears the same Vector under the same lock.
            synchronized (messages)
            {
                messages.addElement(message);
            }

            try
            {
                Thread.sleep(300L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public final void start()
    {
        // running is set before the thread starts, so a caller checking it right after start sees
        // true.
        running = true;
        super.start();
    }
}

/*
 * Thread that opens a DataConnection for its url, then sends queued messages while a MessageReader
 * fills the received queue. connect starts run on a new thread. run opens the connection and then
 * its output and input streams, stopping with failed set, and error set when an exception was
 * thrown, at the first step that fails. Once connected, the loop writes one queued message at a
 * time with 300 ms pauses until the reader stops, a write fails, or close was requested and the
 * send queue is empty.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import platform.base.io.DataConnection;

public final class StreamConnection extends Thread
{
    private String url;
    private DataConnection connection =  null;
    private InputStream input = null;
    private OutputStream output = null;
    /**
     * Set by close; the send loop stops only after the queue is empty, and MessageReader checks it
     * to skip reporting errors.
     */
    public boolean closing;
    /**
     * Set by run or by MessageReader on failure; error holds the exception when one was caught.
     */
    public boolean failed;
    public Exception error;
    private boolean connected;
    /**
     * Filled by the MessageReader and drained by readMessage, both locking on this Vector.
     */
    protected Vector received;
    private Vector toSend;
    private MessageReader reader;
    private boolean useFraming;

    public StreamConnection(String aURL, boolean framed)
    {
        failed = false;

        received = new Vector();
        toSend = new Vector();

        url = aURL;
        useFraming = false;
    }

    public final void connect() {
        if (!connected) {
            try {
                // run executes on a new Thread wrapping this object, so connect returns at once;
                // exceptions from starting it are swallowed.
                Thread connectThread = new Thread(this);
                connectThread.start();
            }
            catch (Exception localException) {
            }
        }
    }

    /**
     * Stops the reader by its flag, closes the streams and the connection while ignoring errors,
     * and empties both queues, so unread received messages are discarded.
     */
    private void cleanup() {
        if (reader != null) {
            reader.running = false;
        }
        try {
            if (input != null) {
                input.close();
            }
        }
        catch (Exception localException1) {
        }
        try {
            if (output != null) {
                output.close();
            }
        }
        catch (Exception localException2) {
        }
        try {
            if (connection != null)
                connection.close();
        }
        catch (Exception localException3) {
        }
        input = null;
        output = null;
        connection = null;
        synchronized (toSend) {
            while (toSend.size() > 0) {
                toSend.removeElementAt(0);
            }
        }
        synchronized (received) {
            while (received.size() > 0) {
            	received.removeElementAt(0);
            }
        }
    }

    /**
     * Returns the oldest received message, or null when none is queued.
     */
    public final byte[] readMessage() {
        byte[] message = null;
        synchronized (received) {
            if (received.size() > 0) {
                message = (byte[])received.firstElement();
                received.removeElementAt(0);
            }
        }
        return message;
    }

    public final void close() {
        closing = true;
    }

    public final void send(byte[] message) {
        synchronized (toSend) {
            toSend.addElement(message);
        }
    }

    public final void run() {
        connected = false;
        failed = false;
        try {
            connection = (DataConnection)BillingChannel.createConnectionFor(url);

            if (connection == null) {
                failed = true;
                return;
            }
        }
        catch (Exception e) {
            failed = true;
            error = e;
            return;
        }

        output = null;
        try {
            output = connection.openOutputStream();

            if (output == null) {
                failed = true;
                cleanup();
                return;
            }
        }
        catch (Exception e) {
            failed = true;
            cleanup();
            error = e;return;
        }
        input = null;
        try {
            input = connection.openInputStream();

            if (input == null) {
                failed = true;
                cleanup();
                return;
            }
        }
        catch (Exception e) {
            failed = true;
            cleanup();
            error = e;return;
        }

        connected = true;

        // The reader starts only after both streams are open and connected is set.
        reader = new MessageReader(this, input, received, useFraming, this);
        new StringBuffer("receive_").append((String) null);
        reader.start();

        while ((connected) && (reader.running)) {
            byte[] message = null;
            synchronized (toSend) {
                if (toSend.size() > 0) {
                    message = (byte[])toSend.firstElement();
                    toSend.removeElementAt(0);
                } else {
                    // Closing takes effect only once the queue is empty, so messages sent before
                    // close still go out.
                    if (closing) {
                        connected = false;
                    }
                }
            }
            if (message == null) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException localInterruptedException) {
                }
            } else {
                try {
                	output.write(message);
                } catch (Exception e) {
                    failed = true;
                    error = e;
                    connected = false;
                }
                try {
                    Thread.sleep(300L);
                }
                catch (InterruptedException localInterruptedException1) {
                }
            }
        }
        // cleanup runs on every normal exit from the loop, as on the failure returns above once
        // the connection is made.
        connected = false;

        cleanup();
    }
}

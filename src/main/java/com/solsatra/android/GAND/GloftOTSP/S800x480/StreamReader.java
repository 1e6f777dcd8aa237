/*
 * a background thread that reads an InputStream and adds byte arrays to a shared Vector, locking
 * the Vector for each add. In length-prefixed mode, readChunk appends each read to a buffer and
 * run cuts that buffer into packets, each headed by a two-byte length. Otherwise each read becomes
 * one array. The thread must be launched through start, which sets running first; it stops at end
 * of stream or on a read exception.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

import java.io.InputStream;
import java.util.Vector;

final class StreamReader extends Thread
{
    private Vector queue;
    private InputStream input;
    private byte[] chunk;
    private byte[] buffer;
    private Connection errorHolder;
    private boolean lengthPrefixed;
    private int readPos, len;
    private final Connection owner;
    /**
     * package-visible, so other code here can clear it to end the loop once the current read
     * returns.
     */
    boolean running;

    // chunk is fixed at 2048 bytes

    public StreamReader(Connection conn, InputStream input, Vector queue, boolean length, Connection holder)
    {
	this.owner = conn;
        this.input = input;
        this.queue = queue;
        chunk = new byte[2048];
        this.lengthPrefixed = length;
        this.errorHolder = holder;
    }

    private void readChunk()
    {
	// -2 survives a thrown read, so the len < 0 test below also ends the loop after an error.
	len = -2;

	try
	{
            if(lengthPrefixed)
	    {
		len = input.read(chunk, 0, chunk.length);
	    }
	    else
	    {
		len = input.read(chunk, 0, chunk.length);
	    }
	}
	catch(Exception exception)
	{
	    // once the owner is closed an exception is not recorded, but the loop still stops through
	    // len.
	    if(!owner.closed)
	    {
		owner.failed = true;
		errorHolder.lastException = exception;
		running = false;
	    }
	}

	if(len < 0)
	{
	    running = false;
	}
	else if(len == 0)
	    {
	    }
	    else
	    {
        	if (lengthPrefixed)
        	{
			// append the new bytes to the unread rest of the buffer
			byte merged[] = new byte[(buffer.length + len) - readPos];
			System.arraycopy(buffer, readPos, merged, 0, buffer.length - readPos);
			System.arraycopy(chunk, 0, merged, buffer.length - readPos, len);
			readPos = 0;
			buffer = merged;
		}

		Thread.yield();
	    }
    }

    public final void run()
    {
	buffer = new byte[0];
	readPos = 0;

	while(running)
	{
	    byte data[] = null;

	    if (lengthPrefixed)
	    {
		// each packet starts with a big-endian 2-byte length
		short packetLength;

		// keeps reading until two unread bytes are buffered or reading stops.
		for(; running && buffer.length - readPos < 2; readChunk());

		if(running)
		{
		    // example: bytes 0x01 0x02 give 0x0100 | 0x02 = 258.
		    short part = (short)(buffer[readPos++] & 0xff);
		    packetLength = (short)(part << 8 | 0);
		    part = (short)(buffer[readPos++] & 0xff);
		    packetLength = (short)(packetLength | part);
		}
		else
		{
		    packetLength = -1;
		}
		if(packetLength == -1)
		{
		    running = false;
		}
		else if(packetLength <= 0)
		    {
		    }
		    else
		    {
			// a zero length queues nothing and the loop goes back for the next header.
			for(; running && buffer.length - readPos < packetLength; readChunk());

			// the stream ended before the whole packet came
			if(buffer.length - readPos < packetLength)
			{
			    // a partly received packet is dropped and the thread ends.
			    break;
			}

        		byte packet[] = new byte[packetLength];
			System.arraycopy(buffer, readPos, packet, 0, packetLength);
			readPos = packetLength + readPos;
			data = packet;
		    }
	    }
	    else
	    {
		readChunk();
		// in unframed mode a read of zero bytes or end of stream queues nothing.
		if(len <= 0)
		{
		}
		else
		{
        	    byte copy[] = new byte[len];
		    System.arraycopy(chunk, 0, copy, 0, len);
		    data = copy;
		}
	    }
	    if(data != null)
	    {
		synchronized(queue)
		{
		    queue.addElement(data);
		}
		data = null;
		try
		{
		    // each queued array is followed by a 300 ms pause before the next read.
		    Thread.sleep(300L);
		}
		catch(InterruptedException e) { }
	    }
	}
    }

    public final void start()
    {
	running = true;
	super.start();
    }
}

package compat.core.io;

import java.io.IOException;

/** A connection opened by URL (BillingChannel.createConnectionFor). */
public interface Connection
{
    void close() throws IOException;
}

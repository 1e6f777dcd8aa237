package platform.base.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import compat.core.io.Connection;

/** A connection with a stream each way. */
public interface DataConnection extends Connection
{
    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;
}

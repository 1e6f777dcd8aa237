package com.solsatra.android.GAND.GloftOTSP.S800x480;

/**
 * The S800x480 twin of S480's StreamConnection, reduced to what its StreamReader uses: the flags
 * and the error the reader reports to its owner.
 */
final class Connection
{
	boolean closed;
	boolean failed;
	Exception lastException;
}

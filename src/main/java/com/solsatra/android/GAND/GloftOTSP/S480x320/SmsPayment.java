package com.solsatra.android.GAND.GloftOTSP.S480x320;

import compat.core.io.Connection;

/**
 * The legacy SMS purchase ("PaySMS.buy"): the state its timeout, ConnectionCloseTask, reads and
 * sets. completed tells that the purchase finished, timedOut that the timer closed the connection.
 */
final class SmsPayment
{
    static boolean completed;
    static boolean timedOut;
    /** The sms: connection the purchase sends on (BillingChannel.createConnectionFor). */
    static Connection connection;
}

/*
 * Timer task that, when it fires before SmsPayment has completed, marks the payment as timed out
 * and closes its connection; an exception from closing is caught, so the timer thread goes on.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import java.util.TimerTask;

final class ConnectionCloseTask extends TimerTask
{
    public final void run()
    {
        if (SmsPayment.completed == false) {
            try {
                SmsPayment.timedOut = true;
                SmsPayment.connection.close();
            } catch (Exception e) {
                new StringBuffer("PaySMS.buy: Failed to close connection in timer. Exception: ").append(e.toString());
            }
        }
    }
}

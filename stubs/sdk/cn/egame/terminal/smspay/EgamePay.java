// Stand-in for the China Telecom Egame SMS payment SDK, which can't be had here: the pay call.
// It answers unpaid (payFailed), unless a test's own markPaid(alias) said paid.
package cn.egame.terminal.smspay;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public final class EgamePay
{
    private static final Set<String> paid = new HashSet<String>();

    /** A test's own call: payments of this alias now answer paid. */
    public static void markPaid(String alias)
    {
        paid.add(alias);
    }

    public static void pay(Activity activity, String alias, int channelId, EgamePayListener listener)
    {
        if (paid.contains(alias)) {
            listener.paySuccess(alias);
        } else {
            listener.payFailed(alias, -1);
        }
    }
}

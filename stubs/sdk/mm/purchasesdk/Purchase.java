// Stand-in for the China Mobile MM purchase SDK, which can't be had here: the purchase object.
// An order answers unpaid through the listener's failure code, unless a test's own markPaid(payCode) said paid.
package mm.purchasesdk;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Purchase
{
    private static final Set<String> paid = new HashSet<String>();
    private String payCode;

    /** A test's own call: orders of this pay code now answer paid. */
    public static void markPaid(String payCode)
    {
        paid.add(payCode);
    }

    public void order(Activity activity, String payCode, int count, boolean showDialog, OnPurchaseListener listener)
    {
        this.payCode = payCode;
        // 102 is the code the game takes as billed; anything else is a failure to it.
        listener.onBillingFinish(paid.contains(payCode) ? 102 : -1, new HashMap());
    }

    public String getPayCode()
    {
        return payCode;
    }
}

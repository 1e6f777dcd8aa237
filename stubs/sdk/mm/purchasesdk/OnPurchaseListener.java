// Stand-in for the China Mobile MM purchase SDK, which can't be had here: the listener the game implements.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener
{
    void onAfterApply();

    void onAfterDownload();

    void onBeforeApply();

    void onBeforeDownload();

    void onBillingFinish(int code, HashMap result);

    void onInitFinish(int code);

    void onQueryFinish(int code, HashMap result);

    void onUnsubscribeFinish(int code);
}

/*
 * handles the EgamePay result for a purchase started by PayDispatcher.launchPayment(Activity,
 * String). Success grants GameCore's pending item, saves, closes the shop and passes the stored
 * URL string to MulBilling.startPayment. Failure shows message 10. Cancel only posts a UI task and
 * leaves the activity open.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

import android.app.Activity;
import android.util.Log;

import cn.egame.terminal.smspay.EgamePayListener;

import com.gl.mul.billing.MulBilling;

final class EgamePayCallback
    implements EgamePayListener
{
    private final Activity activity;
    /**
     * the string given by PayDispatcher, used only on success.
     */
    private final String md5Url;

    EgamePayCallback(Activity activity, String s)
    {
        this.activity = activity;
        md5Url = s;
    }

    public void payCancel(String s)
    {
        MulBilling.postUiTask();
    }

    public void payFailed(String s, int i)
    {
        Log.v("PAY", "qudao80001027***");
        Log.v("PAY", new StringBuffer().append(s).append(String.valueOf(i)).toString());
        // every failure code reaches the default branch, so i only ends up in the log.
        switch(i)
        {
        default:
            GameCore.showMessage(10);
            GameCore.setState(23);
            activity.finish();
            return;
        }
    }

    public void paySuccess(String s)
    {
        GameCore.grantItem(GameCore.pendingItem, GameCore.pendingAmount);
        GameCore.saveState();
        GameCore.closeShop();
        GameCore.setState(32);
        MulBilling.startPayment(md5Url);
        activity.finish();
    }
}

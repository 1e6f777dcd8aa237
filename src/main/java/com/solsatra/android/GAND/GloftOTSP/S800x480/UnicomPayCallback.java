/*
 * maps the SmsBilling result code to GameCore. A result of 1 grants the pending item, saves,
 * closes the shop and passes the stored URL to MulBilling.startPayment. Results 2 and 3 both show
 * message 10 and finish, and 4 only posts a UI task. The progress display is hidden after every
 * code, even one outside 1 to 4.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

import android.app.Activity;

import com.gl.mul.billing.MulBilling;
import com.telnoro.core.ResultCallback;
import com.telnoro.core.SmsBilling;

final class UnicomPayCallback
    implements ResultCallback
{
    private final String md5Url;
    private final Activity activity;

    UnicomPayCallback(String s, Activity activity)
    {
        md5Url = s;
        this.activity = activity;
    }

    public void onResult(int i)
    {
        if(i == 1)
        {
            GameCore.grantItem(GameCore.pendingItem, GameCore.pendingAmount);
            GameCore.saveState();
            GameCore.closeShop();
            GameCore.setState(32);
            MulBilling.startPayment(md5Url);
            activity.finish();
        } else
        if(i == 2)
        {
            GameCore.showMessage(10);
            GameCore.setState(23);
            activity.finish();
        } else
        if(i == 3)
        {
            GameCore.showMessage(10);
            GameCore.setState(23);
            activity.finish();
        } else
        if(i == 4)
        {
            MulBilling.postUiTask();
        }
        SmsBilling.getInstance().hideProgress();
    }
}

/*
 * applies the result of an Alipay.pay call started by PayDispatcher.launchConfirm to GameCore and
 * finishes the pay activity in every case. Only a success grants anything.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

import android.app.Activity;

import com.gl.alipay.billing.AlipayCallBacK;

final class AlipayCallbackListener implements AlipayCallBacK
{
    private final Activity activity;

    AlipayCallbackListener(Activity activity)
    {
        this.activity = activity;
    }

    public void Alipay_cancel()
    {
        activity.finish();
    }

    public void Alipay_fail()
    {
        GameCore.showMessage(10);
        GameCore.setState(23);
        activity.finish();
    }

    public void Alipay_success()
    {
        // the item and amount were recorded in GameCore before the purchase. They are granted,
        // then saved before the shop closes.
        GameCore.grantItem(GameCore.pendingItem, GameCore.pendingAmount);
        GameCore.saveState();
        GameCore.closeShop();
        GameCore.setState(32);
        activity.finish();
    }
}

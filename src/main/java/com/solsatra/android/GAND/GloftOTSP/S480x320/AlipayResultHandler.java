/*
 * Receives the payment SDK's result for one purchase and turns it into game state; each of its
 * three outcomes ends by finishing the hosting activity.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import android.app.Activity;

import com.gl.alipay.billing.AlipayCallBacK;

final class AlipayResultHandler implements AlipayCallBacK {

    private final Activity activity;

    AlipayResultHandler(Activity act) {
        activity = act;
    }

    @Override
    public final void Alipay_fail() {
        CanvasState.showMessage(10);
        CanvasState.setState(23);
        activity.finish();
    }

    @Override
    public final void Alipay_cancel() {
        activity.finish();
    }

    @Override
    public final void Alipay_success() {
        // The pending item is applied before saving so that the saved data already includes the
        // purchase; the shop closes and the state changes before the activity is finished.
        CanvasState.applyItem(CanvasState.pendingItem, CanvasState.pendingAmount);
        CanvasState.saveData();
        CanvasState.closeShop();
        CanvasState.setState(32);
        activity.finish();
    }
}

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
        CanvasState.setNextState(10);
        CanvasState.setState(23);
        activity.finish();
    }

    @Override
    public final void Alipay_cancel() {
        activity.finish();
    }

    @Override
    public final void Alipay_success() {
        CanvasState.applyPurchase(CanvasState.pendingItem, CanvasState.pendingAmount);
        CanvasState.saveGame();
        CanvasState.access$200();
        CanvasState.setState(32);
        activity.finish();
    }
}

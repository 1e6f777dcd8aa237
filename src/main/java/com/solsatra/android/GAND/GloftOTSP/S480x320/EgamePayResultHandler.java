/*
 * Maps the three payment results onto game state for the product code given at construction.
 * Failure and success finish the activity, while cancel only posts a UI task through MulBilling
 * and leaves the activity open.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import android.app.Activity;

import cn.egame.terminal.smspay.EgamePayListener;

import com.gl.mul.billing.MulBilling;

final class EgamePayResultHandler implements EgamePayListener {

    private final String productCode;

    private final Activity activity;

    EgamePayResultHandler(Activity act, String code) {
        activity = act;
        productCode = code;
    }

    @Override
    public final void payFailed(String message, int code) {
        CanvasState.showMessage(10);
        CanvasState.setState(23);
        activity.finish();
    }

    @Override
    public final void payCancel(String message) {
        MulBilling.postUiTask();
    }

    @Override
    public final void paySuccess(String params) {
        // This follows the same success order as the other handlers: apply, save, close the shop,
        // change state; the product code is then passed to MulBilling.startPayment before
        // finishing.
        CanvasState.applyItem(CanvasState.pendingItem, CanvasState.pendingAmount);
        CanvasState.saveData();
        CanvasState.closeShop();
        CanvasState.setState(32);
        MulBilling.startPayment(productCode);
        activity.finish();
    }
}

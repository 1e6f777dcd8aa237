/*
 * Handles an integer status from the SMS billing callback: 1 applies the pending purchase and
 * finishes the activity, 2 and 3 share one failure path, 4 posts a UI task, and any other value
 * changes no game state.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import android.app.Activity;

import com.telnoro.core.ResultCallback;
import com.telnoro.core.SmsBilling;
import com.gl.mul.billing.MulBilling;

final class PaymentResultHandler implements ResultCallback {

    private final String productCode;

    private final Activity activity;

    PaymentResultHandler(String code, Activity act) {
        productCode = code;
        activity = act;
    }

    @Override
    public final void onResult(int status) {
        if (status == 1) {
            CanvasState.applyItem(CanvasState.pendingItem, CanvasState.pendingAmount);
            CanvasState.saveData();
            CanvasState.closeShop();
            CanvasState.setState(32);
            MulBilling.startPayment(productCode);
            activity.finish();
        } else if (status == 2) {
            CanvasState.showMessage(10);
            CanvasState.setState(23);
            activity.finish();
        } else if (status == 3) {
            CanvasState.showMessage(10);
            CanvasState.setState(23);
            activity.finish();
        } else if (status == 4) {
            MulBilling.postUiTask();
        }

        // This runs after every branch, unknown statuses included, so the progress indicator is
        // hidden whatever the result.
        SmsBilling.getInstance().hideProgress();
    }
}

/*
 * Click handler that calls the static PayDialog.confirmPayment; the stored dialog reference is not
 * used.
 */
package com.gl.mul.billing;

import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {
    private PayDialog dialog;

    ConfirmClickListener(PayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        PayDialog.confirmPayment();
    }

}

/*
 * Click handler that passes PayDialog's static activity and builder to the static
 * PayDialog.paymentListener.launchConfirm; the dialog argument is ignored.
 */
package com.gl.mul.billing;

import android.view.View;

final class PayClickListener implements View.OnClickListener {
    PayClickListener(PayDialog payDialog) {
    }
    @Override
    public final void onClick(View v) {
        PayDialog.paymentListener.launchConfirm(PayDialog.g_activity, PayDialog.paymentUrlBuilder);
    }

}

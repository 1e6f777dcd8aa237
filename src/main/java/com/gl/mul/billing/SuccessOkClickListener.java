/*
 * Click handler that dismisses the success dialog first, then calls the static
 * ExchangeSuccessDialog.exchangeCallback, which the most recently built dialog set.
 */
package com.gl.mul.billing;

import android.view.View;

final class SuccessOkClickListener implements View.OnClickListener {
    private ExchangeSuccessDialog dialog;

    SuccessOkClickListener(ExchangeSuccessDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dialogSelf.dismiss();
        ExchangeSuccessDialog.exchangeCallback.onExchangeConfirmed();
    }

}

/*
 * Click handler for the cd-key dialog's cancel button: it only dismisses that dialog and never
 * calls the cd-key callback.
 */
package com.gl.mul.billing;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    private CdKeyInputDialog dialog;

    CancelClickListener(CdKeyInputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}

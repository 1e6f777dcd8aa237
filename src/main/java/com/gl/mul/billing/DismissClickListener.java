/*
 * Click handler that only dismisses the given PayDialog and leaves the activity running.
 */
package com.gl.mul.billing;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private PayDialog dialog;

    DismissClickListener(PayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }

}

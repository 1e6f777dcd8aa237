/*
 * Click handler that dismisses the given PayDialog, then finishes the activity held in the static
 * PayDialog.g_activity.
 */
package com.gl.mul.billing;

import android.view.View;

final class AppExitListener implements View.OnClickListener {
    private PayDialog dialog;

    AppExitListener(PayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        PayDialog.g_activity.finish();
    }

}

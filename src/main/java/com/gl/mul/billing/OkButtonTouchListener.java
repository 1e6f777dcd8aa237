/*
 * Swaps the cd-key dialog's OK button image between pressed and released drawables found by name
 * in the activity's resources. Returning false lets the button's click listener still fire.
 */
package com.gl.mul.billing;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

final class OkButtonTouchListener implements View.OnTouchListener {
    private final ImageView okButtonView;
    private CdKeyInputDialog dialog;

    OkButtonTouchListener(CdKeyInputDialog dialog, ImageView button) {
        this.dialog = dialog;
        this.okButtonView = button;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        // Only down and up change the image; other actions, such as move or cancel, leave it as it
        // is.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.okButtonView.setImageDrawable(this.dialog.g_activity.getResources().getDrawable(this.dialog.g_activity.getResources().getIdentifier("cn_billing_ok_down", "drawable", dialog.g_activity.getPackageName())));
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            this.okButtonView.setImageDrawable(this.dialog.g_activity.getResources().getDrawable(this.dialog.g_activity.getResources().getIdentifier("cn_billing_ok_up", "drawable", this.dialog.g_activity.getPackageName())));
        }
        return false;
    }
}

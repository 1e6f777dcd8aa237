/*
 * Swaps the ExchangeSuccessDialog back button's image between pressed and released drawables,
 * looked up by name in the dialog activity's package resources, as the finger goes down and up.
 */
package com.gl.mul.billing;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

final class BackGameTouchListener implements View.OnTouchListener {
    private final ImageView backButtonView;
    private ExchangeSuccessDialog dialog;

    BackGameTouchListener(ExchangeSuccessDialog dialog,ImageView button) {
        this.dialog = dialog;
        this.backButtonView = button;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.backButtonView.setImageDrawable(this.dialog.g_activity.getResources().getDrawable(this.dialog.g_activity.getResources().getIdentifier("cn_billing_backgame_down", "drawable", this.dialog.g_activity.getPackageName())));
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            this.backButtonView.setImageDrawable(this.dialog.g_activity.getResources().getDrawable(this.dialog.g_activity.getResources().getIdentifier("cn_billing_backgame_up", "drawable", this.dialog.g_activity.getPackageName())));
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // and the OnClickListener set on the same button fires.
        return false;
    }
}

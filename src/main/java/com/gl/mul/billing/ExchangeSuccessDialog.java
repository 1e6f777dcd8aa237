/*
 * Shows a full-screen success dialog. It decodes a background bitmap and a layout found by
 * resource name, sizes the window to the whole display, and wires the single button to
 * SuccessOkClickListener and BackGameTouchListener. The callback goes into a static field, so
 * SuccessOkClickListener calls the callback of the latest dialog built.
 */
package com.gl.mul.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class ExchangeSuccessDialog extends Dialog {
    private Bitmap bgBitmap;
    private BitmapDrawable bgDrawable;
    private View rootView;
    public Activity g_activity;
    public ExchangeSuccessDialog dialogSelf;
    /**
     * Static and shared with SuccessOkClickListener, which calls it after dismissing the dialog.
     */
    static ExchangeCallback exchangeCallback;

    public ExchangeSuccessDialog(Context context, ExchangeCallback callback) {
        super(context, context.getResources().getIdentifier("dialog", "style", context.getPackageName()));
        this.dialogSelf = this;
        this.g_activity = (Activity) context;
        ExchangeSuccessDialog.exchangeCallback = callback;
        ViewGroup.LayoutParams params = this.getWindow().getAttributes();
        if (this.bgBitmap != null) {
            this.bgBitmap.recycle();
        }
        this.bgDrawable = null;
        this.bgBitmap = BitmapFactory.decodeResource(this.g_activity.getResources(),
                                                                 this.g_activity.getResources().getIdentifier("cn_billing_exchangesucessful_bg", "drawable", this.g_activity.getPackageName()));
        this.bgDrawable = new BitmapDrawable(this.bgBitmap);
        this.rootView = null;
        System.gc();
        this.rootView = this.getLayoutInflater().inflate(
                this.g_activity.getResources().getIdentifier("cn_billing_exchangesucessful", "layout", this.g_activity.getPackageName()), null);
        this.rootView.setBackgroundDrawable(bgDrawable);
        this.setContentView(this.rootView);
        Display defDis = this.g_activity.getWindowManager().getDefaultDisplay();
        int windowHeight = defDis.getHeight();
        int windowWidth = defDis.getWidth();
        // The window takes the full display height and width, unlike CdKeyInputDialog, which uses
        // a fraction of the width.
        params.height = windowHeight;
        params.width = windowWidth;
        ImageView backGameButton = (ImageView) findViewById(this.g_activity.getResources().getIdentifier("btn_success", "id", this.g_activity.getPackageName()));
        backGameButton.setOnClickListener(new SuccessOkClickListener(this));
        // The touch listener returns false, so the click listener still runs after the button
        // image swaps.
        backGameButton.setOnTouchListener(new BackGameTouchListener(this, backGameButton));
    }

}

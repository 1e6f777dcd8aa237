/*
 * Builds a dialog for typing a cd-key: it decodes a background bitmap, inflates a layout found by
 * resource name, sizes the window from the screen width, and wires the submit, touch-feedback and
 * cancel handlers. The callback goes into a static field that CdKeySubmitListener reads, so the
 * callback of the most recently built dialog is the one that gets called.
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
import android.widget.EditText;
import android.widget.ImageView;

public final class CdKeyInputDialog extends Dialog {
    /**
     * Static and shared by all instances, so each new dialog recycles the bitmap the previous one
     * decoded before it decodes its own.
     */
    private static Bitmap bgBitmap;
    private static BitmapDrawable bgDrawable;
    private View rootView;
    public Activity g_activity;
    static CdKeyCallback callback;
    public CdKeyInputDialog dialogSelf;

    public CdKeyInputDialog(Context context, CdKeyCallback cdKeyCallback) {
        super(context, context.getResources().getIdentifier("dialog", "style", context.getPackageName()));
        this.dialogSelf = this;
        this.g_activity = (Activity) context;
        CdKeyInputDialog.callback = cdKeyCallback;
        
        // params refers to the window's own attributes object; its width and height are set
        // further down.
        ViewGroup.LayoutParams params = this.getWindow().getAttributes();
        if (CdKeyInputDialog.bgBitmap != null) {
            CdKeyInputDialog.bgBitmap.recycle();
        }
        
        CdKeyInputDialog.bgDrawable = null;
        
        CdKeyInputDialog.bgBitmap = BitmapFactory.decodeResource(this.g_activity.getResources(), this.g_activity.getResources()
                .getIdentifier("cn_billing_cdkey_bg", "drawable", this.g_activity.getPackageName()));
        CdKeyInputDialog.bgDrawable = new BitmapDrawable(CdKeyInputDialog.bgBitmap);
        
        this.rootView = null;
        System.gc();
        this.rootView = this.getLayoutInflater().inflate(
                this.g_activity.getResources().getIdentifier("cn_billing_input_cdkey", "layout", this.g_activity.getPackageName()), null);
        this.rootView.setBackgroundDrawable(CdKeyInputDialog.bgDrawable);
        this.setContentView(rootView);

        Display defDis = this.g_activity.getWindowManager().getDefaultDisplay();
        int windowWidth = defDis.getWidth();
        // Width is the screen width minus a tenth (integer division) and height is half of that: a
        // 720-pixel-wide screen gives 720 - 72 = 648 wide and 324 high.
        int dialogWidth = windowWidth - windowWidth / 10;
        params.height = (int) (dialogWidth / 2f);
        params.width = dialogWidth;
        
        ImageView submitButton = (ImageView) this.findViewById(this.g_activity.getResources().getIdentifier("btn_OK", "id", this.g_activity.getPackageName()));
        final EditText cdKeyInput = (EditText) this.findViewById(this.g_activity.getResources().getIdentifier("txt_input", "id",
                        this.g_activity.getPackageName()));
        ImageView cancelButton = (ImageView) this.findViewById(this.g_activity.getResources().getIdentifier("btn_cancel", "id", this.g_activity.getPackageName()));
        // Submit gets both a click listener and a touch listener; the touch listener returns
        // false, so the click still fires after the image swap.
        submitButton.setOnClickListener(new CdKeySubmitListener(this, cdKeyInput));
        submitButton.setOnTouchListener(new OkButtonTouchListener(this, submitButton));
        cancelButton.setOnClickListener(new CancelClickListener(this));
    }
    
}

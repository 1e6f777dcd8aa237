package com.telnoro.core;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

final class ButtonTouchListener
	implements View.OnTouchListener
{
	private final SmsConfirmDialog dialog;
	private final Button button;

	ButtonTouchListener(SmsConfirmDialog smsConfirmDialog, Button button1)
	{
		dialog = smsConfirmDialog;
		button = button1;
	}

	public final boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			try {
				button.setBackgroundDrawable(BitmapDrawable.createFromStream(SmsConfirmDialog.contextOf(dialog).getAssets().open("btn_ac.png"), "btn_ac.png"));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			button.setClickable(false);
			SmsConfirmDialog.listenerOf(dialog).onButtonTouched(1);
			dialog.dismiss();
			break;
		case MotionEvent.ACTION_DOWN:
			try {
				button.setBackgroundDrawable(BitmapDrawable.createFromStream(SmsConfirmDialog.contextOf(dialog).getAssets().open("btn_ac_click.png"), "btn_ac_click.png"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			try {
				button.setBackgroundDrawable(BitmapDrawable.createFromStream(SmsConfirmDialog.contextOf(dialog).getAssets().open("btn_ac.png"), "btn_ac.png"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return true;
	}
}

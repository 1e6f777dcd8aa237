package com.telnoro.core;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

final class CancelButtonTouchListener
	implements View.OnTouchListener
{
	private final SmsConfirmDialog dialog;
	private final Button button;

	CancelButtonTouchListener(SmsConfirmDialog smsConfirmDialog, Button button1)
	{
		dialog = smsConfirmDialog;
		button = button1;
	}

	public final boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			button.setClickable(false);
			SmsConfirmDialog.listenerOf(dialog).onButtonTouched(2);
			dialog.dismiss();
		}

		return false;
	}
}

package com.telnoro.core;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

final class LandscapeButtonTouchListener
	implements View.OnTouchListener
{
	private final LandscapeDialog dialog;
	private final Button button;

	LandscapeButtonTouchListener(LandscapeDialog landscapeDialog, Button button1)
	{
		dialog = landscapeDialog;
		button = button1;
	}

	public final boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			button.setClickable(false);
			try {
				button.setBackgroundDrawable(BitmapDrawable.createFromStream(LandscapeDialog.contextOf(dialog).getAssets().open("btn_an_click.png"), "btn_an_click.png"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			LandscapeDialog.listenerOf(dialog).onButtonTouched(5);
			dialog.dismiss();
			// falls through to restore the normal image
		default:
			try {
				button.setBackgroundDrawable(BitmapDrawable.createFromStream(LandscapeDialog.contextOf(dialog).getAssets().open("btn_an.png"), "btn_an.png"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		return false;
	}
}

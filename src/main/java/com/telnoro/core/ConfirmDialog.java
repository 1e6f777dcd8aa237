package com.telnoro.core;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A message with one button that answers 1 (confirm) to its listener. */
final class ConfirmDialog extends Dialog
{
	/** What ConfirmDialog's and ResultDialog's buttons report to. */
	interface Listener
	{
		void onButtonClicked(int which);
	}

	private final Listener listener;

	ConfirmDialog(Context context, String text, Listener listener)
	{
		super(context);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(context);
		message.setText(text);
		layout.addView(message);
		Button button = new Button(context);
		button.setId(android.R.id.button1);
		button.setText("OK");
		button.setOnClickListener(new ConfirmClickListener(this, button));
		layout.addView(button);
		setContentView(layout);
	}

	static Listener listenerOf(ConfirmDialog dialog)
	{
		return dialog.listener;
	}
}

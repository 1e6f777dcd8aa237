package com.telnoro.core;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A result message with one button that answers 2 to its listener. */
final class ResultDialog extends Dialog
{
	private final ConfirmDialog.Listener listener;

	ResultDialog(Context context, String text, ConfirmDialog.Listener listener)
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
		button.setOnClickListener(new ResultDialogClickListener(this));
		layout.addView(button);
		setContentView(layout);
	}

	static ConfirmDialog.Listener listenerOf(ResultDialog dialog)
	{
		return dialog.listener;
	}
}

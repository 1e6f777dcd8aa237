package com.telnoro.core;

import android.view.View;
import android.widget.Button;

final class ConfirmClickListener
	implements View.OnClickListener
{
	private final ConfirmDialog dialog;
	private final Button button;

	ConfirmClickListener(ConfirmDialog dialog, Button button)
	{
		this.dialog = dialog;
		this.button = button;
	}

	public final void onClick(View view)
	{
		button.setClickable(false);

		ConfirmDialog.listenerOf(dialog).onButtonClicked(1);
		dialog.dismiss();
	}
}

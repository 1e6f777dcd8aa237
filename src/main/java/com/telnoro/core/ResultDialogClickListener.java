package com.telnoro.core;

import android.view.View;

final class ResultDialogClickListener
	implements View.OnClickListener
{
	private final ResultDialog dialog;

	ResultDialogClickListener(ResultDialog resultDialog)
	{
		dialog = resultDialog;
	}

	public final void onClick(View view) {
		ResultDialog.listenerOf(dialog).onButtonClicked(2);
		dialog.dismiss();
	}
}

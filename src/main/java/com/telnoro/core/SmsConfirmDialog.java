package com.telnoro.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsatra.android.GAND.GloftOTSP.S480x320.BillingChannel;

/** The portrait first confirmation: the item, its two lines and the confirm (1) and cancel (2) buttons. */
final class SmsConfirmDialog extends Dialog
{
	private final Context context;
	private final PortraitPayCallback listener;

	SmsConfirmDialog(Context context, String title, String fid, String price, PortraitPayCallback listener)
	{
		super(context);
		this.context = context;
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundDrawable(BillingChannel.createRoundedDrawable(0.0f, Color.WHITE));
		TextView heading = new TextView(context);
		heading.setText(title);
		heading.setTextColor(Color.WHITE);
		heading.setPadding(16, 8, 16, 8);
		BillingChannel.setGradientBackground(heading, 0.0f);
		layout.addView(heading);
		TextView text = new TextView(context);
		text.setText(fid + "\n" + price);
		text.setTextColor(Color.BLACK);
		text.setPadding(16, 16, 16, 16);
		layout.addView(text);

		LinearLayout buttons = new LinearLayout(context);
		Button confirm = new Button(context);
		confirm.setId(android.R.id.button1);
		try {
			confirm.setBackgroundDrawable(BitmapDrawable.createFromStream(context.getAssets().open("btn_ac.png"), "btn_ac.png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		confirm.setOnTouchListener(new ButtonTouchListener(this, confirm));
		buttons.addView(confirm);
		Button cancel = new Button(context);
		cancel.setId(android.R.id.button2);
		cancel.setText("Cancel");
		cancel.setOnTouchListener(new CancelButtonTouchListener(this, cancel));
		buttons.addView(cancel);
		layout.addView(buttons);
		setContentView(layout);

		// Back is the cancel button.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				SmsConfirmDialog.this.listener.onButtonTouched(2);
			}
		});
	}

	static Context contextOf(SmsConfirmDialog dialog)
	{
		return dialog.context;
	}

	static PortraitPayCallback listenerOf(SmsConfirmDialog dialog)
	{
		return dialog.listener;
	}
}

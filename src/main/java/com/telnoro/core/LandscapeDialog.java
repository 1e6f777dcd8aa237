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

/** The landscape first confirmation: the item, its two lines and the confirm button (5); Back cancels (2). */
final class LandscapeDialog extends Dialog
{
	private final Context context;
	private final LandscapePayCallback listener;

	LandscapeDialog(Context context, String title, String fid, String price, LandscapePayCallback listener)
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
		LinearLayout row = new LinearLayout(context);
		TextView text = new TextView(context);
		text.setText(fid + "\n" + price);
		text.setTextColor(Color.BLACK);
		text.setPadding(16, 16, 16, 16);
		row.addView(text);
		Button confirm = new Button(context);
		confirm.setId(android.R.id.button1);
		try {
			confirm.setBackgroundDrawable(BitmapDrawable.createFromStream(context.getAssets().open("btn_an.png"), "btn_an.png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		confirm.setOnTouchListener(new LandscapeButtonTouchListener(this, confirm));
		row.addView(confirm);
		layout.addView(row);
		setContentView(layout);

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				LandscapeDialog.this.listener.onButtonTouched(2);
			}
		});
	}

	static Context contextOf(LandscapeDialog dialog)
	{
		return dialog.context;
	}

	static LandscapePayCallback listenerOf(LandscapeDialog dialog)
	{
		return dialog.listener;
	}
}

package com.telnoro.core;

import android.widget.Toast;

final class ToastRunnable
	implements Runnable
{
	private final SmsResultReceiver receiver;

	ToastRunnable(SmsResultReceiver smsResultReceiver)
	{
		receiver = smsResultReceiver;
	}

	public final void run() {
		Toast.makeText(SmsResultReceiver.getBilling(receiver).context, "支付失败，请确保您的联通卡插入卡槽1中", 1000).show();
	}
}

package com.telnoro.core;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * What the confirmation dialog's buttons do. Confirm (1, or 5 in landscape): register the receiver
 * of the SMS's sent-intent, start the timeout, show the progress and send the SMS. Cancel (2): report
 * the cancel result (4).
 */
class PortraitPayCallback
{
	private final SmsBilling billing;

	PortraitPayCallback(SmsBilling smsBilling)
	{
		billing = smsBilling;
	}

	final void onButtonTouched(int button)
	{
		if ((button == 1) || (button == 5)) {
			billing.smsReceiver = new SmsResultReceiver(billing);
			billing.smsFilter = new IntentFilter("com.infinit.multimodebilling.sms");
			// From Android 13 a receiver registered at run time says whether other apps may reach it.
			if (Build.VERSION.SDK_INT >= 33)
				billing.context.registerReceiver(billing.smsReceiver, billing.smsFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				billing.context.registerReceiver(billing.smsReceiver, billing.smsFilter);
			billing.timeoutTimer = new SmsTimeoutTimer(billing, 10000L, 1000L);
			billing.timeoutTimer.start();
			billing.showProgress("Sending SMS...");
			SmsBilling.sendSms(billing, billing.itemName);
		} else if (button == 2) {
			billing.callback.onResult(4);
		}
	}
}

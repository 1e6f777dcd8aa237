package com.telnoro.core;

import android.os.CountDownTimer;

import com.galsavo.report.core.SmsLog;

final class SmsTimeoutTimer extends CountDownTimer
{
	private final SmsBilling billing;

	// the given durations are ignored; the timer always runs 10 s with 1 s ticks
	public SmsTimeoutTimer(SmsBilling billing, long millisInFuture, long countDownInterval)
	{
		super(10000L, 1000L);
		this.billing = billing;
	}

	public final void onFinish() {
		try {
			billing.context.unregisterReceiver(billing.smsReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SmsLog.write("S62:超时未收到回调，返回成功消息", "TelnoRo", "smsSdkLog");
		SmsLog.write("S62:超时发送道具", "TelnoRo", "smsSdkLog");
		billing.callback.onResult(1);
		billing.flushLog();
	}

	public final void onTick(long millisUntilFinished)
	{
		SmsLog.write(millisUntilFinished+"", "TelnoRo", "smsSdkLog");
	}
}

package com.telnoro.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galsavo.report.core.SmsLog;

final class SmsResultReceiver extends BroadcastReceiver
{
	private final SmsBilling billing;

	SmsResultReceiver(SmsBilling smsBilling)
	{
		this.billing = smsBilling;
	}

	static SmsBilling getBilling(SmsResultReceiver receiver)
	{
		return receiver.billing;
	}

	public final void onReceive(Context context, Intent intent)
	{
		if ((intent.getIntExtra("SMS_TOKEN", -1) == 1234) && (intent.getAction().equals("com.infinit.multimodebilling.sms")))
			try {
				if (billing.timeoutTimer != null) {
					billing.timeoutTimer.cancel();
				}
				SmsLog.write("S61:接收到系统系统发送短信结果回调", "TelnoRo", "smsSdkLog");
				if (getResultCode() == -1) {
					SmsLog.write("S71:给游戏发送支付成功回调结果", "TelnoRo", "smsSdkLog");
					SmsLog.write("S71:成功发送道具", "TelnoRo", "smsSdkLog");
					billing.callback.onResult(1);
					billing.flushLog();
				} else {
					((Activity)billing.context).runOnUiThread(new ToastRunnable(this));
					SmsLog.write("S72:给游戏发送支付失败回调结果:getResultCode = " + getResultCode(), "TelnoRo", "smsSdkLog");

					SmsLog.write("S72:失败不送道具", "TelnoRo", "smsSdkLog");
					billing.callback.onResult(2);
					billing.flushLog();
				}
				billing.context.unregisterReceiver(billing.smsReceiver);
			} catch (Exception e) {
				SmsLog.write("S73异常:" + e.getMessage(), "TelnoRo", "smsSdkLog");
				billing.callback.onResult(1);

				billing.flushLog();
			}
	}
}

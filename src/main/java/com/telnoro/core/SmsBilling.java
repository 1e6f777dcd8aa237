package com.telnoro.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.cipher.base.util.string.codec.Encryptor;
import com.solsatra.android.GAND.GloftOTSP.S480x320.BillingChannel;
import com.galsavo.command.core.BillingConfig;
import com.galsavo.config.core.SdkConfig;
import com.galsavo.report.core.RequestParams;
import com.galsavo.report.core.SmsLog;
import com.galsavo.report.core.UploadManager;

public final class SmsBilling
{
	SmsResultReceiver smsReceiver;
	IntentFilter smsFilter;
	SmsTimeoutTimer timeoutTimer;
	Context context;
	private ProgressDialog progressDialog;

	String tag;

	ResultCallback callback;

	String orderCode;
	String itemName;
	String title;
	String fid;
	String price;
	private Message resultMessage;
	private boolean simCheckDone = false;

	private boolean ready = false;

	private static SmsBilling instance = null;

	static void sendSms(SmsBilling smsBilling, String command)
	{
		if (smsBilling.loadConfig()) {
			// only IMSIs with this network prefix are supported
			if (SdkConfig.getImsi().startsWith("46001"))
			{
				SmsManager smsManager = 
					SmsManager.getDefault();
				Intent intent = new Intent("com.infinit.multimodebilling.sms");
				intent.putExtra("SMS_TOKEN", 1234);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(smsBilling.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				StringBuffer buffer = new StringBuffer();
				
				Object message = buffer.append(BillingConfig.getInstance().getCommand()).append(BillingConfig.getInstance().getChannelCode()).append(SdkConfig.getAppId()).append(command).append(SdkConfig.getFid()).append(BillingConfig.getInstance().getTrailerCode()).append("105").append(BillingChannel.getSubscriberId2(smsBilling.context)).append(dateFormat.format(new Date()));
				message = Encryptor.encrypt(message.toString(), "CIPHER_KEY");
				// 5 is TelephonyManager.SIM_STATE_READY
				if ((smsBilling.simCheckDone) && (((TelephonyManager)smsBilling.context.getSystemService("phone")).getSimState() == 5)) {
					smsBilling.simCheckDone = false;
					SmsLog.write("S41:状态检测完毕，正在发送短信", "TelnoRo", "smsSdkLog");

					smsManager.sendTextMessage("10690000000", null, message.toString(), pendingIntent, null);

					SmsLog.write("S51:短信发出,开始等待回调", "TelnoRo", "smsSdkLog");
				} else { if (smsBilling.timeoutTimer != null) {
					smsBilling.timeoutTimer.cancel();
				}try
				{
					smsBilling.context.unregisterReceiver(smsBilling.smsReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				((Activity)smsBilling.context).runOnUiThread(new DismissRunnable(smsBilling));
				SmsLog.write("S42:状态检测失败,卡不可用", "TelnoRo", "smsSdkLog");
				smsBilling.hideProgress();
				smsBilling.callback.onResult(2);
				
				smsBilling.flushLog();
				}
			} else {
				if (smsBilling.timeoutTimer != null) {
					smsBilling.timeoutTimer.cancel();
				}try {
					smsBilling.context.unregisterReceiver(smsBilling.smsReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				SmsLog.write("S44:状态检测失败,非LT卡", "TelnoRo", "smsSdkLog");
				smsBilling.hideProgress();
				smsBilling.callback.onResult(2);
				
				smsBilling.flushLog();
			}
		}
		else
		{
			if (smsBilling.timeoutTimer != null) {
				smsBilling.timeoutTimer.cancel();
			}try
			{
				smsBilling.context.unregisterReceiver(smsBilling.smsReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SmsLog.write("S45:状态检测失败，配置文件错误", "TelnoRo", "smsSdkLog");
			smsBilling.hideProgress();
			smsBilling.callback.onResult(2);
			
			smsBilling.flushLog();
		}
	}

	public static SmsBilling getInstance() {
		if (instance == null) {
			instance = new SmsBilling();
		}
		return instance;
	}

	private boolean loadConfig() {
		boolean bool = false;
		this.resultMessage = new Message();
		try {
			SdkConfig.setCpId(BillingChannel.getAppId(this.context));
			SdkConfig.setAppId(BillingChannel.getCpId(this.context));
			SdkConfig.setFid(BillingChannel.readPremessable(this.context));
			if ((!SdkConfig.getCpId().equals("")) && (SdkConfig.getCpId() != null) && (!SdkConfig.getAppId().equals("")) && (SdkConfig.getAppId() != null) && (!SdkConfig.getFid().equals("")) && (SdkConfig.getFid() != null))
				try {
					if (!BillingChannel.getSubscriberId2(this.context).equals("")) {
						SdkConfig.setImsi(BillingChannel.getSubscriberId2(this.context));
						bool = true;
					}
				}
				catch (Exception ignored)
				{
				}
		}
		catch (Exception e) {
			this.resultMessage.what = 102;
		}
		return bool;
	}

	public final void initialize(Context context, String orderCode, String price, String itemName, String title, String fid, String tag, ResultCallback callback)
	{
		this.context = context;
		this.tag = tag;
		this.callback = callback;
		this.orderCode = orderCode;
		this.price = price;
		this.itemName = itemName;
		this.title = title;
		this.fid = fid;
		SdkConfig.initMessages();

		// device details sent along with the uploaded logs
		RequestParams requestParams = new RequestParams();
		UploadManager.params = requestParams;
		requestParams.values.clear();
		requestParams.keys.clear();
		String deviceId = ((TelephonyManager)this.context.getSystemService("phone")).getDeviceId();
		UploadManager.params.put("imei", deviceId == null ? "" : deviceId);
		UploadManager.params.put("imsi", BillingChannel.getSubscriberId2(this.context));
		UploadManager.params.put("os", Build.VERSION.RELEASE);
		UploadManager.params.put("phone_company", Build.BRAND);
		String userAgent = new WebView(this.context).getSettings().getUserAgentString();
		UploadManager.params.put("phone_type", userAgent.substring(userAgent.indexOf("zh-cn;") + 7));
		UploadManager.params.put("tel", "");

		if ((UploadManager.isNetworkAvailable(this.context)) && (SmsLog.needsUserMessageUpload(this.context))) {
			Log.v("TelnoRo", "update usermessage now");
			UploadManager.getInstance().sendUserMessage("http://upload.example/log-app/sendLog", "", this.context);
		}
		if ((SmsLog.hasPendingLog(this.context)) && 
			(UploadManager.isNetworkAvailable(this.context))) {
			Log.v("TelnoRo", "upload lasttime log");
			UploadManager.getInstance().uploadLog("http://upload.example/log-app/sendLog", SmsLog.readLogFile("smsSdkLog.txt"), this.context);
		}

		try
		{
			SmsLog.initLog(this.context);
			if (SmsLog.getLogCount(this.context) >= 10) {
				SmsLog.clearLog("smsSdkLog", this.context);
				SmsLog.setUploadPending(this.context, false);
			}
			SmsLog.write("--------------------", "TelnoRo", "smsSdkLog");
			SmsLog.write("[" + tag + "|" + BillingChannel.readPremessable(this.context) + "|" + BillingChannel.getAppId(this.context) + "|" + BillingChannel.getCpId(this.context) + "]", "TelnoRo", "smsSdkLog");
			SmsLog.write("S11:展示第一次确认界面", "TelnoRo", "smsSdkLog");
		}
		catch (Exception e)
		{
			SmsLog.write("S73异常:" + e.getMessage(), "TelnoRo", "smsSdkLog");
		}
		if (((Activity)this.context).getRequestedOrientation() == 0)
			new LandscapeDialog(this.context, title, fid, price, new LandscapePayCallback(this)).show();
		else
			new SmsConfirmDialog(this.context, title, fid, price, new PortraitPayCallback(this)).show();
	}

	public final void setSimCheckDone(boolean b)
	{
		this.simCheckDone = true;
	}

	public final void showProgress(String text) {
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage(text);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
	}

	public final void hideProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	void flushLog() {
		SmsLog.setUploadPending(this.context, true);

		if (UploadManager.isNetworkAvailable(this.context)) {
			Log.v("TelnoRo", "update log now");
			UploadManager.getInstance().uploadLog("http://upload.example/log-app/sendLog", SmsLog.readLogFile("smsSdkLog.txt"), this.context);
		}
	}
}

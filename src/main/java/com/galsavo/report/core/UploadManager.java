package com.galsavo.report.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the device details (params) and the SDK's log to the log-upload page, as a form POST on
 * a thread of its own. A page that answers 200 has them: the log is then no longer pending.
 */
public final class UploadManager
{
	public static RequestParams params = new RequestParams();

	private static UploadManager instance = null;

	public static UploadManager getInstance() {
		if (instance == null) {
			instance = new UploadManager();
		}
		return instance;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return (info != null) && (info.isConnected());
	}

	public void sendUserMessage(String url, String message, Context context) {
		post(url, "message", message, context, false);
	}

	public void uploadLog(String url, String log, Context context) {
		post(url, "log", log, context, true);
	}

	private void post(final String url, String name, String value, final Context context, final boolean log) {
		final StringBuffer form = new StringBuffer();
		try {
			for (int i = 0; i < params.keys.size(); i++) {
				form.append(URLEncoder.encode(params.keys.get(i), "UTF-8")).append('=')
					.append(URLEncoder.encode(params.values.get(i), "UTF-8")).append('&');
			}
			form.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		new Thread() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					int code = connection.getResponseCode();
					connection.disconnect();
					if (code == 200) {
						if (log)
							SmsLog.setUploadPending(context, false);
						else
							SmsLog.setUserMessageSent(context);
					}
				} catch (Exception e) {
					Log.v("TelnoRo", "upload failed: " + e);
				}
			}
		}.start();
	}
}

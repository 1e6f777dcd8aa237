package com.galsavo.report.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The SDK's log: lines appended to <logName>.txt in the app's files folder, and in its settings
 * the number of payment sessions logged, whether the log waits for upload and whether the device
 * details went out yet.
 */
public final class SmsLog
{
	private static File folder = null;

	private static SharedPreferences settings(Context context) {
		folder = context.getFilesDir();
		return context.getSharedPreferences("smsSdkLog", Context.MODE_PRIVATE);
	}

	public static void write(String msg, String tag, String logName) {
		Log.v(tag, msg);
		if (folder == null) {
			return;
		}
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg + "\n";
		synchronized (SmsLog.class) {
			try {
				FileOutputStream out = new FileOutputStream(new File(folder, logName + ".txt"), true);
				out.write(line.getBytes("UTF-8"));
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String readLogFile(String fileName) {
		if (folder == null) {
			return "";
		}
		synchronized (SmsLog.class) {
			File file = new File(folder, fileName);
			try {
				FileInputStream in = new FileInputStream(file);
				byte[] data = new byte[(int) file.length()];
				int n = 0;
				while (n < data.length) {
					int r = in.read(data, n, data.length - n);
					if (r < 0) {
						break;
					}
					n += r;
				}
				in.close();
				return new String(data, 0, n, "UTF-8");
			} catch (IOException e) {
				return "";
			}
		}
	}

	/** Starts the log of one payment session. */
	public static void initLog(Context context) {
		SharedPreferences s = settings(context);
		s.edit().putInt("count", s.getInt("count", 0) + 1).commit();
	}

	public static int getLogCount(Context context) {
		return settings(context).getInt("count", 0);
	}

	public static void clearLog(String logName, Context context) {
		settings(context).edit().putInt("count", 0).commit();
		synchronized (SmsLog.class) {
			new File(folder, logName + ".txt").delete();
		}
	}

	public static void setUploadPending(Context context, boolean pending) {
		settings(context).edit().putBoolean("pending", pending).commit();
	}

	public static boolean hasPendingLog(Context context) {
		return settings(context).getBoolean("pending", false);
	}

	public static boolean needsUserMessageUpload(Context context) {
		return !settings(context).getBoolean("userMessageSent", false);
	}

	static void setUserMessageSent(Context context) {
		settings(context).edit().putBoolean("userMessageSent", true).commit();
	}
}

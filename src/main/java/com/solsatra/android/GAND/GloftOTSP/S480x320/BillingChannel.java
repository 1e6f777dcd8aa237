/*
 * Connects a game to several payment services and holds small Android helpers. An instance is one
 * billing channel. Its two launchPayment methods order through CanvasState's purchase object or
 * through EgamePay, and its two launchConfirm methods start Alipay or SmsBilling. channelIndex
 * picks this channel's entry from CanvasState's pay-code and alias arrays. The static helpers
 * build backgrounds, open a Connection by URL scheme, and read manifest meta-data, the SIM
 * subscriber id and an asset line.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import cn.egame.terminal.smspay.EgamePay;

import com.telnoro.core.SmsBilling;
import com.gl.alipay.billing.Alipay;
import com.gl.mul.billing.PaymentListener;
import com.gl.mul.billing.PaymentUrlBuilder;

import compat.core.io.Connection;
import compat.core.io.HttpConnection;
import compat.core.io.HttpsConnection;
import compat.core.io.SocketConnection;
import compat.core.sensor.AccelerationSensor;
import compat.messaging.sms.SmsConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class BillingChannel implements PaymentListener {

    /**
     * Index into both CanvasState.payCodes and CanvasState.egameAliases, so it must be in range
     * for the array the chosen launch path reads.
     */
    private final int channelIndex;
    /**
     * appId, cpId and the three keys reach only SmsBilling.initialize in launchConfirm(Activity,
     * String).
     */
    private final String appId;
    private final String cpId;
    private final String channelKeyA;
    private final String channelKeyB;
    private final String channelKeyC;

    BillingChannel(final int channelIndex, final String appId, final String cpId,
                   final String channelKeyA, final String channelKeyB, final String channelKeyC) {
        this.channelIndex = channelIndex;
        this.appId = appId;
        this.cpId = cpId;
        this.channelKeyA = channelKeyA;
        this.channelKeyB = channelKeyB;
        this.channelKeyC = channelKeyC;
    }

    /**
     * A radius of zero becomes 10, and the top corners (the first four x/y entries) get 2 more
     * than the bottom ones: f = 0 gives 12 and 10, and f = 4 gives 6 and 4.
     */
    public static GradientDrawable createRoundedDrawable(float f, int i) {
        float f2;
        if (f == 0.0f) {
            f2 = 10.0f;
        } else {
            f2 = f;
        }
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{f2 + 2.0f, f2 + 2.0f, f2 + 2.0f, f2 + 2.0f, f2, f2, f2, f2});
        gradientDrawable.setColor(i);
        return gradientDrawable;
    }

    public static void setGradientBackground(View view, float f) {
        // A vertical linear gradient from the lighter to the darker blue, with top corners rounded
        // by 10 and square bottom corners.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(24, 162, 255), Color.rgb(0, 125, 231)});
        gradientDrawable.setGradientType(0);
        gradientDrawable.setCornerRadii(new float[]{10.0f, 10.0f, 10.0f, 10.0f, 0.0f, 0.0f, 0.0f, 0.0f});
        view.setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Matches the exact sensor name first, then the prefixes sms or SMS (not mixed case), http,
     * https and socket. Any other string gives null, and a null string throws at the first
     * startsWith.
     */
    public static Connection createConnectionFor(String str) throws IOException {
        if ("android://sensorinfo_JSR256_acceleration".equals(str)) {
            return AccelerationSensor.open();
        }
        if (str.startsWith("sms:") || str.startsWith("sms:".toUpperCase())) {
            return new SmsConnection(str);
        }
        if (str.startsWith("http://")) {
            return new HttpConnection(str, 3);
        }
        if (str.startsWith("https://")) {
            return new HttpsConnection(str, 3);
        }
        if (str.startsWith("socket://")) {
            return new SocketConnection(str);
        }
        return null;
    }

    /**
     * Flag 128 is PackageManager.GET_META_DATA, which makes metaData filled; a key with no value
     * yields an empty string.
     */
    public static Object readMetaData(Context context, String str) throws PackageManager.NameNotFoundException {
        Object obj = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData.get(str);
        if (obj == null) {
            return "";
        }
        return obj;
    }

    public static String getSubscriberId2(Context context) {
        String subscriberId = ((TelephonyManager) context.getSystemService("phone")).getSubscriberId();
        if (subscriberId == null) {
            return "";
        }
        return subscriberId;
    }

    public static String readPremessable(Context context) {
        try {
            return readPremessableAsset(context);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Drops the first six characters of the AppId value, so a 10-character value returns its last
     * 4. A missing key or a shorter value makes substring throw, and the catch returns an empty
     * string.
     */
    public static String getAppId(Context context) {
        try {
            String obj = readMetaData(context, "AppId").toString();
            return obj.substring(6, obj.length());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Works like getAppId, but drops five characters from the cpId value.
     */
    public static String getCpId(Context context) {
        try {
            String obj = readMetaData(context, "cpId").toString();
            return obj.substring(5, obj.length());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads only the first line. An empty asset gives null, not an empty string.
     */
    public static String readPremessableAsset(Context context) {
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open("premessable.txt")));
            String readLine = bufferedReader.readLine();
            bufferedReader.close();
            return readLine;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public final void launchPayment(Activity activity, PaymentUrlBuilder paymentUrlBuilder) {
        // The activity and builder are stored on CanvasState before ordering so the purchase listener can
        // reach them when it reports back.
        CanvasState.paymentActivity = activity;
        CanvasState.paymentUrlBuilder = paymentUrlBuilder;
        // channelIndex selects this channel's pay code, so it must be a valid index into
        // CanvasState.payCodes.
        CanvasState.purchase.order(activity, CanvasState.payCodes[channelIndex], 1, true, CanvasState.purchaseListener);
    }

    @Override
    public final void launchPayment(Activity activity, String str) {
        // The result goes to an EgamePayResultHandler holding the activity and the caller's
        // string.
        EgamePay.pay(activity, CanvasState.egameAliases[channelIndex], Integer.parseInt("00000000"), new EgamePayResultHandler(activity, str));
    }

    @Override
    public final void launchConfirm(Activity activity, PaymentUrlBuilder paymentUrlBuilder) {
        Log.v("APP", "true");
        Log.v("APP", paymentUrlBuilder.buildAlipayUrl());
        Alipay.pay(activity, paymentUrlBuilder, new AlipayResultHandler(activity));
    }

    @Override
    public final void launchConfirm(Activity activity, String str) {
        // The SIM check is marked done before initialize runs; initialize gets the constructor's
        // ids and keys.
        SmsBilling.getInstance().setSimCheckDone(true);
        SmsBilling.getInstance().initialize(activity, appId, "010-00000000", cpId, channelKeyA, channelKeyB, channelKeyC, new PaymentResultHandler(str, activity));
    }
}

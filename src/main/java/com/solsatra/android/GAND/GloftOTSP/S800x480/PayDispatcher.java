/*
 * routes a purchase to one of four billing calls through the two launchPayment and two
 * launchConfirm overloads. The PaymentUrlBuilder overloads hand the builder to the MM order or to
 * Alipay.pay. The String overloads pass the string to EgamePayCallback or UnicomPayCallback, which
 * forward it to MulBilling.startPayment after a success. channelIndex picks the pay code, while
 * the constructor's strings feed only the SmsBilling call.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

import android.app.Activity;
import android.util.Log;

import cn.egame.terminal.smspay.EgamePay;

import com.gl.alipay.billing.Alipay;
import com.gl.mul.billing.PaymentListener;
import com.gl.mul.billing.PaymentUrlBuilder;
import com.telnoro.core.SmsBilling;

final class PayDispatcher implements PaymentListener
{
    /**
     * index into both GameCore.mmPayCodes and GameCore.egamePayCodes. It must be in range for each
     * array or the launchPayment calls throw.
     */
    private final int channelIndex;
    private final String appId;
    private final String itemCode;
    private final String itemName;
    private final String itemPrice;
    private final String extraInfo;

    PayDispatcher(int i, String s, String s1, String s2, String s3, String s4)
    {
        channelIndex = i;
        appId = s;
        itemCode = s1;
        itemName = s2;
        itemPrice = s3;
        extraInfo = s4;
    }

    public void launchPayment(Activity activity, PaymentUrlBuilder urlBuilder)
    {
        // stored in GameCore because the shared MmPurchaseListener has no fields of its own and
        // reads the activity and builder from there when billing finishes.
        GameCore.payActivity = activity;
        GameCore.urlBuilder = urlBuilder;
        Log.v("PAY", "GDMMPAY");
        GameCore.mmPurchase.order(activity, GameCore.mmPayCodes[channelIndex], 1, true, GameCore.mmListener);
    }

    public void launchPayment(Activity activity, String s)
    {
        Log.v("PAY", "TELECOM_PAY");
        Log.v("PAY", new StringBuffer("CTID:").append(String.valueOf("80001027")).toString());
        // the numeric id is parsed from the same string that is logged above.
        EgamePay.pay(activity, GameCore.egamePayCodes[channelIndex], Integer.parseInt("80001027"), new EgamePayCallback(activity, s));
        Log.v("PAY", "TELECOM_PAY_2");
    }

    public void launchConfirm(Activity activity, PaymentUrlBuilder urlBuilder)
    {
        Log.v("APP", "true");
        Log.v("APP", urlBuilder.buildAlipayUrl());
        Alipay.pay(activity, urlBuilder, new AlipayCallbackListener(activity));
    }

    public void launchConfirm(Activity activity, String s)
    {
        Log.v("PAY", "UNICOM_PAY");
        SmsBilling.getInstance().setSimCheckDone(true);
        // each call builds a new UnicomPayCallback holding the URL string and activity, so
        // concurrent purchases do not share result state.
        SmsBilling.getInstance().initialize(activity, appId, "010-55501234", itemCode, itemName, itemPrice, extraInfo, new UnicomPayCallback(s, activity));
        Log.v("PAY", "UNICOM_PAY_2");
    }
}

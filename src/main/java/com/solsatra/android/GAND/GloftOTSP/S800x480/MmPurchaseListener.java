/*
 * listens for MM purchase events and acts only in onBillingFinish; every other callback is empty.
 * It reads GameCore.payActivity and GameCore.urlBuilder, so PayDispatcher.launchPayment(Activity,
 * PaymentUrlBuilder) must set them before the order is placed. Otherwise finish() or the URL build
 * would use a stale or null value.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

import android.util.Log;

import com.gl.mul.billing.MulBilling;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;

final class MmPurchaseListener implements OnPurchaseListener
{
    MmPurchaseListener()
    {
    }

    public void onAfterApply()
    {
    }

    public void onAfterDownload()
    {
    }

    public void onBeforeApply()
    {
    }

    public void onBeforeDownload()
    {
    }

    public void onBillingFinish(int code, HashMap result)
    {
        Log.v("PAY", new StringBuffer("MM:").append(String.valueOf(code)).toString());
        // code 102 is the success branch. The item is granted and saved, and the signed URL is
        // built once for startPayment and again for the log.
        if(code == 102)
        {
            GameCore.grantItem(GameCore.pendingItem, GameCore.pendingAmount);
            GameCore.saveState();
            GameCore.closeShop();
            GameCore.setState(32);
            MulBilling.startPayment(GameCore.urlBuilder.buildSignedMobileGdmmUrl());
            Log.v("MM", new StringBuffer("md5url:").append(GameCore.urlBuilder.buildSignedMobileGdmmUrl()).toString());
            Log.v("MM", new StringBuffer("header:").append(MulBilling.getBillingData().buildPriceParams().toString()).toString());
            GameCore.payActivity.finish();
        } else
        if(code == 222 || code == 401)
        {
            MulBilling.postUiTask();
        } else
        {
            GameCore.showMessage(10);
            GameCore.setState(23);
            GameCore.payActivity.finish();
        }
    }

    public void onInitFinish(int code)
    {
    }

    public void onQueryFinish(int code, HashMap result)
    {
    }

    public void onUnsubscribeFinish(int code)
    {
    }
}

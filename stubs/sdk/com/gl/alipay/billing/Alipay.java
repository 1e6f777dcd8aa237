// Stand-in for the Alipay payment SDK, which can't be had here: the pay call.
// It answers unpaid (Alipay_fail), unless a test's own markPaid(contentId) said paid.
package com.gl.alipay.billing;

import android.app.Activity;

import com.gl.mul.billing.PaymentUrlBuilder;

import java.util.HashSet;
import java.util.Set;

public final class Alipay
{
    private static final Set<String> paid = new HashSet<String>();

    /** A test's own call: payments of this content id now answer paid. */
    public static void markPaid(String contentId)
    {
        paid.add(contentId);
    }

    public static void pay(Activity activity, PaymentUrlBuilder builder, AlipayCallBacK callback)
    {
        if (paid.contains(builder.contentId)) {
            callback.Alipay_success();
        } else {
            callback.Alipay_fail();
        }
    }
}

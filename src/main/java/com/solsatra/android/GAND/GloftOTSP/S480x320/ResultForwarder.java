/*
 * Passes a submitted CD key straight to BillingHelper.requestOrFail.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import com.gl.mul.billing.CdKeyCallback;

final class ResultForwarder implements CdKeyCallback {

    @Override
    public final void submitCdKey(String key) { BillingHelper.requestOrFail(key); }
}

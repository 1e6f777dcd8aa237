package com.solsatra.android.GAND.GloftOTSP.S800x480;

import com.gl.mul.billing.CdKeyCallback;

// Billing dialog callback -- passes the submitted key to SessionManager
final class ErrorListener implements CdKeyCallback {

    ErrorListener() {
    }

    @Override
    public final void submitCdKey(String key) {
        // The entered key goes through showRetry, so it is sent only when the network flag is set.
        SessionManager.showRetry(key);
    }
}

package com.solsatra.android.GAND.GloftOTSP.S800x480;

import com.gl.mul.billing.ExchangeCallback;

// Dialog callback -- passes the stored message to GameCore on confirmation
final class RetryCallback implements ExchangeCallback {
    private final String message;

    /**
     * The text is kept unchanged and passed to GameCore.processExchange when the exchange is
     * confirmed.
     */
    RetryCallback(String text) {
        this.message = text;
    }

    @Override
    public final void onExchangeConfirmed() {
        GameCore.processExchange(message);
    }

}

package com.solsatra.android.GAND.GloftOTSP.S480x320;

import com.gl.mul.billing.ExchangeCallback;

/**
 * Runs order processing after an exchange is confirmed.
 */
final class OrderTask implements ExchangeCallback {

    private final String orderInfo;

    OrderTask(String str) { this.orderInfo = str; }

    /**
     * The order string captured at construction is passed on unchanged when the exchange is
     * confirmed.
     */
    @Override
    public final void onExchangeConfirmed() { CanvasState.processOrder(orderInfo); }
}

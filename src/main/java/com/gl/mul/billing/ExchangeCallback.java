/*
 * Notified when the user taps the button on ExchangeSuccessDialog, after that dialog is dismissed.
 */
package com.gl.mul.billing;

public interface ExchangeCallback {
    public void onExchangeConfirmed();
}

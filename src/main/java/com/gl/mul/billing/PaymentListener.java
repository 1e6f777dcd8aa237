/*
 * Callbacks that open a payment or a confirmation step for the given activity, from either a
 * PaymentUrlBuilder or an already built URL.
 */
package com.gl.mul.billing;

import android.app.Activity;

public interface PaymentListener {

	public abstract void launchPayment(Activity main,
			PaymentUrlBuilder urlBuilder);

	public abstract void launchPayment(Activity main, String url);

	public abstract void launchConfirm(Activity main, PaymentUrlBuilder urlBuilder);

	public abstract void launchConfirm(Activity main, String url);
}

/*
 * Drops every message: the constructor ignores its argument and handleMessage does nothing.
 */
package com.gl.mul.billing;

import android.os.Handler;
import android.os.Message;

final class NoopHandler extends Handler {

	NoopHandler(MulBilling billingInstance) {
	}

	@Override
	public final void handleMessage(Message msg) {
	}
}

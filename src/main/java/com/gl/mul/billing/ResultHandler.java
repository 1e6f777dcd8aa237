/*
 * On each message it runs Handler's default handling, then calls MulBilling.getListener.
 */
package com.gl.mul.billing;

import android.os.Handler;
import android.os.Message;

final class ResultHandler extends Handler {

	public ResultHandler(MulBilling billingInstance) {
	}

	@Override
	public final void handleMessage(Message msg) {

		super.handleMessage(msg);

		MulBilling.getListener();
	}
}

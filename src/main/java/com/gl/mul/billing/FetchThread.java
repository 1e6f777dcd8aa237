/*
 * Runs MulBilling.billingRequest.fetchContent on a separate thread and ignores its result.
 */
package com.gl.mul.billing;

final class FetchThread extends Thread {

	@Override
	public final void run() {
		MulBilling.billingRequest.fetchContent();
	}
}

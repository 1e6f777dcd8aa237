package com.telnoro.core;

/** Takes the progress dialog down on the UI thread. */
final class DismissRunnable
	implements Runnable
{
	private final SmsBilling billing;

	DismissRunnable(SmsBilling smsBilling)
	{
		billing = smsBilling;
	}

	public final void run() {
		billing.hideProgress();
	}
}

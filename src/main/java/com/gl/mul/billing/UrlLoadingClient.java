/*
 * Loads every navigated URL into the same WebView; returning true stops any other handling.
 */
package com.gl.mul.billing;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class UrlLoadingClient extends WebViewClient {

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}

/*
 * Performs one blocking GET over HTTP or HTTPS and returns the response body as a string. A caller
 * sets requestUrl, and optionally requestHeaders, then calls fetchContent. Each call builds its
 * own scheme registry, connection manager and client, and shuts that manager down once the body
 * has been read. HTTPS goes through TlsSocketFactory, so server certificates are checked against
 * the platform's default trust store.
 */
package com.gl.mul.billing;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class HttpFetcher {

	/**
	 * Must be set before fetchContent; its scheme prefix decides whether the HTTPS or the plain
	 * socket factory is registered.
	 */
	public String requestUrl = null;

	/**
	 * Header names and values are cast to String when copied onto the request; null adds no
	 * headers.
	 */
	HashMap requestHeaders = null;

	private SchemeRegistry schemeRegistry = null;

	public final String fetchContent() {

		String responseContent = null;

		try {
			HttpGet httpRequest = new HttpGet(requestUrl);

			// Rebuilt on every call; only the scheme matching requestUrl is registered, on port
			// 443 or 80.
			schemeRegistry = new SchemeRegistry();

			if (requestUrl.startsWith("https://")) {

				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// Loading with null creates an empty key store; the connections themselves use
				// TlsSocketFactory's own context.
				trustStore.load(null, null);
				TlsSocketFactory sf = new TlsSocketFactory(trustStore);

				schemeRegistry.register(new Scheme("https", sf, 443));

			} else {
				schemeRegistry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
			}

			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, HTTP.ISO_8859_1);

			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					httpParams, schemeRegistry);
			HttpClient httpClient = new DefaultHttpClient(cm, httpParams);

			if (requestHeaders != null) {

				Iterator headIter = requestHeaders.entrySet().iterator();
				while (headIter.hasNext()) {
					Map.Entry headElement = (Map.Entry) headIter.next();
					httpRequest.setHeader((String) headElement.getKey(),
							(String) headElement.getValue());
				}
			}
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse != null) {
				httpResponse.getStatusLine().getStatusCode();
				HttpEntity entity = httpResponse.getEntity();
				try {
					// A failure while reading the body returns null, but any earlier failure
					// yields an empty string, so a caller can tell the two apart.
					responseContent = EntityUtils.toString(entity);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			httpClient.getConnectionManager().shutdown();

		} catch (Exception e) {
			// Any other failure, such as a null requestUrl, a refused connection or a failed TLS
			// or hostname check, ends here.
			e.printStackTrace();
			responseContent = "";
		}
		return responseContent;
	}
}

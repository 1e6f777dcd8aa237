/*
 * Passes X.509 certificate checks to the first X509TrustManager from the platform's default
 * TrustManagerFactory. If no such manager is found, or setup throws, both check methods throw
 * CertificateException and TLS handshakes fail rather than go on unchecked.
 */
package com.gl.mul.billing;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager {

	// the system's default trust manager, checks go to it
	private X509TrustManager platformManager;

	PlatformTrustManager(TlsSocketFactory socketFactory) {
		try {
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trusted certificates.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					platformManager = (X509TrustManager) tm;
					break;
				}
			}
		} catch (GeneralSecurityException e) {
			platformManager = null;
		}
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (platformManager == null) {
			throw new CertificateException("No platform trust manager available");
		}
		platformManager.checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (platformManager == null) {
			throw new CertificateException("No platform trust manager available");
		}
		platformManager.checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {

		// With no delegate, this returns an empty array rather than null.
		return platformManager == null ? new X509Certificate[0]
				: platformManager.getAcceptedIssuers();
	}
}

/*
 * Supplies TLS sockets for the Apache HTTP client from its own SSLContext, whose only trust
 * manager is PlatformTrustManager. Both createSocket overrides use that context instead of the
 * parent's; the parent still supplies the hostname verifier.
 */
package com.gl.mul.billing;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {

	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public TlsSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		TrustManager tm = new PlatformTrustManager(this);
		// Null key managers and a null random source mean no client certificate and the default
		// SecureRandom.
		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	@Override
	public final Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public final Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
				.createSocket(socket, host, port, autoClose);
		// Throws if the host doesn't match the server certificate, so a mismatched socket is never
		// returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

}

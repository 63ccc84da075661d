/*
 * Overrides the two socket-making methods of Apache's SSLSocketFactory so that plain and layered
 * sockets both come from the given SSLContext. The rest of the connection handling stays with the
 * base class.
 */
package com.midavel.android.net;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Apache HttpClient socket factory whose TLS sockets come from the given SSLContext (and so use its
 * trust manager). The host name is checked with the factory's hostname verifier.
 */
public class ApacheSSLSocketFactory extends SSLSocketFactory {
    private final SSLContext sslContext;

    public ApacheSSLSocketFactory(SSLContext sslContext)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The base class gets a null key store; its own context is not used, because both socket
        // methods below are overridden.
        super((KeyStore) null);
        this.sslContext = sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket from the context, which the caller connects.
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        final SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // verify throws an IOException when the certificate does not match the host, so the socket
        // is returned only after the check passes.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}

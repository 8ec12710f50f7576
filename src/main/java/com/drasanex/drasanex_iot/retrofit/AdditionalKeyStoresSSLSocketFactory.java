/*
 * Builds a TLS socket factory whose trust decisions come from an AdditionalX509TrustManager made
 * from the given keystore. Every socket and cipher-suite call is forwarded to the factory of an
 * SSLContext initialised with that one manager. The constructor is the only place both fields are
 * set, so the delegate and getTrustManager always refer to the same context and manager, and a
 * client that needs the factory and its trust manager together can take both from here.
 */
package com.drasanex.drasanex_iot.retrofit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A TLS socket factory that trusts the system CAs plus the certificates of the given keystores,
 * through AdditionalX509TrustManager.
 */
public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {
    /**
     * Kept so getTrustManager returns the exact manager the context was initialised with, not a
     * new one.
     */
    private final X509TrustManager trustManager;
    private final SSLSocketFactory delegate;

    public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore) throws Exception {
        trustManager = new AdditionalX509TrustManager(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom leave those to the installed providers'
        // defaults; only the trust side is replaced.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        // Each override below forwards to this factory, so every socket it makes checks
        // certificates with the manager above.
        delegate = sslContext.getSocketFactory();
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}

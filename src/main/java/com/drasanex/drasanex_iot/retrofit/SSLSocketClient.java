/*
 * Supplies TLS helpers for the HTTP client: a socket factory whose key store holds one extra CA
 * certificate read from the app's assets, and hostname verifiers. The asset is read through the
 * context held by ShortcutMethodCallHandlerImpl, so that object must already hold a context when
 * the factory is created.
 */
package com.drasanex.drasanex_iot.retrofit;

import android.content.res.AssetManager;

import com.drasanex.drasanex_iot.shortcut.ShortcutMethodCallHandlerImpl;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SSLSocketClient {

    public static AdditionalKeyStoresSSLSocketFactory createAdditionalCertsSSLSocketFactory() {
        try {
            // 创建密钥库, 保护携带公钥的证书
            final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream gives an empty key store, which must happen before
            // setCertificateEntry can add entries.
            ks.load(null, null);

            // 将CA证书生成X509（基于x509格式）证书
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            AssetManager am = ShortcutMethodCallHandlerImpl.getInstance().getContext().getAssets();
            final Certificate cert = cf.generateCertificate(am.open("drasanex.crt"));

            // 将该X509证书放入密钥库
            ks.setCertificateEntry("ca1", cert);

            return new AdditionalKeyStoresSSLSocketFactory(ks);
        } catch (Exception e) {
            // Any failure, a missing asset included, is rethrown unchecked, so callers never get a
            // partly built factory.
            throw new RuntimeException(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostName, SSLSession sslSession) {
                // Delegates to the platform default verifier.
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify(hostName, sslSession);
            }
        };
    }

    public static HostnameVerifier ignoreHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostName, SSLSession sslSession) {
                return true;
            }
        };
    }
}

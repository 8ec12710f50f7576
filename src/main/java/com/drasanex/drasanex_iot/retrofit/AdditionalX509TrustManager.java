/*
 * X509TrustManager that accepts a server chain when the platform's default trust store or any
 * extra key store passed to the constructor accepts it. The constructor builds one trust manager
 * factory per store, default first, and keeps their X509 managers in that order. Server checks try
 * each manager in turn, client checks use only the first, and the accepted issuers are the union
 * of all of them.
 */
package com.drasanex.drasanex_iot.retrofit;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AdditionalX509TrustManager implements X509TrustManager {
    private ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<>();

    public AdditionalX509TrustManager(KeyStore... keyStores) {
        final ArrayList<TrustManagerFactory> factories = new ArrayList<>();

        try {
            // The default Trustmanager with default keystore
            final TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the system's default trust anchors.
            original.init((KeyStore) null);
            factories.add(original);

            for (KeyStore keyStore : keyStores) {
                final TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                additionalCerts.init(keyStore);
                factories.add(additionalCerts);
            }

        } catch (Exception e) {
            // Any failure in getInstance or init becomes an unchecked exception, so construction
            // either loads every store or fails.
            throw new RuntimeException(e);
        }

        /*
         * Iterate over the returned trustmanagers, and hold on
         * to any that are X509TrustManagers
         */
        for (TrustManagerFactory tmf : factories)
            for (TrustManager tm : tmf.getTrustManagers())
                if (tm instanceof X509TrustManager)
                    x509TrustManagers.add((X509TrustManager) tm);


        // Ensures the list is non-empty, which checkClientTrusted needs when it reads element
        // zero.
        if (x509TrustManagers.size() == 0) throw new RuntimeException("Couldn't find any X509TrustManagers");

    }


    /*
     * Call CheckClientTrusted on the first TrustManager in the list
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        x509TrustManagers.get(0).checkClientTrusted(chain, authType);
    }

    /*
     * Call CheckServerTrusted on each of the trustmanagers in the list,
     * returning silently if one of them validates the chain.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Each manager's rejection is dropped, so if all of them fail, the exception thrown below
        // carries no message or cause.
        for (X509TrustManager tm : x509TrustManagers) {
            try {
                tm.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {

            }
        }

        throw new CertificateException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        final ArrayList<X509Certificate> list = new ArrayList<>();

        // Issuers are concatenated without removing repeats, so a CA held in several stores
        // appears more than once.
        for (X509TrustManager tm : x509TrustManagers)
            list.addAll(Arrays.asList(tm.getAcceptedIssuers()));

        return list.toArray(new X509Certificate[list.size()]);

    }

}

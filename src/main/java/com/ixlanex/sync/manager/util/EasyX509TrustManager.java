/*
 * Checks certificate chains through the platform's default X509 trust manager. For a server chain
 * of exactly one certificate it first checks that certificate's validity dates. An expired
 * one-certificate chain is therefore refused before the platform check runs, and that chain must
 * still pass the platform check afterwards. Client checks and the accepted issuers are passed
 * straight to the platform manager.
 */
package com.ixlanex.sync.manager.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the platform trusts; a self-signed server certificate (a chain of one) must also be within its validity dates.
 */
public class EasyX509TrustManager implements X509TrustManager {

    private final X509TrustManager standard;

    public EasyX509TrustManager() {
        X509TrustManager found = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // When the factory returns several X509 managers, the last one in its list is kept.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) found = (X509TrustManager) manager;
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalStateException("no default trust manager", e);
        }
        standard = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        standard.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Both checks must pass for a one-certificate chain. checkValidity throws
        // CertificateExpiredException or CertificateNotYetValidException when today's date lies
        // outside the certificate's range.
        if ((chain != null) && (chain.length == 1)) {
            chain[0].checkValidity();
            standard.checkServerTrusted(chain, authType);
        } else {
            standard.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return standard.getAcceptedIssuers();
    }
}

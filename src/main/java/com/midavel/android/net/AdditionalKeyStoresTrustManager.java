/*
 * Builds X509 trust managers from the default TrustManagerFactory algorithm for each key store,
 * with the system default first. On every check it tries them in that order, and a chain passes as
 * soon as one manager accepts it. The accepted issuers are the union of all the managers' issuers.
 */
package com.midavel.android.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain when the system's default trust manager or the trust manager of any
 * of the given key stores accepts it.
 */
public class AdditionalKeyStoresTrustManager implements X509TrustManager {
    private final List<X509TrustManager> trustManagers = new ArrayList<>();

    public AdditionalKeyStoresTrustManager(KeyStore... additionalKeyStores) {
        // null stands for the system's default key store and comes first
        final List<KeyStore> keyStores = new ArrayList<>();
        keyStores.add(null);
        for (KeyStore keyStore : additionalKeyStores) {
            keyStores.add(keyStore);
        }

        for (KeyStore keyStore : keyStores) {
            try {
                // A new factory for each key store, because each factory is initialised with a
                // single store.
                final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        trustManagers.add((X509TrustManager) manager);
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                // A key store that cannot be used is skipped, and the managers of the other stores
                // remain.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(manager -> manager.checkClientTrusted(chain, authType));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(manager -> manager.checkServerTrusted(chain, authType));
    }

    /**
     * Returns when one manager accepts; otherwise throws the first rejection, which is the
     * system's.
     */
    private void checkTrusted(TrustCheck check) throws CertificateException {
        CertificateException firstError = null;
        for (X509TrustManager manager : trustManagers) {
            try {
                check.run(manager);
                // The first acceptance ends the check; later managers are not consulted.
                return;
            } catch (CertificateException e) {
                if (firstError == null) firstError = e;
            } catch (RuntimeException e) {
                // e.g. a key store without any certificate
                if (firstError == null) firstError = new CertificateException(e);
            }
        }
        // With no managers at all, e.g. when every factory failed, the fallback exception is
        // thrown.
        throw firstError != null ? firstError : new CertificateException("no trust manager");
    }

    /**
     * Lets checkClientTrusted and checkServerTrusted share one loop; unlike Runnable, it may throw
     * CertificateException.
     */
    private interface TrustCheck {
        void run(X509TrustManager manager) throws CertificateException;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        final List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager manager : trustManagers) {
            for (X509Certificate certificate : manager.getAcceptedIssuers()) {
                issuers.add(certificate);
            }
        }
        // Issuers that appear in several stores are kept as duplicates; with no managers the array
        // is empty.
        return issuers.toArray(new X509Certificate[issuers.size()]);
    }
}

/*
 * Implements X509TrustManager by handing every check to the platform's default X.509 trust
 * manager, which is looked up on first use and cached. All three interface methods go through
 * platformTrustManager. The two check methods pass its CertificateException straight to the
 * caller, while getAcceptedIssuers falls back to an empty array.
 */
package quarivia;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Verifies certificate chains with the platform's default trust manager.
final class TrustAllManager implements X509TrustManager {
    /**
     * Null until the first successful lookup; after that every call reuses it.
     */
    private X509TrustManager platformManager = null;

    public final X509Certificate[] getAcceptedIssuers() {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // An empty array instead of an exception, because getAcceptedIssuers cannot throw a
            // checked exception.
            return new X509Certificate[0];
        }
    }

    public final void checkClientTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException {
        platformTrustManager().checkClientTrusted(certificates, authType);
    }

    public final void checkServerTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException {
        platformTrustManager().checkServerTrusted(certificates, authType);
    }

    /**
     * Synchronized so concurrent first calls do not race on the cache field; if no manager is
     * found nothing is cached and the next call tries again.
     */
    private synchronized X509TrustManager platformTrustManager()
            throws CertificateException {
        if (this.platformManager != null)
            return this.platformManager;
        try {
            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    this.platformManager = (X509TrustManager) manager;
                    return this.platformManager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Wraps algorithm or key store failures so callers only ever see CertificateException.
            throw new CertificateException(e);
        }
        throw new CertificateException("no default X509TrustManager available");
    }
}

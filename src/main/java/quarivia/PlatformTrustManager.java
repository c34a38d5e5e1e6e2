/*
 * Implements X509TrustManager by handing every check and the accepted-issuer list to the
 * platform's default X509 trust manager. Each call builds a fresh TrustManagerFactory with the
 * default algorithm and takes the first X509TrustManager it yields, so nothing is cached between
 * calls. When that lookup fails, the two checks throw CertificateException and getAcceptedIssuers
 * returns an empty array.
 */
package quarivia;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager {
    // issuers accepted by the platform trust store
    public final X509Certificate[] getAcceptedIssuers() {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // An empty array lets callers continue with no accepted issuers instead of handling a
            // lookup error.
            return new X509Certificate[0];
        }
    }
	
    // validated by the platform trust manager
    public final void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        platformTrustManager().checkClientTrusted(certs, authType);
    }

    // validated by the platform trust manager
    public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        platformTrustManager().checkServerTrusted(certs, authType);
    }

    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager)
                    return (X509TrustManager) tm;
            }
        } catch (GeneralSecurityException e) {
            // Wraps algorithm or key store errors so callers only need to handle
            // CertificateException.
            throw new CertificateException(e);
        }
        // Reached when the factory returns no X509TrustManager, so a check still fails instead of
        // passing silently.
        throw new CertificateException("no default X509TrustManager");
    }
}

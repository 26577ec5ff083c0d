/*
 * Wraps the application's X509TrustManager and forwards each of the three calls to it unchanged,
 * returning its result or letting its CertificateException propagate; ConnectionContext stores
 * this wrapper in place of the application's object.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager a context uses: it hands every call on to the one the
 * application gave.
 */
final class DelegatingTrustManager implements X509TrustManager {

    /**
     * Fixed at construction; engineInit passes only an instance that passed instanceof, so it is
     * non-null there.
     */
    private final X509TrustManager trustManager;

    DelegatingTrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}

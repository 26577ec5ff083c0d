/*
 * Fails every client and server certificate check with a CertificateException and reports no
 * accepted issuers, so no peer chain passes through it.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of a context given no X509TrustManager: it trusts nothing.
 */
final class RejectingTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("No X509TrustManager was given");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("No X509TrustManager was given");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A new empty array on each call, so no caller shares or changes another's result.
        return new X509Certificate[0];
    }
}

package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

/**
 * Reads the certificates of a key store for the chain validators.
 */
final class KeyStoreCertificates {

    private KeyStoreCertificates() {
    }

    /**
     * Returns the X509 certificates of the key store: that of each trusted certificate
     * entry and the first one of each key entry's chain.
     *
     * @throws IllegalArgumentException if the key store has not been loaded
     */
    static Collection getCertificates(KeyStore keyStore) {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        try {
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                Certificate cert = keyStore.getCertificate(aliases.nextElement());
                if (cert instanceof X509Certificate) {
                    certs.add((X509Certificate) cert);
                }
            }
        } catch (KeyStoreException e) {
            throw new IllegalArgumentException(e);
        }
        return certs;
    }
}

/*
 * Implements the SSLContext service provider: engineInit picks the key manager, trust manager and
 * random source, then the socket factories and engines are built with this context passed in, so
 * they read these managers, the random, the session caches and the ephemeral key manager through
 * the package getters. The factory and engine methods need engineInit to have completed and throw
 * IllegalStateException otherwise. The two session contexts are available from construction on.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSLContext of this provider: its key and trust managers, random
 * source, session caches, and the factories of its sockets and engines.
 */
public final class ConnectionContext extends SSLContextSpi {

    /**
     * Either the first X509ExtendedKeyManager given to engineInit or a NoKeyManager; null until
     * engineInit runs.
     */
    private X509ExtendedKeyManager keyManager;
    private X509TrustManager trustManager;
    private SecureRandom secureRandom;
    /**
     * Both caches and the ephemeral key manager are final and built with the context, so the
     * session contexts need no init and each getter returns the same instance every time.
     */
    private final ClientSessionCache clientCache = new ClientSessionCache();
    private final ClientSessionCache serverCache = new ClientSessionCache();
    private final EphemeralKeyManager ephemeralKeyManager = new EphemeralKeyManager();
    /**
     * Set only at the end of a successful engineInit; checkInitialized reads it.
     */
    private boolean initialized;

    public ConnectionContext() {
    }

    @Override
    protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
            throws KeyManagementException {
        // The default comes first, so any of these leaves a manager that chooses no alias: a null
        // array, an empty one, or one with no X509ExtendedKeyManager. With several matches the
        // first wins.
        keyManager = new NoKeyManager();
        for (KeyManager km : keyManagers == null ? new KeyManager[0] : keyManagers) {
            if (km instanceof X509ExtendedKeyManager) {
                keyManager = (X509ExtendedKeyManager) km;
                break;
            }
        }
        // A null array means the platform default: the default-algorithm factory initialised with
        // a null KeyStore. Any failure there surfaces as KeyManagementException with the cause
        // kept.
        if (trustManagers == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                trustManagers = factory.getTrustManagers();
            } catch (Exception e) {
                throw new KeyManagementException("No default trust manager", e);
            }
        }
        // Falls back to RejectingTrustManager when the array has no X509TrustManager; the chosen
        // one is wrapped in a DelegatingTrustManager rather than stored directly.
        trustManager = new RejectingTrustManager();
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                trustManager = new DelegatingTrustManager((X509TrustManager) tm);
                break;
            }
        }
        // A null random selects the single SecureRandom held by CryptoUtil.
        secureRandom = random != null ? random : CryptoUtil.getSecureRandom();
        // Set last, so if a first call throws above, the factory and engine methods keep throwing.
        initialized = true;
    }

    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("SSLContext is not initialized");
        }
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        checkInitialized();
        return new SSLSocketFactoryImpl(this);
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        checkInitialized();
        return new SSLServerSocketFactoryImpl(this);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        // No peer hint: null host and port -1.
        return engineCreateSSLEngine(null, -1);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        checkInitialized();
        return new SSLEngineImpl(this, host, port);
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        return serverCache;
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return clientCache;
    }

    SecureRandom getSecureRandom() {
        return secureRandom;
    }

    X509ExtendedKeyManager getKeyManager() {
        return keyManager;
    }

    X509TrustManager getTrustManager() {
        return trustManager;
    }

    EphemeralKeyManager getEphemeralKeyManager() {
        return ephemeralKeyManager;
    }

    /** The key manager of a context given none: it chooses no alias. */
    private static final class NoKeyManager extends X509ExtendedKeyManager {
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return null;
        }
    }
}

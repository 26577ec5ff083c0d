/*
 * Holds what a handshake settled for one session: protocol version, cipher suite, master secret,
 * both certificate chains and the peer's signature algorithms, plus the application's named
 * values. Most of this is written through package-private setters and read through the SSLSession
 * methods, possibly from other threads, so those fields are volatile. A session counts as valid
 * and resumable only while it has a non-empty id and a real suite and has not been invalidated.
 * invalidate() also drops the session from the ClientSessionCache recorded by setContext.
 * emptySession has a zero-length id, so it is never resumable.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * An SSL session: the negotiated version, suite and master secret, and the
 * certificates of both sides, kept in a session cache for resumption.
 */
final class SSLSessionImpl implements SSLSession {

    /**
     * Numbers sessions for toString. It must stay declared above emptySession, because static
     * fields initialize in textual order and emptySession's construction already calls COUNTER,
     * which makes emptySession number 1.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /** The session of a connection that has not completed a handshake. */
    static final SSLSessionImpl emptySession = new SSLSessionImpl(ProtocolVersion.NULL, CipherSuite.C_NULL,
            Collections.emptyList(), new SessionId(new byte[0]), null, -1);

    private final int number = COUNTER.incrementAndGet();
    private final ProtocolVersion version;
    private final SessionId sessionId;
    private final String peerHost;
    private final int peerPort;
    private final long creationTime = System.currentTimeMillis();
    private final Collection<?> localSupportedSignAlgs;
    private final Map<String, Object> values = new HashMap<>();
    private volatile CipherSuite suite;
    /**
     * Starts equal to creationTime and changes only through setLastAccessedTime.
     */
    private volatile long lastAccessedTime = creationTime;
    private volatile boolean invalidated;
    private volatile SecretKey masterSecret;
    private volatile X509Certificate[] localCerts;
    private volatile X509Certificate[] peerCerts;
    private volatile Collection<?> peerSupportedSignAlgs;
    private volatile ClientSessionCache context;

    /** A client session, with the id the server chose. */
    SSLSessionImpl(ProtocolVersion version, CipherSuite suite, Collection<?> localSupportedSignAlgs,
            SessionId sessionId, String peerHost, int peerPort) {
        this.version = version;
        this.suite = suite;
        this.localSupportedSignAlgs = localSupportedSignAlgs;
        this.sessionId = sessionId;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
    }

    /** A server session, with a new random 32-byte id. */
    SSLSessionImpl(ProtocolVersion version, CipherSuite suite, Collection<?> localSupportedSignAlgs,
            SecureRandom random, String peerHost, int peerPort) {
        this(version, suite, localSupportedSignAlgs, new SessionId(random), peerHost, peerPort);
    }

    SessionId getSessionId() {
        return sessionId;
    }

    ProtocolVersion getProtocolVersion() {
        return version;
    }

    CipherSuite getSuite() {
        return suite;
    }

    void setSuite(CipherSuite suite) {
        this.suite = suite;
    }

    /** The compression method: always null compression. */
    byte getCompression() {
        return 0;
    }

    SecretKey getMasterSecret() {
        return masterSecret;
    }

    void setMasterSecret(SecretKey masterSecret) {
        this.masterSecret = masterSecret;
    }

    void setLocalCertificates(X509Certificate[] certs) {
        this.localCerts = certs;
    }

    /** The handshakers hand on the key that goes with the local certificates; nothing here reads it. */
    void setLocalPrivateKey(PrivateKey key) {
    }

    void setPeerCertificates(X509Certificate[] certs) {
        this.peerCerts = certs;
    }

    void setPeerSupportedSignatureAlgorithms(Collection<?> algs) {
        this.peerSupportedSignAlgs = algs;
    }

    /** Whether a later handshake may resume this session. */
    boolean isRejoinable() {
        // emptySession fails the first test because its id is zero bytes long. A server session
        // with a random id fails only after invalidate(), or while its suite is C_NULL.
        return sessionId.length() != 0 && !invalidated && suite != CipherSuite.C_NULL;
    }

    void setLastAccessedTime(long time) {
        this.lastAccessedTime = time;
    }

    /** Makes getSessionContext() answer the cache that holds this session. */
    void setContext(ClientSessionCache context) {
        this.context = context;
    }

    @Override
    public byte[] getId() {
        return sessionId.getId();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return context;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public void invalidate() {
        // The flag is set before the cache removal, so isValid() already answers false while
        // removal runs. With no context, only the flag changes.
        invalidated = true;
        ClientSessionCache cache = context;
        if (cache != null) {
            cache.remove(this);
        }
    }

    @Override
    public boolean isValid() {
        // Validity and resumability are the same test here, so emptySession always reports
        // invalid.
        return isRejoinable();
    }

    @Override
    public void putValue(String name, Object value) {
        // Null names and values are rejected before the map is touched, so no listener is called
        // for them.
        if (name == null || value == null) {
            throw new IllegalArgumentException("name and value must not be null");
        }
        Object old;
        // Only the map access is locked. The binding callbacks below run after the lock is
        // released, so listener code never runs while values is held.
        synchronized (values) {
            old = values.put(name, value);
        }
        // Putting the same listener object under the same name again calls valueUnbound and then
        // valueBound on that object.
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public Object getValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        synchronized (values) {
            return values.get(name);
        }
    }

    @Override
    public void removeValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        Object old;
        synchronized (values) {
            old = values.remove(name);
        }
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public String[] getValueNames() {
        synchronized (values) {
            // The array is a snapshot taken under the lock, so later puts and removes do not
            // change it.
            return values.keySet().toArray(new String[0]);
        }
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        X509Certificate[] certs = peerCerts;
        // A null chain and a zero-length chain both count as an unauthenticated peer and throw.
        // getLocalCertificates and getLocalPrincipal answer null for the same cases instead of
        // throwing.
        if (certs == null || certs.length == 0) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // The clone keeps callers from replacing entries in the session's own array.
        return certs.clone();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        X509Certificate[] certs = localCerts;
        return certs == null ? null : certs.clone();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        X509Certificate[] certs = peerCerts;
        if (certs == null || certs.length == 0) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return certs[0].getSubjectX500Principal();
    }

    @Override
    public Principal getLocalPrincipal() {
        X509Certificate[] certs = localCerts;
        return certs == null || certs.length == 0 ? null : certs[0].getSubjectX500Principal();
    }

    @Override
    public String getCipherSuite() {
        return suite.name;
    }

    @Override
    public String getProtocol() {
        return version.name;
    }

    @Override
    public String getPeerHost() {
        return peerHost;
    }

    @Override
    public int getPeerPort() {
        return peerPort;
    }

    /** Header, largest plaintext fragment, and room for MAC, padding and IV. */
    @Override
    public int getPacketBufferSize() {
        return 5 + HandshakeMessage.MAX_DATA + 320;
    }

    @Override
    public int getApplicationBufferSize() {
        // This is the largest plaintext one record carries, the same bound
        // SSLSocketImpl.writeRecord uses to split outgoing data into records.
        return HandshakeMessage.MAX_DATA;
    }

    @Override
    public String toString() {
        // The number from COUNTER tells sessions apart when several share a suite.
        return "[Session-" + number + ", " + suite.name + "]";
    }
}

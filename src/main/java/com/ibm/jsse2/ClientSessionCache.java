/*
 * Keeps resumable sessions in two indexes over the same objects, all under the object's lock: one
 * by session id in insertion order, one by lower-cased host:port. A lookup drops any session it
 * finds no longer rejoinable or past the timeout. put purges such entries, evicts the oldest to
 * stay within the size limit, and links the session back to this context. Every removal from the
 * id index also clears the host entry, but only when that entry still points at the same session.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * A session cache. The client looks its sessions up by peer host and port,
 * the server by session id.
 */
final class ClientSessionCache implements SSLSessionContext {

    /** Insertion order, oldest first. */
    private final Map<SessionId, SSLSessionImpl> byId = new LinkedHashMap<>();
    private final Map<String, SSLSessionImpl> byHost = new HashMap<>();
    /** Seconds; 0 means no timeout. */
    private int timeout = 86400;
    /** 0 means no limit. */
    private int cacheSize;

    /** The valid, rejoinable session cached for host:port, or null. */
    synchronized SSLSessionImpl get(String host, int port) {
        if (host == null) {
            return null;
        }
        return check(byHost.get(hostKey(host, port)));
    }

    /** The valid, rejoinable session with this id, or null. */
    synchronized SSLSessionImpl get(byte[] id) {
        if (id == null) {
            return null;
        }
        return check(byId.get(new SessionId(id)));
    }

    /** Caches a session by its id and, when it has a peer host, by host:port. */
    synchronized void put(SSLSessionImpl session) {
        // Removing the entry first moves a re-put session to the newest end of the insertion
        // order.
        SessionId id = session.getSessionId();
        byId.remove(id);
        if (cacheSize > 0) {
            removeExpired();
            // Evicts while the size is at the limit, leaving room for the session being added:
            // with a limit of 2 and two cached sessions, the older one goes and the cache ends at
            // 2.
            while (byId.size() >= cacheSize) {
                Iterator<SSLSessionImpl> oldest = byId.values().iterator();
                SSLSessionImpl dropped = oldest.next();
                oldest.remove();
                removeHostEntry(dropped);
            }
        }
        byId.put(id, session);
        if (session.getPeerHost() != null) {
            // A newer session for the same host:port replaces the older one here, while the older
            // one stays reachable by id.
            byHost.put(hostKey(session.getPeerHost(), session.getPeerPort()), session);
        }
        session.setContext(this);
    }

    /** Forgets a session (it was invalidated). */
    synchronized void remove(SSLSessionImpl session) {
        SessionId id = session.getSessionId();
        // The identity checks keep a stale session from removing a newer entry that reuses its id
        // or host key.
        if (byId.get(id) == session) {
            byId.remove(id);
        }
        removeHostEntry(session);
    }

    @Override
    public synchronized Enumeration<byte[]> getIds() {
        removeExpired();
        List<byte[]> ids = new ArrayList<>();
        for (SessionId id : byId.keySet()) {
            ids.add(id.getId());
        }
        return Collections.enumeration(ids);
    }

    @Override
    public SSLSession getSession(byte[] sessionId) {
        if (sessionId == null) {
            // get(byte[]) answers null for a null id, but this entry point rejects a null id.
            throw new NullPointerException("session id cannot be null");
        }
        return get(sessionId);
    }

    @Override
    public synchronized void setSessionTimeout(int seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        timeout = seconds;
    }

    @Override
    public synchronized int getSessionTimeout() {
        return timeout;
    }

    @Override
    public synchronized void setSessionCacheSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        cacheSize = size;
        // Shrinks at once by dropping the oldest sessions until the new limit holds; a size of 0
        // only lifts the limit.
        if (size > 0) {
            Iterator<SSLSessionImpl> oldest = byId.values().iterator();
            while (byId.size() > size) {
                SSLSessionImpl dropped = oldest.next();
                oldest.remove();
                removeHostEntry(dropped);
            }
        }
    }

    @Override
    public synchronized int getSessionCacheSize() {
        return cacheSize;
    }

    /** The session if still usable; otherwise forgets it and answers null. */
    private SSLSessionImpl check(SSLSessionImpl session) {
        if (session == null) {
            return null;
        }
        if (!session.isRejoinable() || isExpired(session)) {
            remove(session);
            return null;
        }
        return session;
    }

    private boolean isExpired(SSLSessionImpl session) {
        // Multiplying by 1000L keeps the product in long, so a large timeout such as 3,000,000
        // seconds does not overflow int.
        return timeout > 0 && System.currentTimeMillis() - session.getCreationTime() > timeout * 1000L;
    }

    private void removeExpired() {
        Iterator<SSLSessionImpl> it = byId.values().iterator();
        while (it.hasNext()) {
            SSLSessionImpl session = it.next();
            if (!session.isRejoinable() || isExpired(session)) {
                it.remove();
                removeHostEntry(session);
            }
        }
    }

    private void removeHostEntry(SSLSessionImpl session) {
        if (session.getPeerHost() != null) {
            String key = hostKey(session.getPeerHost(), session.getPeerPort());
            if (byHost.get(key) == session) {
                byHost.remove(key);
            }
        }
    }

    private static String hostKey(String host, int port) {
        // Locale.ENGLISH makes the lowercasing independent of the default locale, so host names
        // that differ only in case share one key.
        return host.toLowerCase(Locale.ENGLISH) + ":" + port;
    }
}

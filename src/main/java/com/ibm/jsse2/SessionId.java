/*
 * Holds a session id as a private byte array, compared and hashed by content so equal ids match as
 * map keys; both the array passed in and the one returned are copies, so callers cannot change a
 * stored id.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * An SSL session id: up to 32 bytes.
 */
final class SessionId {

    private final byte[] id;

    SessionId(byte[] id) {
        this.id = id.clone();
    }

    SessionId(SecureRandom random) {
        this.id = new byte[32];
        random.nextBytes(this.id);
    }

    byte[] getId() {
        return id.clone();
    }

    int length() {
        return id.length;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SessionId && Arrays.equals(id, ((SessionId) other).id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (int i = 0; i < id.length; i++) {
            // Bytes print as unsigned decimals, e.g. {0, 255}.
            text.append(i == 0 ? "" : ", ").append(id[i] & 0xff);
        }
        return text.append('}').toString();
    }
}

package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * The handshake bytes received so far: each handshake record is appended to
 * it, and its messages are read from it. What has been read goes to the
 * handshake hash when updateDigest() is called.
 */
final class HandshakeInput extends SSLInputRecord {

    HandshakeInput(HandshakeHash hash) {
        setHandler(hash);
    }

    /** The type of the next message when all of it has arrived, else -1. */
    int nextMessageType() {
        if (available() < 4) {
            return -1;
        }
        int length = ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
        return available() - 4 < length ? -1 : buf[pos] & 0xff;
    }

    /** Passes over a message without hashing it (HelloRequest). */
    void skipUnhashed(int length) {
        advance(length);
    }

    int getInt8() throws IOException {
        return getBytes(1)[0] & 0xff;
    }

    int getInt16() throws IOException {
        byte[] b = getBytes(2);
        return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
    }

    int getInt24() throws IOException {
        byte[] b = getBytes(3);
        return ((b[0] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[2] & 0xff);
    }

    byte[] getBytes8() throws IOException {
        return getBytes(getInt8());
    }

    byte[] getBytes16() throws IOException {
        return getBytes(getInt16());
    }

    byte[] getBytes24() throws IOException {
        return getBytes(getInt24());
    }

    /** Reads exactly length bytes. */
    byte[] getBytes(int length) throws IOException {
        if (available() < length) {
            throw new SSLProtocolException("Handshake message too short");
        }
        byte[] bytes = new byte[length];
        read(bytes, 0, length);
        return bytes;
    }

    /** Hashes what was read so far. */
    void updateDigest() {
        flushToHandler();
    }
}

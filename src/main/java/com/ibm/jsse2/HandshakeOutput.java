package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects outgoing handshake messages, hashing them as they are written;
 * flush() hands them to the connection as handshake records.
 */
final class HandshakeOutput implements ByteOutput {

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final HandshakeHash hash;
    private final ConnectionConfig connection;

    HandshakeOutput(HandshakeHash hash, ConnectionConfig connection) {
        this.hash = hash;
        this.connection = connection;
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        pending.write(data, offset, length);
        if (hash != null) {
            hash.update(data, offset, length);
        }
    }

    /** Marks the end of a message: it goes out with the next flush. */
    void completeMessage() {
    }

    void flush() throws IOException {
        flush(false);
    }

    /** Sends what was written; a last flush says that it ends the handshake. */
    void flush(boolean finished) throws IOException {
        if (pending.size() > 0) {
            byte[] data = pending.toByteArray();
            pending.reset();
            connection.sendHandshake(data, finished);
        }
    }
}

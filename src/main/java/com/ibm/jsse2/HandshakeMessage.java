package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One outgoing record. It protects itself with a MAC and a cipher, then goes
 * to the socket's stream or, for an engine, into its HandshakeBuffer.
 */
final class HandshakeMessage {

    /** The largest plaintext of a record. */
    static final int MAX_DATA = 16384;

    private final byte contentType;
    private final ProtocolVersion version;
    private final OutputStream out;
    private final HandshakeBuffer queue;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final boolean finished;

    /** A record written to a socket's stream. */
    HandshakeMessage(byte contentType, ProtocolVersion version, OutputStream out) {
        this(contentType, version, out, null, false);
    }

    /** A record queued for an engine's wrap; finished says it ends the handshake. */
    HandshakeMessage(byte contentType, ProtocolVersion version, HandshakeBuffer queue, boolean finished) {
        this(contentType, version, null, queue, finished);
    }

    private HandshakeMessage(byte contentType, ProtocolVersion version, OutputStream out, HandshakeBuffer queue,
            boolean finished) {
        this.contentType = contentType;
        this.version = version;
        this.out = out;
        this.queue = queue;
        this.finished = finished;
    }

    void put(byte[] bytes, int offset, int length) {
        data.write(bytes, offset, length);
    }

    boolean isFinished() {
        return finished;
    }

    /** Protects the record and delivers it. */
    void send(CipherSpec spec, SslCipherBox box) throws IOException {
        int length = data.size();
        int macSize = spec.getMacSize();
        byte[] record = new byte[5 + length + macSize + 2 * 256];
        System.arraycopy(data.toByteArray(), 0, record, 5, length);
        byte[] mac = spec.computeMac(contentType, record, 5, length, false);
        if (mac != null) {
            System.arraycopy(mac, 0, record, 5 + length, mac.length);
            length += mac.length;
        }
        length = box.encrypt(record, 5, length, contentType);
        putHeader(record, 0, length);
        if (out != null) {
            out.write(record, 0, 5 + length);
            out.flush();
        } else {
            queue.append(ByteBuffer.wrap(record, 0, 5 + length));
        }
    }

    /**
     * Fills one record with the caller's data from the span's buffers and
     * protects it into the span's target, which has room for it.
     */
    void write(BufferSpan span, CipherSpec spec, SslCipherBox box) {
        ByteBuffer target = span.target;
        int start = target.position();
        int length = Math.min(MAX_DATA, span.getRemaining());
        target.position(start + 5);
        span.drainTo(length);
        span.resetLimits();
        ByteBuffer plain = target.duplicate().position(start + 5).limit(start + 5 + length);
        byte[] mac = spec.computeMac(contentType, plain);
        if (mac != null) {
            target.put(mac);
        }
        ByteBuffer fragment = target.duplicate().position(start + 5).limit(target.position());
        int protectedLength = box.encryptBuffer(fragment, contentType);
        byte[] header = new byte[5];
        putHeader(header, 0, protectedLength);
        target.put(start, header[0]).put(start + 1, header[1]).put(start + 2, header[2])
                .put(start + 3, header[3]).put(start + 4, header[4]);
        target.position(start + 5 + protectedLength);
    }

    /** The room a record of length plaintext bytes needs at most. */
    static int maxRecordSize(int length) {
        return 5 + length + 64 + 2 * 256;
    }

    private void putHeader(byte[] record, int at, int length) {
        record[at] = contentType;
        record[at + 1] = version.major;
        record[at + 2] = version.minor;
        record[at + 3] = (byte) (length >> 8);
        record[at + 4] = (byte) length;
    }
}

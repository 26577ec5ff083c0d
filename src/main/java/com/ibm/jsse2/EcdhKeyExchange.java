/*
 * Carries the client's public point for a ClientKeyExchange: built from a key by encoding it
 * uncompressed, or read from input as a byte string with a one-byte length, and written back in
 * that same form. getEncodedPoint returns a copy.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

/**
 * ClientKeyExchange of the ECDH suites: the client's public point, uncompressed
 * (RFC 4492 5.7).
 */
final class EcdhKeyExchange extends HandshakeMessages {

    private final byte[] point;

    EcdhKeyExchange(PublicKey key) {
        point = EcdhKeyAgreement.encodePoint((ECPublicKey) key);
    }

    EcdhKeyExchange(HandshakeInput in) throws IOException {
        point = in.getBytes8();
    }

    byte[] getEncodedPoint() {
        return point.clone();
    }

    int messageType() {
        return 16;
    }

    int messageLength() {
        // The one-byte length prefix plus the point: 66 for a P-256 point.
        return 1 + point.length;
    }

    void writeBody(HandshakeOutput out) throws IOException {
        out.putBytes8(point);
    }

    void print(PrintStream s) {
        s.println("*** ClientKeyExchange, ECDH");
        s.println("ECDH Public value:  " + Arrays.toString(point));
    }
}

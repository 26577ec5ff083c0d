package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * ClientKeyExchange of the Diffie-Hellman suites: the client's public value,
 * or an empty body when it is implicit in the client certificate.
 */
final class DhKeyExchange extends HandshakeMessages {

    private final byte[] publicValue;

    /** Implicit public value: empty body. */
    DhKeyExchange() {
        publicValue = null;
    }

    DhKeyExchange(BigInteger clientPublic) {
        publicValue = toBytes(clientPublic);
    }

    DhKeyExchange(HandshakeInput in) throws IOException {
        publicValue = in.getBytes16();
    }

    BigInteger getClientPublicKey() {
        return new BigInteger(1, publicValue);
    }

    int messageType() {
        return 16;
    }

    int messageLength() {
        return publicValue == null ? 0 : 2 + publicValue.length;
    }

    void writeBody(HandshakeOutput out) throws IOException {
        if (publicValue != null) {
            out.putBytes16(publicValue);
        }
    }

    void print(PrintStream s) {
        s.println("*** ClientKeyExchange, DH");
        s.println("DH Public key:  " + (publicValue == null ? "implicit" : getClientPublicKey().toString()));
    }
}

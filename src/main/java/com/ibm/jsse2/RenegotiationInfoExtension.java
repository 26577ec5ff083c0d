/*
 * Builds, parses and encodes renegotiation_info: one constructor takes the client's verify data,
 * one concatenates both sides', one reads it from a hello, and writeTo emits it with a one-byte
 * inner length inside the 4-byte header.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/** renegotiation_info (RFC 5746): the verify data of the connection being renegotiated. */
final class RenegotiationInfoExtension extends HelloExtension {
    /** The extension with an empty renegotiated_connection (initial handshake). */
    static final RenegotiationInfoExtension EMPTY = new RenegotiationInfoExtension(new byte[0]);
    /** The length of renegotiated_connection. */
    final int verifyDataLength;

    private final byte[] renegotiatedConnection;

    /** A client's, in a renegotiation: its previous verify data. */
    RenegotiationInfoExtension(byte[] clientVerifyData) {
        super(ExtensionType.RENEGOTIATION_INFO);
        // Cloned so later changes to the caller's array do not alter what is sent.
        renegotiatedConnection = clientVerifyData.clone();
        verifyDataLength = renegotiatedConnection.length;
    }

    /** A server's, in a renegotiation: client then server verify data. */
    RenegotiationInfoExtension(byte[] clientVerifyData, byte[] serverVerifyData) {
        super(ExtensionType.RENEGOTIATION_INFO);
        // Client verify data comes first; with 12 bytes from each side the body holds 24.
        renegotiatedConnection = new byte[clientVerifyData.length + serverVerifyData.length];
        System.arraycopy(clientVerifyData, 0, renegotiatedConnection, 0, clientVerifyData.length);
        System.arraycopy(serverVerifyData, 0, renegotiatedConnection, clientVerifyData.length, serverVerifyData.length);
        verifyDataLength = renegotiatedConnection.length;
    }

    RenegotiationInfoExtension(HandshakeInput in, int length) throws IOException {
        super(ExtensionType.RENEGOTIATION_INFO);
        // At least the inner length byte must be present, even for an empty
        // renegotiated_connection.
        if (length < 1) {
            throw new SSLProtocolException("Invalid renegotiation_info extension");
        }
        renegotiatedConnection = in.getBytes8();
        // The inner length byte plus its data must fill the declared length exactly: 12 bytes of
        // data need a length of 13.
        if (renegotiatedConnection.length + 1 != length) {
            throw new SSLProtocolException("Invalid renegotiation_info extension");
        }
        verifyDataLength = renegotiatedConnection.length;
    }

    byte[] getRenegotiatedConnection() {
        // Returned as a copy, so callers cannot change the stored bytes.
        return renegotiatedConnection.clone();
    }

    /**
     * Four header bytes, the inner length byte, then the data: EMPTY gives 5.
     */
    @Override int length() { return 5 + renegotiatedConnection.length; }

    @Override void writeTo(ByteOutput out) throws IOException {
        out.putInt16(type.id);
        out.putInt16(renegotiatedConnection.length + 1);
        out.putBytes8(renegotiatedConnection);
    }

    @Override
    public String toString() {
        return "Extension " + type + ", renegotiated_connection: "
                + (renegotiatedConnection.length == 0 ? "<empty>" : toHex(renegotiatedConnection));
    }
}

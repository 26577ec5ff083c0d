package com.ibm.jsse2;

import java.io.IOException;

/** One hello extension; toString() describes it on one line. */
abstract class HelloExtension {
    final ExtensionType type;
    HelloExtension(ExtensionType type) { this.type = type; }
    /** The encoded length, with the 4-byte type and length header. */
    abstract int length();
    /** Writes the extension with its header. */
    abstract void writeTo(ByteOutput out) throws IOException;
    void send(HandshakeOutput out) throws IOException { writeTo(out); }

    /** The bytes in hex, for toString(). */
    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}

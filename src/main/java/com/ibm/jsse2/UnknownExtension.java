package com.ibm.jsse2;

import java.io.IOException;

/** An extension this side does not interpret; its data are kept as they came. */
final class UnknownExtension extends HelloExtension {
    private final byte[] data;

    UnknownExtension(HandshakeInput in, int length, ExtensionType type) throws IOException {
        super(type);
        data = in.getBytes(length);
    }

    @Override int length() { return 4 + data.length; }

    @Override void writeTo(ByteOutput out) throws IOException {
        out.putInt16(type.id);
        out.putBytes16(data);
    }

    @Override
    public String toString() {
        return "Unsupported extension " + type + ", data: " + toHex(data);
    }
}

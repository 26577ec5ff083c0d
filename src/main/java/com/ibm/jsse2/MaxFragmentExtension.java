/*
 * Reads, re-encodes and describes the one-byte max_fragment_length extension of a hello.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/** max_fragment_length (RFC 6066): one byte, 1 to 4 for 2^9 to 2^12. */
final class MaxFragmentExtension extends HelloExtension {
    private final int maxFragment;

    MaxFragmentExtension(HandshakeInput in, int length) throws IOException {
        super(ExtensionType.MAX_FRAGMENT);
        // Any declared body length other than one fails before a byte is read.
        if (length != 1) {
            throw new SSLProtocolException("Invalid max_fragment_length extension");
        }
        maxFragment = in.getInt8();
    }

    @Override int length() { return 5; }

    @Override void writeTo(ByteOutput out) throws IOException {
        out.putInt16(type.id);
        out.putInt16(1);
        out.putInt8(maxFragment);
    }

    @Override
    public String toString() {
        // Code 3 prints 2^11; codes outside 1 to 4 are kept as read, not rejected, and shown as
        // unknown.
        return "Extension " + type + ": "
                + (maxFragment >= 1 && maxFragment <= 4 ? "2^" + (8 + maxFragment) : "unknown value " + maxFragment);
    }
}

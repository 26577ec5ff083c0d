/*
 * Holds the extensions carried by a hello message, either parsed from a handshake stream or
 * collected one by one for sending. Parsing reads a 16-bit total length and then type/length
 * headers, choosing a specific extension class by type and falling back to UnknownExtension. The
 * encoded size, including the 2-byte block prefix, is cached and reset by add. Both send and
 * writeTo emit nothing at all for an empty list.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * Container for the extensions in a ServerHello/ClientHello message.
 *
 */

final class HelloExtensions {

    // List of extensions.
    private List<HelloExtension> extensions;

    // Cached length of this collection of extensions; -1 when it must be recomputed.
    private int cachedLength;

    /**
     * Construct an empty instance of this class.
     */
    HelloExtensions() {
        // Immutable empty list, so add swaps in an ArrayList on first use. cachedLength stays 0,
        // matching an empty encoding.
        extensions = Collections.emptyList();
    }

    /**
     * Parse an instance of this class from the specified stream.
     */
    HelloExtensions(HandshakeInput in) throws IOException {
        int len = in.getInt16();
        extensions = new ArrayList<HelloExtension>();
        // Counts the 2-byte length prefix already read, so a parsed block with len 0 reports
        // length 2 and is sent again as a zero prefix, unlike an empty instance.
        cachedLength = 2 + len;

        while (len > 0) {
            int type = in.getInt16();
            int extlen = in.getInt16();

            ExtensionType etype = ExtensionType.get(type);

            HelloExtension ext;
            if (etype == ExtensionType.SERVER_NAME) {
                ext = new ServerNameExtension(in, extlen);
            } else if (etype == ExtensionType.MAX_FRAGMENT) {
                ext = new MaxFragmentExtension(in, extlen);
            } else if (etype == ExtensionType.EC_CURVE_SELECTOR) {
                ext = new EcCurveSelector(in, extlen);
            } else if (etype == ExtensionType.EC_POINT_FORMATS) {
                ext = new ECPointFormatsExtension(in, extlen);
            } else if (etype == ExtensionType.SIGNATURE_ALGORITHMS) {
                ext = new SignatureAlgorithmsExtension(in, extlen);
            } else if (etype == ExtensionType.RENEGOTIATION_INFO) {
                ext = new RenegotiationInfoExtension(in, extlen);
            } else {
                ext = new UnknownExtension(in, extlen, etype);
            }

            extensions.add(ext);

            // Each entry costs a 4-byte header plus its body: with len 9 and one extension of
            // extlen 5, len drops to 0 and the loop ends.
            len -= extlen + 4;
        }

        // A body length that overruns the block drives len negative, which ends the loop and lands
        // here.
        if (len != 0) {
            throw new SSLProtocolException(strings[0]);
        }
    }

    List<HelloExtension> list() {
        return extensions;
    }

    /**
     * Add this TLS extension.
     */
    void add(HelloExtension ext) {
        if (extensions.isEmpty()) {
            extensions = new ArrayList<HelloExtension>();
        }
        extensions.add(ext);
        // -1 forces getLength to recompute on its next call.
        cachedLength = -1;
    }

    /**
     * Return the first extension of the given type.
     * Returns null if the extension is not present in this object.
     */
    HelloExtension get(ExtensionType type) {
        Iterator<HelloExtension> iter = extensions.iterator();
        while (iter.hasNext()) {
            HelloExtension ext = iter.next();
            // Identity comparison, and only the first match is returned even if a type repeats.
            if (ext.type == type) {
                return ext;
            }
        }
        return null;
    }

    int getLength() {
        if (cachedLength >= 0) {
            return cachedLength;
        } else {
            if (extensions.isEmpty()) {
                cachedLength = 0;
            } else {
                // Starts at 2 for the block's length prefix, then adds each extension's length();
                // for lengths 8 and 5 this caches 15.
                cachedLength = 2;
                for (HelloExtension ext : extensions) {
                    cachedLength += ext.length();
                }
            }
            return cachedLength;
        }
    }

    void send(HandshakeOutput out) throws IOException {
        int len = getLength();
        if (len == 0) return;
        // Writes the block length without its own prefix, so a cached 15 is written as 13.
        out.putInt16(len - 2);
        for (HelloExtension ext : extensions) {
            ext.send(out);
        }
    }

    void writeTo(ByteOutput out) throws IOException {
        int len = getLength();
        if (len == 0) return;
        // Same framing as send, but each extension writes itself to a ByteOutput.
        out.putInt16(len - 2);
        for (HelloExtension ext : extensions) {
            ext.writeTo(out);
        }
        
    }

    void print(PrintStream s) throws IOException {
        for (HelloExtension ext : extensions) {
            s.println(ext.toString());
        }
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 81;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private static final String[] strings = {
        decode("")
    };

}

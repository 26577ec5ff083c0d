/*
 * Carries the signature_algorithms extension as an unmodifiable list of KeyExchangeUtil values,
 * either built from a given collection for sending or parsed from received bytes, with each pair
 * mapped through KeyExchangeUtil.valueOf. writeTo emits the pairs in list order with the lengths
 * that length() counts.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/** signature_algorithms (TLS 1.2): a list of (hash, signature) byte pairs. */
final class SignatureAlgorithmsExtension extends HelloExtension {
    private final List<KeyExchangeUtil> algorithms;

    SignatureAlgorithmsExtension(Collection<KeyExchangeUtil> algorithms) {
        super(ExtensionType.SIGNATURE_ALGORITHMS);
        this.algorithms = Collections.unmodifiableList(new ArrayList<KeyExchangeUtil>(algorithms));
    }

    SignatureAlgorithmsExtension(HandshakeInput in, int length) throws IOException {
        super(ExtensionType.SIGNATURE_ALGORITHMS);
        if (length < 2) {
            throw new SSLProtocolException("Invalid signature_algorithms extension");
        }
        int listLength = in.getInt16();
        // The pair list must fill the rest of the extension exactly and hold whole two-byte pairs;
        // an odd length such as 5 is rejected.
        if (listLength + 2 != length || (listLength & 1) != 0) {
            throw new SSLProtocolException("Invalid signature_algorithms extension");
        }
        List<KeyExchangeUtil> list = new ArrayList<KeyExchangeUtil>(listLength / 2);
        for (int i = 0; i < listLength; i += 2) {
            int hash = in.getInt8();
            int signature = in.getInt8();
            list.add(KeyExchangeUtil.valueOf(hash, signature));
        }
        algorithms = Collections.unmodifiableList(list);
    }

    /** The algorithms, as KeyExchangeUtil. */
    Collection getAlgorithms() {
        return algorithms;
    }

    /**
     * Type, extension length and list length take 2 bytes each, then 2 per pair: three pairs give
     * 12.
     */
    @Override int length() { return 6 + 2 * algorithms.size(); }

    @Override void writeTo(ByteOutput out) throws IOException {
        out.putInt16(type.id);
        // The extension length counts the list-length field plus the pairs, so three pairs write 8
        // here and 6 on the next line.
        out.putInt16(2 + 2 * algorithms.size());
        out.putInt16(2 * algorithms.size());
        for (KeyExchangeUtil algorithm : algorithms) {
            out.putInt8(algorithm.hash);
            out.putInt8(algorithm.signature);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Extension ").append(type).append(", signature_algorithms: ");
        for (int i = 0; i < algorithms.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(algorithms.get(i));
        }
        return sb.toString();
    }
}

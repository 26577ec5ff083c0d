/*
 * Holds a mutable, ordered list of suites built from a collection, from application names, or from
 * the wire bytes of a ClientHello, and writes it back out in the same two-bytes-per-suite form.
 * Callers read it through an unmodifiable view or iterator; only reorder changes the order after
 * construction.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * An ordered list of cipher suites: those enabled on a connection, or those a
 * ClientHello offers.
 */
final class CipherSuiteList implements Iterable<CipherSuite> {

    private final List<CipherSuite> suites;

    CipherSuiteList(Collection<CipherSuite> suites) {
        this.suites = new ArrayList<>(suites);
    }

    /** The suites of JSSE names; IllegalArgumentException for an unknown one. */
    CipherSuiteList(String[] names) {
        suites = new ArrayList<>(names.length);
        for (String name : names) {
            CipherSuite suite = CipherSuite.valueOf(name);
            // A repeated name is kept once, at its first position.
            if (!suites.contains(suite)) {
                suites.add(suite);
            }
        }
    }

    /** Parses the cipher_suites vector of a ClientHello. */
    CipherSuiteList(HandshakeInput in) throws IOException {
        byte[] ids = in.getBytes16();
        // Each suite takes two bytes, so a vector of odd length cannot be split into ids.
        if ((ids.length & 1) != 0) {
            throw new SSLProtocolException("Invalid ClientHello message");
        }
        suites = new ArrayList<>(ids.length / 2);
        for (int i = 0; i < ids.length; i += 2) {
            // Ids that the provider does not know become placeholder suites that are never usable,
            // rather than being dropped, so the list keeps one entry per offered id.
            suites.add(CipherSuite.valueOf(ids[i], ids[i + 1]));
        }
    }

    /** The suites enabled when the application sets none. */
    static CipherSuiteList getDefault() {
        List<CipherSuite> list = new ArrayList<>();
        for (CipherSuite suite : CipherSuite.allSupported()) {
            if (suite.enabledByDefault) {
                list.add(suite);
            }
        }
        return new CipherSuiteList(list);
    }

    static CipherSuiteList getSupported() {
        return new CipherSuiteList(CipherSuite.allSupported());
    }

    Collection<CipherSuite> collection() {
        return Collections.unmodifiableList(suites);
    }

    boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    @Override
    public Iterator<CipherSuite> iterator() {
        return collection().iterator();
    }

    int size() {
        return suites.size();
    }

    /** Suite B order: the ECDHE_ECDSA suites first, the others after them. */
    void reorder() {
        List<CipherSuite> ecdsa = new ArrayList<>();
        for (CipherSuite suite : suites) {
            if (suite.keyExchange == CipherSuite.KeyExchangeType.K_ECDHE_ECDSA) {
                ecdsa.add(suite);
            }
        }
        // Keeps relative order within each group: [RSA_A, ECDHE_ECDSA_B, DHE_C, ECDHE_ECDSA_D]
        // becomes [ECDHE_ECDSA_B, ECDHE_ECDSA_D, RSA_A, DHE_C].
        suites.removeAll(ecdsa);
        suites.addAll(0, ecdsa);
    }

    String[] toStringArray() {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = suites.get(i).name;
        }
        return names;
    }

    void write(ByteOutput out) throws IOException {
        // The length prefix counts bytes, two per suite, and each id is written high byte first,
        // so 0xc023 goes out as 0xc0, 0x23.
        out.putInt16(suites.size() * 2);
        for (CipherSuite suite : suites) {
            out.putInt8(suite.id >> 8);
            out.putInt8(suite.id);
        }
    }

    @Override
    public String toString() {
        return suites.toString();
    }
}

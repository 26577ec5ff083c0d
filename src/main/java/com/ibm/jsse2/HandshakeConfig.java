package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.util.ArrayList;
import java.util.List;

/**
 * What a connection hands a new handshaker: the enabled protocols and suites,
 * whether new sessions may be made, the algorithm constraints, and the
 * renegotiation settings read from the system properties.
 */
final class HandshakeConfig {

    /** The lowest and highest enabled protocol versions. */
    final ProtocolVersion min;
    final ProtocolVersion max;
    final CipherSuiteList enabledSuites;
    final boolean enableNewSession;
    final AlgorithmConstraints algorithmConstraints;
    final boolean useDelegatedTasks;
    /** com.ibm.jsse2.renegotiationMode: bit 1 the client, bit 2 the server refuses peers without secure renegotiation. */
    final int renegotiationMode = Integer.getInteger("com.ibm.jsse2.renegotiationMode", 0);
    /** com.ibm.jsse2.renegotiationPolicy: insecure renegotiation 0 refused, 1 allowed, 2 only as a resumption; 3 refuses all. */
    final int clientAuthRequest = Integer.getInteger("com.ibm.jsse2.renegotiationPolicy", 0);

    HandshakeConfig(ProtocolVersion min, ProtocolVersion max, CipherSuiteList enabledSuites,
            boolean enableNewSession, AlgorithmConstraints algorithmConstraints, boolean useDelegatedTasks) {
        this.min = min;
        this.max = max;
        this.enabledSuites = enabledSuites;
        this.enableNewSession = enableNewSession;
        this.algorithmConstraints = algorithmConstraints;
        this.useDelegatedTasks = useDelegatedTasks;
    }

    /** The versions the provider supports, by JSSE name. */
    static final String[] SUPPORTED_PROTOCOLS = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" };

    /** The lowest and highest of JSSE protocol names (SSLv2Hello is always accepted and not counted). */
    static ProtocolVersion[] range(String[] protocols) {
        ProtocolVersion min = null;
        ProtocolVersion max = null;
        for (String name : protocols) {
            ProtocolVersion version = ProtocolVersion.valueOf(name);
            if (version == ProtocolVersion.SSL_V2_HELLO) {
                continue;
            }
            min = min == null || version.v < min.v ? version : min;
            max = max == null || version.v > max.v ? version : max;
        }
        if (min == null) {
            throw new IllegalArgumentException("No protocol enabled");
        }
        return new ProtocolVersion[] { min, max };
    }

    /** The JSSE names of the versions from min to max. */
    static String[] names(ProtocolVersion min, ProtocolVersion max) {
        List<String> names = new ArrayList<>();
        for (String name : SUPPORTED_PROTOCOLS) {
            int v = ProtocolVersion.valueOf(name).v;
            if (v >= min.v && v <= max.v) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }
}

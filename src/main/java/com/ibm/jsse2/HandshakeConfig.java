package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;

/**
 * The settings of a socket, server socket or engine, and what it hands a new
 * handshaker: a copy with the renegotiation settings read anew from the
 * system properties.
 */
final class HandshakeConfig {

    /** The versions the provider supports, by JSSE name. */
    static final String[] SUPPORTED_PROTOCOLS = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" };

    /** The lowest and highest enabled protocol versions. */
    ProtocolVersion min = ProtocolVersion.TLS10;
    ProtocolVersion max = ProtocolVersion.TLS12;
    CipherSuiteList enabledSuites = CipherSuiteList.getDefault();
    boolean enableNewSession = true;
    AlgorithmConstraints algorithmConstraints;
    String identificationAlgorithm;
    /** The server's client authentication: 0 none, 1 wanted, 2 needed. */
    byte clientAuth;
    final boolean useDelegatedTasks;
    /** com.ibm.jsse2.renegotiationMode: bit 1 the client, bit 2 the server refuses peers without secure renegotiation. */
    final int renegotiationMode = Integer.getInteger("com.ibm.jsse2.renegotiationMode", 0);
    /** com.ibm.jsse2.renegotiationPolicy: insecure renegotiation 0 refused, 1 allowed, 2 only as a resumption; 3 refuses all. */
    final int clientAuthRequest = Integer.getInteger("com.ibm.jsse2.renegotiationPolicy", 0);

    HandshakeConfig(boolean useDelegatedTasks) {
        this.useDelegatedTasks = useDelegatedTasks;
    }

    /** The same settings, with the renegotiation properties as they are now. */
    HandshakeConfig copy(boolean delegatedTasks) {
        HandshakeConfig copy = new HandshakeConfig(delegatedTasks);
        copy.min = min;
        copy.max = max;
        copy.enabledSuites = enabledSuites;
        copy.enableNewSession = enableNewSession;
        copy.algorithmConstraints = algorithmConstraints;
        copy.identificationAlgorithm = identificationAlgorithm;
        copy.clientAuth = clientAuth;
        return copy;
    }

    /** Enables the versions from the lowest to the highest named (SSLv2Hello is always accepted). */
    void setEnabledProtocols(String[] protocols) {
        ProtocolVersion low = null;
        ProtocolVersion high = null;
        for (String name : protocols) {
            ProtocolVersion version = ProtocolVersion.valueOf(name);
            if (version == ProtocolVersion.SSL_V2_HELLO) {
                continue;
            }
            low = low == null || version.v < low.v ? version : low;
            high = high == null || version.v > high.v ? version : high;
        }
        if (low == null) {
            throw new IllegalArgumentException("No protocol enabled");
        }
        min = low;
        max = high;
    }

    String[] getEnabledProtocols() {
        List<String> names = new ArrayList<>();
        for (String name : SUPPORTED_PROTOCOLS) {
            int v = ProtocolVersion.valueOf(name).v;
            if (v >= min.v && v <= max.v) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    void setEnabledCipherSuites(String[] suites) {
        enabledSuites = new CipherSuiteList(suites);
    }

    String[] getEnabledCipherSuites() {
        return enabledSuites.toStringArray();
    }

    /** Adds what SSLParameters holds beyond the suites, protocols and client authentication. */
    SSLParameters addTo(SSLParameters params) {
        params.setEndpointIdentificationAlgorithm(identificationAlgorithm);
        params.setAlgorithmConstraints(algorithmConstraints);
        return params;
    }

    void takeFrom(SSLParameters params) {
        identificationAlgorithm = params.getEndpointIdentificationAlgorithm();
        algorithmConstraints = params.getAlgorithmConstraints();
    }
}

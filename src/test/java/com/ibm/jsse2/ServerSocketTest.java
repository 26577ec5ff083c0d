/*
 * Runs handshakes between an echo server whose context comes from Peers.ours and clients from
 * Peers.context or Peers.jdk with Peers.TRUST_ALL, then judges each outcome from the client's
 * session or exception. Each test opens the server first and its client sockets inside it with
 * try-with-resources, so every socket closes before the server does. Peers.exchange sends bytes
 * and the tests expect the same bytes echoed back. The cases cover anonymous suites across
 * protocol versions, refusal of a certificate suite, session reuse by ID, an SSLv2Hello client,
 * and client-authentication flags changed on the live server socket between connections.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** This provider's server socket, which completes anonymous suites. */
class ServerSocketTest {

    /**
     * Each row names the client provider, protocol and suite; the server is limited to that same
     * protocol and suite, so a passing handshake can only have negotiated that pair, which the
     * last two assertions confirm.
     */
    @ParameterizedTest
    @CsvSource({
        "SunJSSE, TLSv1.2, TLS_ECDH_anon_WITH_AES_128_CBC_SHA",
        "SunJSSE, TLSv1.2, TLS_DH_anon_WITH_AES_128_CBC_SHA",
        "SunJSSE, TLSv1.1, TLS_ECDH_anon_WITH_AES_128_CBC_SHA",
        "SunJSSE, TLSv1.1, TLS_DH_anon_WITH_AES_128_CBC_SHA",
        "SunJSSE, TLSv1, TLS_ECDH_anon_WITH_AES_128_CBC_SHA",
        "SunJSSE, TLSv1, TLS_DH_anon_WITH_AES_128_CBC_SHA",
        "SunJSSE, SSLv3, SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
        "JSSE, TLSv1.2, TLS_ECDH_anon_WITH_AES_128_CBC_SHA",
        "JSSE, TLSv1.2, TLS_DH_anon_WITH_AES_128_CBC_SHA",
        "JSSE, TLSv1.1, TLS_DH_anon_WITH_AES_128_CBC_SHA",
        "JSSE, TLSv1, TLS_ECDH_anon_WITH_AES_128_CBC_SHA",
        "JSSE, SSLv3, SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
        "JSSE, TLSv1, SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
        "JSSE, TLSv1, SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
        "JSSE, SSLv3, SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
    })
    void anonymousHandshakes(String clientProvider, String protocol, String suite) throws Exception {
        SSLContext client = Peers.context(clientProvider, null, Peers.TRUST_ALL);
        // The socket is declared after the server, so it is closed first.
        try (Peers.EchoServer echo = new Peers.EchoServer(Peers.ours(null, null), protocol, suite);
                SSLSocket socket = Peers.connect(client, echo.port(), protocol, suite)) {
            // A full round trip shows application data flows both ways under the negotiated keys,
            // not just that the handshake ended.
            assertArrayEquals("ping".getBytes(), Peers.exchange(socket, "ping".getBytes()));
            assertEquals(protocol, socket.getSession().getProtocol());
            assertEquals(suite, socket.getSession().getCipherSuite());
        }
    }

    /**
     * Shared by the tests below; a DH_anon suite that the server is limited to in most of them.
     */
    private static final String ANON = "TLS_DH_anon_WITH_AES_128_CBC_SHA";

    @Test
    void certificateSuitesGetHandshakeFailure() throws Exception {
        SSLContext client = Peers.jdk(null, Peers.TRUST_ALL);
        // The server gets no protocol or suite limit (null, null), while the client offers only
        // the RSA certificate suite.
        try (Peers.EchoServer echo = new Peers.EchoServer(Peers.ours(null, null), null, null);
                SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA")) {
            SSLHandshakeException e = assertThrows(SSLHandshakeException.class, socket::startHandshake);
            // The alert name must appear in the client's message, and the message is also the
            // assertion text so a failure shows what was received.
            assertTrue(e.getMessage().contains("handshake_failure"), e.getMessage());
        }
    }

    @Test
    void secondConnectionResumesFromTheServerCache() throws Exception {
        SSLContext client = Peers.jdk(null, Peers.TRUST_ALL);
        // One server serves both connections below; its session state is what the second
        // connection must find.
        try (Peers.EchoServer echo = new Peers.EchoServer(Peers.ours(null, null), null, ANON)) {
            byte[] first;
            try (SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", ANON)) {
                Peers.exchange(socket, "one".getBytes());
                // Read after the exchange, when the handshake has finished and the ID is set.
                first = socket.getSession().getId();
            }
            // The same client SSLContext is reused, so its client session cache can offer the
            // first session; equal IDs mean the server resumed that session instead of starting a
            // new one.
            try (SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", ANON)) {
                Peers.exchange(socket, "two".getBytes());
                assertArrayEquals(first, socket.getSession().getId());
            }
        }
    }

    @Test
    void sslV2HelloIsAnswered() throws Exception {
        SSLContext client = Peers.jdk(null, Peers.TRUST_ALL);
        // No protocol is given to connect; the protocols are set on the next line, before any data
        // starts the handshake.
        try (Peers.EchoServer echo = new Peers.EchoServer(Peers.ours(null, null), null, ANON);
                SSLSocket socket = Peers.connect(client, echo.port(), null, ANON)) {
            // With SSLv2Hello enabled, the JDK client sends its ClientHello in the SSLv2 format,
            // and TLSv1 is the only real protocol left to agree on.
            socket.setEnabledProtocols(new String[] { "SSLv2Hello", "TLSv1" });
            assertArrayEquals("v2".getBytes(), Peers.exchange(socket, "v2".getBytes()));
            assertEquals("TLSv1", socket.getSession().getProtocol());
        }
    }

    @Test
    void clientAuthSettingsWithAnonymousSuites() throws Exception {
        SSLContext client = Peers.jdk(null, Peers.TRUST_ALL);
        try (Peers.EchoServer echo = new Peers.EchoServer(Peers.ours(null, null), null, ANON)) {
            // With client auth only wanted, a client that has no key of its own (null) still
            // completes the exchange.
            echo.server.setWantClientAuth(true);
            try (SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", ANON)) {
                assertArrayEquals("want".getBytes(), Peers.exchange(socket, "want".getBytes()));
            }
            // needed client authentication takes no DH_anon suite, and an ECDH_anon client, unauthenticated, is refused
            echo.server.setNeedClientAuth(true);
            try (SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", ANON)) {
                assertThrows(SSLHandshakeException.class, socket::startHandshake);
            }
            echo.server.setEnabledCipherSuites(new String[] { "TLS_ECDH_anon_WITH_AES_128_CBC_SHA" });
            try (SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", "TLS_ECDH_anon_WITH_AES_128_CBC_SHA")) {
                // The broader SSLException is expected here, so any SSL failure on this connection
                // passes, not only a handshake exception.
                assertThrows(javax.net.ssl.SSLException.class, socket::startHandshake);
            }
        }
    }
}

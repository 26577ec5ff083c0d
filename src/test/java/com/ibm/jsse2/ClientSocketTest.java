/*
 * Tests drive this provider's client sockets against server contexts and echo servers built by the
 * Peers helper, covering suites across protocol versions, a failed trust check, session
 * resumption, concurrent first reads and writes, a server that wants client authentication, a
 * suite mismatch and closure from each side. Each test builds its own contexts and closes sockets
 * and servers through try-with-resources, so a failing assertion still releases the port.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.ibm.jsse2.util.TestCerts.Issued;

/** This provider's client socket against the JDK's server. */
class ClientSocketTest {

    /**
     * Each row names the protocol to pin, the one suite both sides enable and the key type of the
     * server certificate, from SSLv3 up to TLSv1.2.
     */
    @ParameterizedTest
    @CsvSource({
        "TLSv1.2, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256, RSA",
        "TLSv1.2, TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA, EC",
        "TLSv1.2, TLS_RSA_WITH_AES_256_CBC_SHA256, RSA",
        "TLSv1.2, TLS_DHE_RSA_WITH_AES_128_CBC_SHA, RSA",
        "TLSv1.2, TLS_DHE_DSS_WITH_AES_128_CBC_SHA256, DSA",
        "TLSv1.2, TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA, EC",
        "TLSv1.2, SSL_RSA_WITH_3DES_EDE_CBC_SHA, RSA",
        "TLSv1.2, SSL_RSA_WITH_RC4_128_SHA, RSA",
        "TLSv1.2, SSL_RSA_WITH_NULL_SHA, RSA",
        "TLSv1.1, TLS_RSA_WITH_AES_128_CBC_SHA, RSA",
        "TLSv1, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, RSA",
        "TLSv1, SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA, DSA",
        "TLSv1, SSL_RSA_EXPORT_WITH_RC4_40_MD5, RSA",
        "TLSv1, SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, DSA",
        "SSLv3, SSL_RSA_WITH_3DES_EDE_CBC_SHA, RSA",
        "SSLv3, SSL_RSA_WITH_RC4_128_MD5, RSA",
    })
    void handshakesAndExchangesData(String protocol, String suite, String key) throws Exception {
        // Any key other than RSA or EC selects the DSA certificate.
        Issued cert = key.equals("RSA") ? Peers.RSA : key.equals("EC") ? Peers.EC : Peers.DSA;
        SSLContext server = Peers.jdk(Peers.keys(cert), null);
        SSLContext client = Peers.ours(null, Peers.trust(cert));
        try (Peers.EchoServer echo = new Peers.EchoServer(server, protocol, suite);
                SSLSocket socket = Peers.connect(client, echo.port(), protocol, suite)) {
            // 40000 bytes exceed the 16384-byte plaintext limit of one TLS record, so the data
            // cross several records; the fixed seed keeps the bytes the same on each run.
            byte[] data = new byte[40000];
            new Random(1).nextBytes(data);
            assertArrayEquals(data, Peers.exchange(socket, data));
            // A short exchange after the long one checks that the stream still works at a small
            // size.
            assertArrayEquals("short".getBytes(), Peers.exchange(socket, "short".getBytes()));
            // The session must report exactly the protocol and suite that were pinned.
            assertEquals(protocol, socket.getSession().getProtocol());
            assertEquals(suite, socket.getSession().getCipherSuite());
        }
    }

    @Test
    void untrustedServerChainFailsWithAlertToPeer() throws Exception {
        SSLContext server = Peers.jdk(Peers.keys(Peers.RSA), null);
        // Trust built from the EC certificate cannot validate the RSA chain the server sends, so
        // the check fails.
        X509TrustManager pkix = (X509TrustManager) Peers.trust(Peers.EC)[0];
        // the JDK server writes its flight in two parts: the check waits until the second has gone,
        // so that the server is reading, not writing, when the client's alert comes and it closes
        TrustManager[] afterTheFlight = { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                pkix.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the sleep does not swallow it; the check
                    // still runs.
                    Thread.currentThread().interrupt();
                }
                pkix.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return pkix.getAcceptedIssuers();
            }
        } };
        SSLContext client = Peers.ours(null, afterTheFlight);
        try (Peers.EchoServer echo = new Peers.EchoServer(server, null, null);
                SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", null)) {
            assertThrows(SSLHandshakeException.class, socket::startHandshake);
            // The server side must also fail; awaiting its failure before reading it avoids racing
            // the server thread.
            echo.awaitFailure();
            // every trust failure gives the same alert: the names that tell them apart are hidden strings
            assertTrue(echo.failure.get().getMessage().contains("Received fatal alert"), echo.failure.get().toString());
        }
    }

    /**
     * The second connection uses the same client context, so the test expects it to reuse the
     * first session and carry the same id.
     */
    @Test
    void secondConnectionResumesTheSession() throws Exception {
        SSLContext server = Peers.jdk(Peers.keys(Peers.RSA), null);
        SSLContext client = Peers.ours(null, Peers.trust(Peers.RSA));
        try (Peers.EchoServer echo = new Peers.EchoServer(server, null, null)) {
            byte[] first;
            try (SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", null)) {
                Peers.exchange(socket, "one".getBytes());
                first = socket.getSession().getId();
            }
            try (SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", null)) {
                Peers.exchange(socket, "two".getBytes());
                assertArrayEquals(first, socket.getSession().getId());
            }
        }
    }

    @Test
    void readerAndWriterThreadsFromTheStartShareTheFirstHandshake() throws Exception {
        SSLContext server = Peers.jdk(Peers.keys(Peers.RSA), null);
        SSLContext client = Peers.ours(null, Peers.trust(Peers.RSA));
        byte[] data = new byte[30000];
        new Random(2).nextBytes(data);
        try (Peers.EchoServer echo = new Peers.EchoServer(server, "TLSv1.2", null)) {
            // which thread reads the last handshake record varies: ten connections let both orders occur
            for (int run = 0; run < 10; run++) {
                try (SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", null)) {
                    // The timeout turns a stalled read into an exception instead of a hung test.
                    socket.setSoTimeout(5000);
                    // The reader starts before any write, so either thread may be the one that
                    // drives the first handshake.
                    CompletableFuture<byte[]> read = CompletableFuture.supplyAsync(() -> {
                        try {
                            return socket.getInputStream().readNBytes(data.length);
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    socket.getOutputStream().write(data);
                    // read.get reports a reader failure as an exception, so it fails the test
                    // here.
                    assertArrayEquals(data, read.get());
                }
            }
        }
    }

    @Test
    void serverWantingClientAuthGetsNoCertificate() throws Exception {
        // The server only wants, not needs, a client certificate; the client holds EC keys, yet
        // the test expects it to send none and still complete.
        SSLContext server = Peers.jdk(Peers.keys(Peers.RSA), Peers.TRUST_ALL);
        SSLContext client = Peers.ours(Peers.keys(Peers.EC), Peers.trust(Peers.RSA));
        try (Peers.EchoServer echo = new Peers.EchoServer(server, null, null)) {
            echo.server.setWantClientAuth(true);
            try (SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", null)) {
                assertArrayEquals("hello".getBytes(), Peers.exchange(socket, "hello".getBytes()));
                // The server's chain is present while the client's own side stays empty.
                assertNotNull(socket.getSession().getPeerCertificates());
                assertEquals(null, socket.getSession().getLocalCertificates());
            }
        }
    }

    @Test
    void serverWithNoCommonSuiteFailsTheHandshake() throws Exception {
        SSLContext server = Peers.jdk(Peers.keys(Peers.RSA), null);
        SSLContext client = Peers.ours(null, Peers.trust(Peers.RSA));
        // Server and client enable different suites, so no suite is shared and the client
        // handshake must fail.
        try (Peers.EchoServer echo = new Peers.EchoServer(server, "TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA");
                SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", "TLS_RSA_WITH_AES_256_CBC_SHA")) {
            assertThrows(SSLHandshakeException.class, socket::startHandshake);
        }
    }

    @Test
    void closeNotifyBothWays() throws Exception {
        SSLContext client = Peers.ours(null, Peers.trust(Peers.RSA));
        // Port 0 lets the system pick a free port, read back with getLocalPort.
        try (SSLServerSocket server = (SSLServerSocket) Peers.jdk(Peers.keys(Peers.RSA), null)
                .getServerSocketFactory().createServerSocket(0)) {
            // the server closes first: the client reads the end of the stream
            CompletableFuture<Integer> served = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    // One byte comes before the close, so the client can check that data arrived
                    // before the end.
                    socket.getOutputStream().write('x');
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                // then the client closes first: the server reads the end of the stream
                try (Socket socket = server.accept()) {
                    return socket.getInputStream().read();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            try (SSLSocket socket = Peers.connect(client, server.getLocalPort(), "TLSv1.2", null)) {
                assertEquals('x', socket.getInputStream().read());
                assertEquals(-1, socket.getInputStream().read());
            }
            SSLSocket socket = Peers.connect(client, server.getLocalPort(), "TLSv1.2", null);
            // The handshake is completed before closing, so the close follows an established
            // session, which the server's read then ends on.
            socket.startHandshake();
            socket.close();
            // served.get waits for the second accept to finish and returns the server's read, -1
            // at the end of the stream.
            assertEquals(-1, served.get());
        }
    }
}

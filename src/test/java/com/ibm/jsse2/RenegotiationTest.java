/*
 * Covers renegotiation from both ends, with this provider against the JDK and against itself, over
 * sockets and over engines. One case hands a ClientHello carrying a wrong renegotiation_info
 * straight to a ServerHandshaker and expects a fatal alert. Others check that the
 * renegotiationPolicy property set to 3 refuses renegotiation, and that a client refuses a server
 * that switches certificates when it renegotiates. The static block sets the cert-hash property
 * before any handshaker class loads, which is when it is read. The socket cases count
 * HandshakeCompletedListener events to see that a second handshake really happened.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.util.TestCerts;
import com.ibm.jsse2.util.TestCerts.Issued;

/** Renegotiation: secure renegotiation both ways, a wrong renegotiation_info, and the refusing settings. */
class RenegotiationTest {

    static {
        // read once, when the handshakers load
        System.setProperty("com.ibm.jsse2.renegotiationCertHash", "true");
    }

    /**
     * An anonymous suite lets both ends of a connection run from this provider without any keys.
     */
    private static final String ANON = "TLS_ECDH_anon_WITH_AES_128_CBC_SHA";

    @Test
    void clientRenegotiatesWithJdkServer() throws Exception {
        // A JDK echo server holding the RSA key, and a client of this provider that trusts only
        // that certificate.
        SSLContext server = Peers.jdk(Peers.keys(Peers.RSA), null);
        SSLContext client = Peers.ours(null, Peers.trust(Peers.RSA));
        try (Peers.EchoServer echo = new Peers.EchoServer(server, null, null);
                SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", null)) {
            AtomicInteger handshakes = new AtomicInteger();
            // Each completed handshake raises the count, so 2 at the end means the renegotiation
            // finished.
            socket.addHandshakeCompletedListener(event -> handshakes.incrementAndGet());
            assertArrayEquals("before".getBytes(), Peers.exchange(socket, "before".getBytes()));
            // Invalidating the session keeps the next handshake from resuming it, so
            // startHandshake runs a full new handshake over the open connection.
            socket.getSession().invalidate();
            socket.startHandshake();
            assertArrayEquals("after".getBytes(), Peers.exchange(socket, "after".getBytes()));
            assertEquals(2, handshakes.get());
        }
    }

    /** Accepts one connection: echoes a message, renegotiates, echoes another. */
    private static CompletableFuture<Void> renegotiatingServer(SSLServerSocket server) {
        // Runs on the common pool. An IOException is rethrown as IllegalStateException, so
        // served.get() fails the test with it.
        return CompletableFuture.runAsync(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                socket.setSoTimeout(20000);
                echoOnce(socket);
                // Called on a connected socket, this makes the server start the renegotiation; the
                // second echoOnce read carries that handshake to its end.
                socket.startHandshake();
                echoOnce(socket);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Echoes whatever a single read returns; the messages in these tests are far shorter than the
     * 100-byte buffer.
     */
    private static void echoOnce(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[100];
        int n = in.read(buffer);
        socket.getOutputStream().write(buffer, 0, n);
    }

    @Test
    void serverRequestsRenegotiation() throws Exception {
        SSLContext context = Peers.ours(null, Peers.TRUST_ALL);
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0)) {
            server.setEnabledCipherSuites(new String[] { ANON });
            CompletableFuture<Void> served = renegotiatingServer(server);
            try (SSLSocket socket = Peers.connect(context, server.getLocalPort(), "TLSv1.2", ANON)) {
                AtomicInteger handshakes = new AtomicInteger();
                socket.addHandshakeCompletedListener(event -> handshakes.incrementAndGet());
                assertArrayEquals("before".getBytes(), Peers.exchange(socket, "before".getBytes()));
                // The client meets the server's renegotiation while this exchange is in flight and
                // completes the second handshake inside it.
                assertArrayEquals("after".getBytes(), Peers.exchange(socket, "after".getBytes()));
                // Waits for the server side, rethrowing its failure wrapped in an
                // ExecutionException.
                served.get();
                assertEquals(2, handshakes.get());
            }
        }
    }

    @Test
    void serverEngineRequestsRenegotiation() throws Exception {
        SSLEngine client = Peers.ours(null, Peers.TRUST_ALL).createSSLEngine("peer.test", 443);
        // The server engine has no peer host; only the suite is pinned, so the protocol is the
        // provider default.
        SSLEngine server = Peers.ours(null, null).createSSLEngine();
        server.setUseClientMode(false);
        for (SSLEngine engine : new SSLEngine[] { client, server }) {
            engine.setEnabledCipherSuites(new String[] { ANON });
        }
        Engines.handshake(client, server, true);
        Engines.transfer(client, server, "before".getBytes());
        // Keeps the first session id for comparison after the renegotiation.
        byte[] firstId = server.getSession().getId();
        server.beginHandshake();
        // begin is false: the server has already started and the client only answers, so
        // beginHandshake is not called on both sides again.
        Engines.handshake(client, server, false);
        Engines.transfer(client, server, "after".getBytes());
        // The same id afterwards shows the renegotiation resumed the existing session instead of
        // creating a new one.
        assertArrayEquals(firstId, server.getSession().getId());
    }

    /** A connection state that records what a handshaker sends. */
    private static class Recorder extends ConnectionConfig {
        final ByteArrayOutputStream alerts = new ByteArrayOutputStream();

        Recorder() {
            super("peer.test", 443);
            setSecureRenegotiation(true);
            // Twelve bytes, the TLS Finished verify_data length. The value sent later differs from
            // this in its first byte.
            setClientVerifyData(new byte[12]);
            setServerVerifyData(new byte[12]);
        }

        @Override
        void sendHandshake(byte[] data, boolean finished) {
        }

        @Override
        void sendChangeCipherSpec(CipherSpec spec, SslCipherBox box) {
        }

        @Override
        void sendAlert(byte level, byte description) {
            alerts.write(level);
            alerts.write(description);
        }

        @Override
        void closeOnFatal(SSLException cause) {
        }

        @Override
        boolean isHandshaking() {
            return true;
        }
    }

    @Test
    void wrongRenegotiationInfoIsFatal() throws Exception {
        Recorder connection = new Recorder();
        HandshakeConfig config = new HandshakeConfig(false);
        config.setEnabledCipherSuites(new String[] { ANON });
        ConnectionContext context = new ConnectionContext();
        // Trust-all and no keys are enough for the anonymous suite the handshaker may choose.
        context.engineInit(null, Peers.TRUST_ALL, null);
        ServerHandshaker handshaker = new ServerHandshaker(context, connection, config, (byte) 0, true);

        // A TLS 1.2 ClientHello with an empty session id and only the anonymous suite.
        HandshakeMessages.ClientHello hello = new HandshakeMessages.ClientHello(new java.security.SecureRandom(),
                ProtocolVersion.TLS12, new SessionId(new byte[0]), new CipherSuiteList(new String[] { ANON }));
        byte[] wrong = new byte[12];
        wrong[0] = 1;
        // Under secure renegotiation this extension must repeat the stored client verify data;
        // this value does not match it.
        hello.extensions.add(new RenegotiationInfoExtension(wrong));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An anonymous Recorder that keeps the encoded handshake bytes instead of dropping them,
        // so they can be framed as a record.
        HandshakeOutput output = new HandshakeOutput(null, new Recorder() {
            @Override
            void sendHandshake(byte[] data, boolean finished) {
                bytes.write(data, 0, data.length);
            }
        });
        hello.write(output);
        output.flush();
        SSLInputRecord record = new SSLInputRecord();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Header for a handshake record (type 22, version 3,3 for TLS 1.2) with a placeholder
        // length, filled in below big-endian: a 300-byte body gives 0x01, 0x2C.
        raw.write(new byte[] { 22, 3, 3, 0, 0 });
        raw.write(bytes.toByteArray());
        byte[] recordBytes = raw.toByteArray();
        recordBytes[3] = (byte) (bytes.size() >> 8);
        recordBytes[4] = (byte) bytes.size();
        record.readRecord(new ByteArrayInputStream(recordBytes), null);

        // The mismatch must throw, and exactly one alert must have gone out: level 2 (fatal),
        // description 40 (handshake_failure).
        assertThrows(SSLHandshakeException.class, () -> handshaker.processRecord(record));
        assertArrayEquals(new byte[] { 2, 40 }, connection.alerts.toByteArray());
    }

    @Test
    void policyThreeRefusesEveryRenegotiation() throws Exception {
        // Set before any context is created and cleared in finally, so the setting does not leak
        // into other tests.
        System.setProperty("com.ibm.jsse2.renegotiationPolicy", "3");
        try (Peers.EchoServer echo = new Peers.EchoServer(Peers.ours(null, null), null, ANON);
                SSLSocket socket = Peers.connect(Peers.ours(null, Peers.TRUST_ALL), echo.port(), "TLSv1.2", ANON)) {
            Peers.exchange(socket, "before".getBytes());
            // The first exchange succeeds; only the later handshake request is refused, with the
            // message no_renegotiation.
            SSLHandshakeException e = assertThrows(SSLHandshakeException.class, socket::startHandshake);
            assertEquals("no_renegotiation", e.getMessage());
        } finally {
            System.clearProperty("com.ibm.jsse2.renegotiationPolicy");
        }
    }

    @Test
    void changedServerCertificateIsRefused() throws Exception {
        // A second RSA certificate. The server's key manager holds both, and the client trusts
        // both.
        Issued other = TestCerts.selfSigned("CN=other.test", "RSA", 2048, "SHA256withRSA");
        X509ExtendedKeyManager keys = (X509ExtendedKeyManager) Peers.keys(Peers.RSA, other)[0];
        // A one-element array, so the anonymous key manager can see the flag change after it is
        // created.
        boolean[] renegotiating = { false };
        X509ExtendedKeyManager switching = new X509ExtendedKeyManager() {
            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                String[] aliases = keys.getServerAliases(keyType, issuers);
                String wanted = renegotiating[0] ? "other.test" : "rsa.test";
                for (String alias : aliases == null ? new String[0] : aliases) {
                    if (alias.contains(wanted)) {
                        return alias;
                    }
                }
                return null;
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return keys.getServerAliases(keyType, issuers);
            }

            @Override
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return null;
            }

            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return null;
            }

            @Override
            public X509Certificate[] getCertificateChain(String alias) {
                return keys.getCertificateChain(alias);
            }

            @Override
            public PrivateKey getPrivateKey(String alias) {
                return keys.getPrivateKey(alias);
            }
        };
        SSLContext server = Peers.jdk(new X509ExtendedKeyManager[] { switching }, null);
        try (Peers.EchoServer echo = new Peers.EchoServer(server, null, null);
                SSLSocket socket = Peers.connect(Peers.ours(null, Peers.trust(Peers.RSA, other)), echo.port(),
                        "TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA")) {
            Peers.exchange(socket, "before".getBytes());
            // From now on the JDK server presents the other certificate.
            renegotiating[0] = true;
            // Forces a full handshake, so the server chooses its certificate again instead of
            // resuming.
            socket.getSession().invalidate();
            // The client trusts both certificates, so the failure comes from the server's
            // certificate having changed during renegotiation, not from trust.
            assertThrows(SSLHandshakeException.class, socket::startHandshake);
        }
    }
}

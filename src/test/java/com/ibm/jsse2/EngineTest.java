package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.ibm.jsse2.util.TestCerts.Issued;

/** This provider's engines, driven as JSSE users drive them, against the JDK's and each other. */
class EngineTest {

    private static final int PACKET = 17 * 1024;

    private static SSLEngine engine(SSLContext context, boolean client, String protocol, String suite) {
        SSLEngine engine = context.createSSLEngine("peer.test", 443);
        engine.setUseClientMode(client);
        engine.setEnabledProtocols(new String[] { protocol });
        engine.setEnabledCipherSuites(new String[] { suite });
        return engine;
    }

    private static void runTasks(SSLEngine engine) {
        for (Runnable task; (task = engine.getDelegatedTask()) != null;) {
            task.run();
        }
    }

    /** Moves records both ways until neither side is handshaking. */
    private static void handshake(SSLEngine client, SSLEngine server) throws Exception {
        ByteBuffer toServer = ByteBuffer.allocate(PACKET);
        ByteBuffer toClient = ByteBuffer.allocate(PACKET);
        ByteBuffer app = ByteBuffer.allocate(PACKET);
        client.beginHandshake();
        server.beginHandshake();
        for (int i = 0; i < 200; i++) {
            step(client, toClient, toServer, app);
            step(server, toServer, toClient, app);
            if (client.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING
                    && server.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING
                    && toServer.position() == 0 && toClient.position() == 0) {
                return;
            }
        }
        throw new AssertionError("handshake did not finish: " + client.getHandshakeStatus() + " " + server.getHandshakeStatus());
    }

    private static void step(SSLEngine engine, ByteBuffer in, ByteBuffer out, ByteBuffer app) throws Exception {
        switch (engine.getHandshakeStatus()) {
        case NEED_TASK:
            runTasks(engine);
            break;
        case NEED_WRAP:
            engine.wrap(ByteBuffer.allocate(0), out);
            break;
        case NEED_UNWRAP:
            in.flip();
            engine.unwrap(in, app);
            in.compact();
            break;
        default:
        }
    }

    /** Wraps the parts on one side and unwraps them into two buffers on the other. */
    private static void transfer(SSLEngine from, SSLEngine to, byte[]... parts) throws Exception {
        ByteBuffer[] sources = new ByteBuffer[parts.length];
        int total = 0;
        for (int i = 0; i < parts.length; i++) {
            sources[i] = ByteBuffer.wrap(parts[i]);
            total += parts[i].length;
        }
        ByteBuffer net = ByteBuffer.allocate(PACKET);
        SSLEngineResult wrapped = from.wrap(sources, net);
        assertEquals(Status.OK, wrapped.getStatus());
        assertEquals(total, wrapped.bytesConsumed());
        net.flip();
        ByteBuffer small = ByteBuffer.allocate(3);
        ByteBuffer rest = ByteBuffer.allocate(PACKET);
        SSLEngineResult unwrapped = to.unwrap(net, new ByteBuffer[] { small, rest });
        assertEquals(total, unwrapped.bytesProduced());
        ByteBuffer all = ByteBuffer.allocate(total);
        all.put(small.flip()).put(rest.flip());
        ByteBuffer expected = ByteBuffer.allocate(total);
        for (byte[] part : parts) {
            expected.put(part);
        }
        assertArrayEquals(expected.array(), all.array());
    }

    /** close_notify one way, then the answer the other way. */
    private static void close(SSLEngine first, SSLEngine second) throws Exception {
        ByteBuffer net = ByteBuffer.allocate(PACKET);
        ByteBuffer app = ByteBuffer.allocate(PACKET);
        first.closeOutbound();
        first.wrap(ByteBuffer.allocate(0), net);
        net.flip();
        assertEquals(Status.CLOSED, second.unwrap(net, app).getStatus());
        net.clear();
        second.wrap(ByteBuffer.allocate(0), net);
        net.flip();
        assertEquals(Status.CLOSED, first.unwrap(net, app).getStatus());
        assertTrue(first.isOutboundDone() && first.isInboundDone() && second.isOutboundDone() && second.isInboundDone());
    }

    @ParameterizedTest
    @CsvSource({
        "TLSv1.2, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, RSA",
        "TLSv1.2, TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256, EC",
        "TLSv1.2, TLS_RSA_WITH_AES_128_CBC_SHA256, RSA",
        "TLSv1.2, TLS_DHE_RSA_WITH_AES_256_CBC_SHA, RSA",
        "TLSv1, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, RSA",
        "TLSv1, TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA, EC",
        "TLSv1, TLS_RSA_WITH_AES_128_CBC_SHA, RSA",
        "TLSv1, TLS_DHE_RSA_WITH_AES_128_CBC_SHA, RSA",
    })
    void clientEngineWithJdkServerEngine(String protocol, String suite, String key) throws Exception {
        Issued cert = key.equals("RSA") ? Peers.RSA : Peers.EC;
        SSLContext jdk = Peers.jdk(Peers.keys(cert), null);
        SSLContext ours = Peers.ours(null, Peers.trust(cert));
        SSLEngine client = engine(ours, true, protocol, suite);
        SSLEngine server = engine(jdk, false, protocol, suite);
        handshake(client, server);
        assertEquals(suite, client.getSession().getCipherSuite());
        assertEquals(protocol, client.getSession().getProtocol());
        transfer(client, server, "several ".getBytes(), "source ".getBytes(), "buffers".getBytes());
        transfer(server, client, "reply".getBytes());
        close(client, server);

        SSLEngine again = engine(ours, true, protocol, suite);
        SSLEngine server2 = engine(jdk, false, protocol, suite);
        handshake(again, server2);
        assertArrayEquals(client.getSession().getId(), again.getSession().getId());
        transfer(again, server2, "resumed".getBytes());
    }

    @ParameterizedTest
    @CsvSource({ "SunJSSE", "JSSE" })
    void serverEngineCompletesAnonymousHandshakes(String clientProvider) throws Exception {
        String suite = "TLS_DH_anon_WITH_AES_128_CBC_SHA";
        SSLEngine client = engine(Peers.context(clientProvider, null, Peers.TRUST_ALL), true, "TLSv1.2", suite);
        SSLEngine server = engine(Peers.ours(null, null), false, "TLSv1.2", suite);
        handshake(client, server);
        assertEquals(suite, server.getSession().getCipherSuite());
        transfer(client, server, "to the server".getBytes());
        transfer(server, client, "to the client".getBytes());
    }

    @Test
    void underflowAndOverflowThenSuccess() throws Exception {
        String suite = "TLS_ECDH_anon_WITH_AES_128_CBC_SHA";
        SSLEngine client = engine(Peers.ours(null, Peers.TRUST_ALL), true, "TLSv1.2", suite);
        SSLEngine server = engine(Peers.ours(null, null), false, "TLSv1.2", suite);
        handshake(client, server);
        ByteBuffer net = ByteBuffer.allocate(PACKET);
        client.wrap(ByteBuffer.wrap(new byte[100]), net);
        net.flip();
        ByteBuffer app = ByteBuffer.allocate(PACKET);
        ByteBuffer firstPiece = ByteBuffer.wrap(net.array(), 0, 10);
        assertEquals(Status.BUFFER_UNDERFLOW, server.unwrap(firstPiece, app).getStatus());
        assertEquals(0, firstPiece.position());
        assertEquals(Status.BUFFER_OVERFLOW, server.unwrap(net, ByteBuffer.allocate(50)).getStatus());
        SSLEngineResult result = server.unwrap(net, app);
        assertEquals(Status.OK, result.getStatus());
        assertEquals(100, result.bytesProduced());
    }
}

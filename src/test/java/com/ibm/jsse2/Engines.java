/*
 * Drives a pair of SSLEngines in memory the way an application does, with wrap, unwrap and
 * delegated tasks. handshake gives each side one step per round, passing records through two
 * network buffers, and stops once both engines report NOT_HANDSHAKING and both buffers are empty.
 * Between calls every network buffer stays in write mode, so its position is the count of bytes
 * still waiting for the peer. transfer and close each do a single wrap on one side and a single
 * unwrap on the other, asserting statuses and byte counts.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;

/** Drives two engines as JSSE users do: wrap, unwrap and delegated tasks. */
final class Engines {

    /**
     * Capacity of every network and application buffer built here and in EngineTest.
     */
    static final int PACKET = 17 * 1024;

    private Engines() {
    }

    /**
     * Runs tasks on the calling thread until the engine has none left, so the next
     * getHandshakeStatus reflects their results.
     */
    static void runTasks(SSLEngine engine) {
        for (Runnable task; (task = engine.getDelegatedTask()) != null;) {
            task.run();
        }
    }

    /** Moves records both ways until neither side is handshaking; begin starts both sides first. */
    static void handshake(SSLEngine client, SSLEngine server, boolean begin) throws Exception {
        ByteBuffer toServer = ByteBuffer.allocate(PACKET);
        ByteBuffer toClient = ByteBuffer.allocate(PACKET);
        ByteBuffer app = ByteBuffer.allocate(PACKET);
        if (begin) {
            client.beginHandshake();
            server.beginHandshake();
        }
        // 200 rounds is the cap. Each round gives the client one step and then the server one
        // step, and an AssertionError reports both statuses if the cap is reached.
        for (int i = 0; i < 200; i++) {
            step(client, toClient, toServer, app);
            step(server, toServer, toClient, app);
            // The two positions must also be zero, so a final record one side has written but the
            // other has not yet read keeps the loop going.
            if (client.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING
                    && server.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING
                    && toServer.position() == 0 && toClient.position() == 0) {
                return;
            }
        }
        throw new AssertionError("handshake did not finish: " + client.getHandshakeStatus() + " " + server.getHandshakeStatus());
    }

    /**
     * in holds what the peer wrote and out receives what this engine writes; both stay in write
     * mode across calls.
     */
    private static void step(SSLEngine engine, ByteBuffer in, ByteBuffer out, ByteBuffer app) throws Exception {
        switch (engine.getHandshakeStatus()) {
        case NEED_TASK:
            runTasks(engine);
            break;
        case NEED_WRAP:
            // An empty source means wrap can only produce handshake records, which are appended
            // after any bytes already waiting in out.
            engine.wrap(ByteBuffer.allocate(0), out);
            break;
        default:
            // a side that is not handshaking reads what comes, as an application does
            if (in.position() > 0 || engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP) {
                in.flip();
                engine.unwrap(in, app);
                in.compact();
            }
        }
    }

    /** Wraps the parts on one side and unwraps them into two buffers on the other. */
    static void transfer(SSLEngine from, SSLEngine to, byte[]... parts) throws Exception {
        ByteBuffer[] sources = new ByteBuffer[parts.length];
        int total = 0;
        for (int i = 0; i < parts.length; i++) {
            sources[i] = ByteBuffer.wrap(parts[i]);
            total += parts[i].length;
        }
        ByteBuffer net = ByteBuffer.allocate(PACKET);
        // One gathering wrap over all parts; status OK with every byte consumed shows the parts
        // went into a single record.
        SSLEngineResult wrapped = from.wrap(sources, net);
        assertEquals(Status.OK, wrapped.getStatus());
        assertEquals(total, wrapped.bytesConsumed());
        net.flip();
        // A 3-byte first buffer forces a scattering unwrap. For the part "reply", "rep" lands in
        // small and "ly" in rest.
        ByteBuffer small = ByteBuffer.allocate(3);
        ByteBuffer rest = ByteBuffer.allocate(PACKET);
        SSLEngineResult unwrapped = to.unwrap(net, new ByteBuffer[] { small, rest });
        assertEquals(total, unwrapped.bytesProduced());
        ByteBuffer all = ByteBuffer.allocate(total);
        // Flipping both buffers and concatenating them must give the parts in order, byte for
        // byte.
        all.put(small.flip()).put(rest.flip());
        ByteBuffer expected = ByteBuffer.allocate(total);
        for (byte[] part : parts) {
            expected.put(part);
        }
        assertArrayEquals(expected.array(), all.array());
    }

    /** close_notify one way, then the answer the other way. */
    static void close(SSLEngine first, SSLEngine second) throws Exception {
        ByteBuffer net = ByteBuffer.allocate(PACKET);
        ByteBuffer app = ByteBuffer.allocate(PACKET);
        // After closeOutbound, the following wrap produces this side's close_notify.
        first.closeOutbound();
        first.wrap(ByteBuffer.allocate(0), net);
        net.flip();
        // The peer sees the close_notify as CLOSED; its own wrap then produces the answering
        // close_notify.
        assertEquals(Status.CLOSED, second.unwrap(net, app).getStatus());
        net.clear();
        second.wrap(ByteBuffer.allocate(0), net);
        net.flip();
        assertEquals(Status.CLOSED, first.unwrap(net, app).getStatus());
        // Both directions must be finished on both engines once the two alerts have crossed.
        assertTrue(first.isOutboundDone() && first.isInboundDone() && second.isOutboundDone() && second.isInboundDone());
    }
}

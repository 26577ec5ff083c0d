/*
 * Turns on javax.net.debug=all in a static block, which runs when the class loads, before the test
 * method. The test then captures System.out during one anonymous ECDH handshake and echo, with
 * both ends built from Peers.ours. It checks the text for handshake message headers and for the
 * hex dump of a TLS 1.2 record header.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/** With javax.net.debug=all the handshake messages and the records are traced. */
class TracingTest {

    static {
        // read once, when Debug loads
        System.setProperty("javax.net.debug", "all");
    }

    @Test
    void handshakeMessagesAndRecordsArePrinted() throws Exception {
        String suite = "TLS_ECDH_anon_WITH_AES_128_CBC_SHA";
        // Kept so the finally block can restore it even if the handshake throws, leaving output
        // normal for later tests in the same JVM.
        PrintStream original = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Autoflush pushes each printed line straight into the buffer.
        System.setOut(new PrintStream(trace, true));
        try (Peers.EchoServer echo = new Peers.EchoServer(Peers.ours(null, null), null, suite);
                SSLSocket socket = Peers.connect(Peers.ours(null, Peers.TRUST_ALL), echo.port(), "TLSv1.2", suite)) {
            Peers.exchange(socket, "traced".getBytes());
        } finally {
            System.setOut(original);
        }
        String text = trace.toString();
        // In "0000: 16 03 03", byte 0x16 is the TLS handshake content type and 03 03 is the TLS
        // 1.2 record version, so the first row of a dumped handshake record starts this way.
        for (String expected : new String[] { "*** ClientHello, TLSv1.2", "*** ServerHello, TLSv1.2",
                "*** ECDH ServerKeyExchange (anonymous)", "*** ServerHelloDone", "*** Finished", "0000: 16 03 03" }) {
            // The expected string doubles as the failure message, naming the missing line.
            assertTrue(text.contains(expected), expected);
        }
    }
}

package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class ClientSocketTest {

    @Test
    void rsaTls12WithJdkServer() throws Exception {
        SSLContext server = Peers.jdk(Peers.keys(Peers.RSA), null);
        SSLContext client = Peers.ours(null, Peers.trust(Peers.RSA));
        try (Peers.EchoServer echo = new Peers.EchoServer(server, null, null);
                SSLSocket socket = Peers.connect(client, echo.port(), "TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA")) {
            byte[] data = new byte[40000];
            new Random(1).nextBytes(data);
            assertArrayEquals(data, Peers.exchange(socket, data));
            assertEquals("TLSv1.2", socket.getSession().getProtocol());
            assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA", socket.getSession().getCipherSuite());
        }
    }
}

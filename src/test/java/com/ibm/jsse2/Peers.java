/*
 * Prepares everything the TLS tests share, before any context exists. The static block relaxes the
 * JDK's algorithm restrictions and registers this provider under the name "JSSE". Three
 * self-signed certificates are made once at class load. keys and trust put certificates into empty
 * PKCS12 stores and wrap them in SunJSSE's SunX509 key managers or PKIX trust managers. Those
 * managers feed contexts from either provider. For the socket tests, connect and exchange act as
 * the client, and EchoServer runs a loopback server on its own daemon thread.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.TestCerts;
import com.ibm.jsse2.util.TestCerts.Issued;

/** Keys, contexts and peers for the TLS tests: this provider ("JSSE") and the JDK's (SunJSSE). */
final class Peers {

    static {
        // let the JDK peer use the old protocols and suites it still implements
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        // Empty lists disable nothing, so certificate paths and suites that the JDK would
        // otherwise refuse stay usable by the JDK peer.
        Security.setProperty("jdk.certpath.disabledAlgorithms", "");
        Security.setProperty("jdk.tls.legacyAlgorithms", "");
        // this provider has no extended master secret, without which the JDK peer resumes no session
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
        // Registers the provider only if no provider named "JSSE" is present; ours asks for
        // exactly that name.
        if (Security.getProvider("JSSE") == null) {
            Security.addProvider(new JsseProvider());
        }
    }

    /**
     * Protects every key entry, and is the password the key manager factory is initialised with.
     */
    static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Each certificate is made once, when the class loads, and shared by every test.
     */
    static final Issued RSA = make("CN=rsa.test", "RSA", 2048, "SHA256withRSA");
    static final Issued EC = make("CN=ec.test", "EC", 256, "SHA256withECDSA");
    static final Issued DSA = make("CN=dsa.test", "DSA", 1024, "SHA256withDSA");

    /** Trusts every chain, and the absent chain of an anonymous suite. */
    static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
        // Returning without throwing is how a trust manager accepts, so both checks accept any
        // chain, including an empty one.
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array, so this manager names no accepted issuers.
            return new X509Certificate[0];
        }
    } };

    private Peers() {
    }

    /**
     * A static field initializer cannot throw checked exceptions, so any failure is rethrown as
     * IllegalStateException.
     */
    private static Issued make(String dn, String keyAlgorithm, int size, String sigAlgorithm) {
        try {
            return TestCerts.selfSigned(dn, keyAlgorithm, size, sigAlgorithm);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each entry's alias is its subject DN string, as in CN=rsa.test. RenegotiationTest finds its
     * keys by matching a substring of that alias.
     */
    static KeyManager[] keys(Issued... entries) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from null gives an empty, usable key store.
        store.load(null, null);
        for (Issued entry : entries) {
            store.setKeyEntry(entry.cert().getSubjectX500Principal().getName(), entry.key(), PASSWORD,
                    new X509Certificate[] { entry.cert() });
        }
        // The key managers always come from SunJSSE, whichever provider's context later uses them.
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(store, PASSWORD);
        return factory.getKeyManagers();
    }

    /**
     * Each given certificate becomes a trust anchor, so PKIX accepts exactly those self-signed
     * certificates and chains ending in them.
     */
    static TrustManager[] trust(Issued... entries) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        for (Issued entry : entries) {
            store.setCertificateEntry(entry.cert().getSubjectX500Principal().getName(), entry.cert());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        factory.init(store);
        return factory.getTrustManagers();
    }

    /**
     * Null key or trust managers are passed through as given, and the null random lets
     * SSLContext.init pick its default SecureRandom.
     */
    static SSLContext context(String provider, KeyManager[] keys, TrustManager[] trust) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS", provider);
        context.init(keys, trust, null);
        return context;
    }

    static SSLContext jdk(KeyManager[] keys, TrustManager[] trust) throws Exception {
        return context("SunJSSE", keys, trust);
    }

    static SSLContext ours(KeyManager[] keys, TrustManager[] trust) throws Exception {
        return context("JSSE", keys, trust);
    }

    /**
     * A null protocol or suite keeps the context's defaults. The 20-second read timeout makes a
     * stalled peer fail the test instead of hanging it.
     */
    static SSLSocket connect(SSLContext context, int port, String protocol, String suite) throws IOException {
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port);
        socket.setSoTimeout(20000);
        if (protocol != null) {
            socket.setEnabledProtocols(new String[] { protocol });
        }
        if (suite != null) {
            socket.setEnabledCipherSuites(new String[] { suite });
        }
        return socket;
    }

    /** Sends data and reads back as many bytes. */
    static byte[] exchange(SSLSocket socket, byte[] data) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
        InputStream in = socket.getInputStream();
        byte[] reply = new byte[data.length];
        for (int at = 0; at < reply.length;) {
            int n = in.read(reply, at, reply.length - at);
            if (n < 0) {
                throw new IOException("closed after " + at + " bytes");
            }
            at += n;
        }
        return reply;
    }

    /** A server that echoes the bytes of each connection it accepts, one connection at a time. */
    static final class EchoServer implements AutoCloseable {
        final SSLServerSocket server;
        /**
         * Holds the first IOException seen while the server is open; compareAndSet keeps later
         * ones from replacing it.
         */
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        private final Thread thread;

        EchoServer(SSLContext context, String protocol, String suite) throws IOException {
            server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50,
                    InetAddress.getLoopbackAddress());
            if (protocol != null) {
                server.setEnabledProtocols(new String[] { protocol });
            }
            if (suite != null) {
                server.setEnabledCipherSuites(new String[] { suite });
            }
            thread = new Thread(this::serve, "echo-server");
            thread.setDaemon(true);
            thread.start();
        }

        /** Waits for the connection being served to fail. */
        void awaitFailure() throws InterruptedException {
            // Polls every 25 ms, up to 200 times (about 5 seconds), and returns quietly if nothing
            // failed.
            for (int i = 0; i < 200 && failure.get() == null; i++) {
                Thread.sleep(25);
            }
        }

        int port() {
            return server.getLocalPort();
        }

        /**
         * Serves connections one after another. The TLS handshake runs on the first read, so a
         * handshake failure arrives here as an IOException. After close, accept throws while
         * isClosed is true, so that error is not recorded and the loop ends.
         */
        private void serve() {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(20000);
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    byte[] buffer = new byte[8192];
                    // Echoes until read returns end of stream; try-with-resources then closes the
                    // connection before the next accept.
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        failure.compareAndSet(null, e);
                    }
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the listening socket is what ends the serve loop.
            server.close();
        }
    }
}

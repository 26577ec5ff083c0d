/*
 * Runs a line echo service over TLS with this provider registered, or a client that sends one line
 * and reports the reply and the negotiated session. main picks the mode from the argument count
 * and first word. The server narrows its enabled suites to anonymous ones before accepting, while
 * the client widens its defaults with them and installs a trust manager wrapper that lets a
 * missing server chain through. Each accepted connection is served to its end before the next is
 * accepted.
 */
package com.ibm.jsse2.example;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.JsseProvider;

/**
 * The example: a TLS echo server and a client, both through this provider.
 *
 * <pre>
 * TlsEcho server PORT
 * TlsEcho client HOST PORT LINE [TRUSTSTORE PASSWORD]
 * </pre>
 *
 * The server offers the anonymous suites, the only ones it can complete. The
 * client offers the default suites and the anonymous ones; it checks a
 * server certificate against the trust store (the platform's by default).
 */
public final class TlsEcho {

    private TlsEcho() {
    }

    public static void main(String[] args) throws Exception {
        // The provider must be registered before the getInstance calls that ask for it by name.
        Security.addProvider(new JsseProvider());
        if (args.length == 2 && args[0].equals("server")) {
            serve(Integer.parseInt(args[1]));
        } else if ((args.length == 4 || args.length == 6) && args[0].equals("client")) {
            connect(args);
        } else {
            System.err.println("usage: TlsEcho server PORT | TlsEcho client HOST PORT LINE [TRUSTSTORE PASSWORD]");
            // Exit status 2 marks a usage error; 4 arguments give host, port and line, and 6 add a
            // PKCS12 trust store and its password.
            System.exit(2);
        }
    }

    private static void serve(int port) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS", "JSSE");
        context.init(null, null, null);
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port)) {
            server.setEnabledCipherSuites(anonymous(server.getSupportedCipherSuites()));
            System.out.println("listening on port " + server.getLocalPort());
            // A failure on one connection is printed and the loop goes on to the next accept; the
            // server stops only when the process does.
            while (true) {
                try (Socket socket = server.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                        PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                    // Autoflush makes each println send its line at once; the loop ends when the
                    // client closes its side.
                    for (String line; (line = in.readLine()) != null;) {
                        out.println(line);
                    }
                } catch (Exception e) {
                    System.out.println("connection failed: " + e);
                }
            }
        }
    }

    private static void connect(String[] args) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore store = null;
        // Only the six-argument form loads a store; otherwise store stays null when the factory is
        // initialised.
        if (args.length == 6) {
            store = KeyStore.getInstance("PKCS12");
            try (FileInputStream file = new FileInputStream(args[4])) {
                store.load(file, args[5].toCharArray());
            }
        }
        factory.init(store);
        SSLContext context = SSLContext.getInstance("TLS", "JSSE");
        // Only the first trust manager of the factory is wrapped and used.
        context.init(null, new TrustManager[] { anonymousOrChecked((X509TrustManager) factory.getTrustManagers()[0]) }, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(args[1], Integer.parseInt(args[2]))) {
            // The anonymous suites go after the defaults, so the default ones come first in the
            // offered list.
            List<String> suites = new ArrayList<>(Arrays.asList(socket.getEnabledCipherSuites()));
            suites.addAll(Arrays.asList(anonymous(socket.getSupportedCipherSuites())));
            socket.setEnabledCipherSuites(suites.toArray(new String[0]));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // One line is sent and one reply read; readLine returns null if the server closes
            // without answering.
            out.println(args[3]);
            System.out.println("reply: " + in.readLine());
            System.out.println("protocol: " + socket.getSession().getProtocol());
            System.out.println("cipher suite: " + socket.getSession().getCipherSuite());
        }
    }

    private static String[] anonymous(String[] suites) {
        // Keeps names containing "_anon_" but drops export ones: TLS_DH_anon_WITH_AES_128_CBC_SHA
        // stays, SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 goes.
        return Arrays.stream(suites).filter(name -> name.contains("_anon_") && !name.contains("EXPORT")).toArray(String[]::new);
    }

    /** Accepts the absent chain of an anonymous suite; hands a real chain to the given trust manager. */
    private static X509TrustManager anonymousOrChecked(X509TrustManager trustManager) {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                trustManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Only a null chain skips the check; an empty array still reaches the wrapped
                // manager.
                if (chain != null) {
                    trustManager.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return trustManager.getAcceptedIssuers();
            }
        };
    }
}

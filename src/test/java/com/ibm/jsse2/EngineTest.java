/*
 * Runs this provider's SSLEngine against the JDK's SunJSSE engine and against itself, with
 * contexts built by Peers and records moved in memory by Engines. Each test pins a single protocol
 * and cipher suite on both engines, so the handshake can only agree on that pair, and then checks
 * the session, a data exchange or the expected failure. The cases cover a client engine against a
 * JDK server for each key type, with a resumed second handshake, and a server engine completing
 * anonymous handshakes. They also cover trust checks on an anonymous server, the signature
 * algorithm chosen for CertificateVerify, and the BUFFER_UNDERFLOW and BUFFER_OVERFLOW results of
 * unwrap.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.KeyManager;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.ibm.jsse2.util.TestCerts;
import com.ibm.jsse2.util.TestCerts.Issued;

/** This provider's engines, driven as JSSE users drive them, against the JDK's and each other. */
class EngineTest {

    /**
     * Same capacity as the buffers inside Engines, so the records built here fit the buffers those
     * helpers use.
     */
    private static final int PACKET = Engines.PACKET;

    /**
     * Every engine gets the same peer host and port, and only the one protocol and suite it is
     * given. That lets a second client engine from the same context find the first session, which
     * the id check in the resumption case depends on.
     */
    private static SSLEngine engine(SSLContext context, boolean client, String protocol, String suite) {
        SSLEngine engine = context.createSSLEngine("peer.test", 443);
        engine.setUseClientMode(client);
        engine.setEnabledProtocols(new String[] { protocol });
        engine.setEnabledCipherSuites(new String[] { suite });
        return engine;
    }

    /**
     * Each row is protocol, suite and the key type of the JDK server's certificate. The key type
     * has to match the suite's authentication: ECDSA suites get the EC certificate and RSA or
     * DHE_RSA suites get the RSA one.
     */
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
        // The client's PKIX trust manager trusts only this self-signed certificate, so the
        // handshake succeeds only if the server presents it.
        Issued cert = key.equals("RSA") ? Peers.RSA : Peers.EC;
        SSLContext jdk = Peers.jdk(Peers.keys(cert), null);
        SSLContext ours = Peers.ours(null, Peers.trust(cert));
        SSLEngine client = engine(ours, true, protocol, suite);
        SSLEngine server = engine(jdk, false, protocol, suite);
        // begin is true, so both sides call beginHandshake before any records move.
        Engines.handshake(client, server, true);
        assertEquals(suite, client.getSession().getCipherSuite());
        assertEquals(protocol, client.getSession().getProtocol());
        // Three source buffers exercise a gathering wrap; transfer also splits the reply across
        // two buffers to exercise a scattering unwrap.
        Engines.transfer(client, server, "several ".getBytes(), "source ".getBytes(), "buffers".getBytes());
        Engines.transfer(server, client, "reply".getBytes());
        // Both sides exchange close_notify before the second handshake, so the session must stay
        // resumable after an orderly close.
        Engines.close(client, server);

        // Fresh engines from the same two contexts; equal session ids on the next check show the
        // second handshake resumed the first session instead of making a new one.
        SSLEngine again = engine(ours, true, protocol, suite);
        SSLEngine server2 = engine(jdk, false, protocol, suite);
        Engines.handshake(again, server2, true);
        assertArrayEquals(client.getSession().getId(), again.getSession().getId());
        Engines.transfer(again, server2, "resumed".getBytes());
    }

    /**
     * Each row gives the client's provider, an anonymous suite and whether the server asks for a
     * client certificate. Neither side has keys, and the client trusts every chain, so the absent
     * server chain passes.
     */
    @ParameterizedTest
    @CsvSource({
        "SunJSSE, TLS_DH_anon_WITH_AES_128_CBC_SHA, false",
        "JSSE, TLS_DH_anon_WITH_AES_128_CBC_SHA, false",
        "SunJSSE, TLS_ECDH_anon_WITH_AES_128_CBC_SHA, true",
    })
    void serverEngineCompletesAnonymousHandshakes(String clientProvider, String suite, boolean wantClientAuth) throws Exception {
        SSLEngine client = engine(Peers.context(clientProvider, null, Peers.TRUST_ALL), true, "TLSv1.2", suite);
        SSLEngine server = engine(Peers.ours(null, null), false, "TLSv1.2", suite);
        // Asking for client authentication on an anonymous suite must not stop the handshake,
        // which has to complete for the assertions that follow.
        server.setWantClientAuth(wantClientAuth);
        Engines.handshake(client, server, true);
        assertEquals(suite, server.getSession().getCipherSuite());
        Engines.transfer(client, server, "to the server".getBytes());
        Engines.transfer(server, client, "to the client".getBytes());
    }

    @Test
    void clientEngineAsksTheTrustManagerAboutAnAnonymousServer() throws Exception {
        String suite = "TLS_ECDH_anon_WITH_AES_128_CBC_SHA";
        // the JDK's PKIX trust manager refuses the absent chain
        SSLEngine client = engine(Peers.ours(null, Peers.trust(Peers.RSA)), true, "TLSv1.2", suite);
        SSLEngine server = engine(Peers.ours(null, null), false, "TLSv1.2", suite);
        // The only trust manager on the client is PKIX over the RSA certificate, so the anonymous
        // server is refused and the error surfaces from Engines.handshake as
        // SSLHandshakeException.
        assertThrows(SSLHandshakeException.class, () -> Engines.handshake(client, server, true));
    }

    @Test
    void clientEngineSignsItsCertificateVerifyWithAnAlgorithmTheServerAsked() throws Exception {
        String suite = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";
        // The client certificate is signed with SHA384withRSA, and the server trusts it as its
        // only anchor.
        Issued clientCert = TestCerts.selfSigned("CN=client.test", "RSA", 2048, "SHA384withRSA");
        X509KeyManager keys = (X509KeyManager) Peers.keys(clientCert)[0];
        // The alias of the single entry that Peers.keys stored, read from the SunX509 key manager.
        String alias = keys.getClientAliases("RSA", null)[0];
        // a key manager that names its one key whatever key types are asked for
        X509ExtendedKeyManager oneKey = new X509ExtendedKeyManager() {
            // Returns the same alias whatever key types or issuers the server lists, so the client
            // always offers this certificate.
            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                return alias;
            }
            // The server-side methods return null because this manager only ever acts as a client.
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return null;
            }
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return new String[] { alias };
            }
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return null;
            }
            public X509Certificate[] getCertificateChain(String name) {
                return keys.getCertificateChain(name);
            }
            public PrivateKey getPrivateKey(String name) {
                return keys.getPrivateKey(name);
            }
        };
        SSLEngine client = engine(Peers.ours(new KeyManager[] { oneKey }, Peers.trust(Peers.RSA)), true, "TLSv1.2", suite);
        SSLEngine server = engine(Peers.jdk(Peers.keys(Peers.RSA), Peers.trust(clientCert)), false, "TLSv1.2", suite);
        SSLParameters parameters = server.getSSLParameters();
        parameters.setNeedClientAuth(true);
        // the server's CertificateRequest leaves out SHA256withRSA
        parameters.setAlgorithmConstraints(new AlgorithmConstraints() {
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
                return !algorithm.equalsIgnoreCase("SHA256withRSA");
            }
            // Keys are never refused; only the signature algorithm name is filtered.
            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                return true;
            }
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
                // Delegates to the name check, so the four-argument form refuses SHA256withRSA in
                // the same way.
                return permits(primitives, algorithm, parameters);
            }
        });
        server.setSSLParameters(parameters);
        Engines.handshake(client, server, true);
        // The server holds the client's certificate only if the client sent it and the server
        // accepted its CertificateVerify. Because the server refuses SHA256withRSA, the client
        // must have signed with another algorithm the server listed.
        assertEquals(clientCert.cert(), server.getSession().getPeerCertificates()[0]);
    }

    @Test
    void underflowAndOverflowThenSuccess() throws Exception {
        // An anonymous suite needs no certificates, so only record handling is under test here.
        String suite = "TLS_ECDH_anon_WITH_AES_128_CBC_SHA";
        SSLEngine client = engine(Peers.ours(null, Peers.TRUST_ALL), true, "TLSv1.2", suite);
        SSLEngine server = engine(Peers.ours(null, null), false, "TLSv1.2", suite);
        Engines.handshake(client, server, true);
        ByteBuffer net = ByteBuffer.allocate(PACKET);
        // 100 bytes of application data become one protected record at the start of net.
        client.wrap(ByteBuffer.wrap(new byte[100]), net);
        net.flip();
        ByteBuffer app = ByteBuffer.allocate(PACKET);
        // Only the first 10 bytes of that record. Unwrap must report BUFFER_UNDERFLOW and leave
        // position at 0, consuming nothing.
        ByteBuffer firstPiece = ByteBuffer.wrap(net.array(), 0, 10);
        assertEquals(Status.BUFFER_UNDERFLOW, server.unwrap(firstPiece, app).getStatus());
        assertEquals(0, firstPiece.position());
        // The whole record is present, but 50 bytes cannot hold the 100 plaintext bytes, so the
        // status is BUFFER_OVERFLOW and net is left unconsumed for the next call.
        assertEquals(Status.BUFFER_OVERFLOW, server.unwrap(net, ByteBuffer.allocate(50)).getStatus());
        // The same record into a PACKET-sized buffer now yields all 100 bytes with status OK.
        SSLEngineResult result = server.unwrap(net, app);
        assertEquals(Status.OK, result.getStatus());
        assertEquals(100, result.bytesProduced());
    }
}

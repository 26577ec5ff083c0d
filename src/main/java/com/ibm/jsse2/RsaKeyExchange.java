package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

/**
 * ClientKeyExchange of the RSA suites: the 48-byte pre-master secret (client
 * hello version and 46 random bytes) encrypted with the server's RSA key.
 */
final class RsaKeyExchange extends HandshakeMessages {

    private final ProtocolVersion version;
    private final byte[] encrypted;
    /** The pre-master secret, on both sides. */
    SecretKey preMaster;

    /** The client's message, for the server key. */
    RsaKeyExchange(ProtocolVersion current, ProtocolVersion clientHelloVersion, SecureRandom random,
            PublicKey serverKey) throws IOException {
        version = current;
        byte[] secret = new byte[48];
        random.nextBytes(secret);
        secret[0] = clientHelloVersion.major;
        secret[1] = clientHelloVersion.minor;
        try {
            Cipher cipher = CryptoUtil.getCipher("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, serverKey, random);
            encrypted = cipher.doFinal(secret);
        } catch (GeneralSecurityException e) {
            throw new SSLException("Cannot encrypt the RSA pre-master secret", e);
        }
        preMaster = new SecretKeySpec(secret, "TlsRsaPremasterSecret");
    }

    /**
     * The server's parse. A secret that does not decrypt, is not 48 bytes long or
     * carries neither version is replaced by random bytes (RFC 5246 7.4.7.1), so
     * that the handshake fails only at the Finished messages.
     */
    RsaKeyExchange(ProtocolVersion current, ProtocolVersion clientHelloVersion, SecureRandom random,
            HandshakeInput in, int messageLength, PrivateKey key) throws IOException {
        version = current;
        encrypted = current.v >= ProtocolVersion.TLS10.v ? in.getBytes16() : in.getBytes(messageLength);
        byte[] secret;
        try {
            Cipher cipher = CryptoUtil.getCipher("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            secret = cipher.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            secret = null;
        }
        if (secret == null || secret.length != 48 || !(isVersion(secret, clientHelloVersion) || isVersion(secret, current))) {
            secret = new byte[48];
            random.nextBytes(secret);
        }
        preMaster = new SecretKeySpec(secret, "TlsRsaPremasterSecret");
    }

    private static boolean isVersion(byte[] secret, ProtocolVersion version) {
        return secret[0] == version.major && secret[1] == version.minor;
    }

    int messageType() {
        return 16;
    }

    int messageLength() {
        return (version.v >= ProtocolVersion.TLS10.v ? 2 : 0) + encrypted.length;
    }

    void writeBody(HandshakeOutput out) throws IOException {
        if (version.v >= ProtocolVersion.TLS10.v) {
            out.putInt16(encrypted.length);
        }
        out.write(encrypted, 0, encrypted.length);
    }

    void print(PrintStream s) {
        s.println("*** ClientKeyExchange, RSA PreMasterSecret, " + version);
    }
}

/*
 * Models the TLS handshake messages as subclasses that each know their type number, body length
 * and wire body, so the shared write method can frame any of them as type, 24-bit length and body.
 * Each message has a constructor that builds it for sending and one that parses it from a
 * HandshakeInput. The parsing constructors read fields in wire order and throw
 * SSLProtocolException or SSLHandshakeException on malformed or unsupported content. The static
 * helpers serve several messages: number encoding, vector framing, choosing and reading TLS 1.2
 * signature algorithms, signing and verifying key exchange parameters, and the MD5/SHA-1 hash used
 * before TLS 1.2. messageLength must match the bytes writeBody writes exactly, since the length
 * goes out first.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * A handshake message (RFC 2246, 4346, 5246, 6101, 4492). The messages are
 * the static nested classes; the ClientKeyExchange bodies are RsaKeyExchange,
 * DhKeyExchange and EcdhKeyExchange.
 */
abstract class HandshakeMessages {

    /** The TLS HandshakeType. */
    abstract int messageType();

    /** The length of the body. */
    abstract int messageLength();

    /**
     * Writes only the body. It must produce exactly messageLength() bytes, because write has
     * already put that length in the header before calling it.
     */
    abstract void writeBody(HandshakeOutput out) throws IOException;

    /** Debug output: the message name and its main fields. */
    abstract void print(PrintStream s) throws IOException;

    /** Writes the message: type, 24-bit length, body. */
    final void write(HandshakeOutput out) throws IOException {
        // The header is four bytes: one type byte and a 24-bit length. For example, a 12-byte
        // Finished starts with type 20 followed by 00 00 0C.
        out.putInt8(messageType());
        out.putInt24(messageLength());
        writeBody(out);
    }

    // ---- helpers shared by the messages ----

    /** The unsigned big-endian bytes of a number, without a leading zero. */
    static byte[] toBytes(BigInteger value) {
        // toByteArray gives two's complement, adding a zero sign byte when the top bit is set. For
        // example, 255 yields {0x00, 0xFF}, which is trimmed to {0xFF}. Zero stays {0x00}, since a
        // one-byte array is kept as is.
        byte[] b = value.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    static byte[] concat(byte[]... parts) {
        // Sums the part lengths first, so the result is allocated once and filled in order.
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    /** The parts as vectors with a 16-bit length each. */
    static byte[] vectors16(byte[]... parts) {
        // Each part takes two slots: its two-byte big-endian length, then its bytes. For example,
        // parts of 3 and 1 bytes give 00 03 x x x 00 01 y, 8 bytes in all.
        byte[][] all = new byte[parts.length * 2][];
        for (int i = 0; i < parts.length; i++) {
            all[2 * i] = new byte[] { (byte) (parts[i].length >> 8), (byte) parts[i].length };
            all[2 * i + 1] = parts[i];
        }
        return concat(all);
    }

    private static boolean isRsa(String keyAlgorithm) {
        return "RSA".equals(keyAlgorithm);
    }

    private static boolean isDsa(String keyAlgorithm) {
        return "DSA".equals(keyAlgorithm);
    }

    /**
     * Any name starting with EC counts as an elliptic-curve key, and null is rejected here; isRsa
     * and isDsa need the exact name.
     */
    private static boolean isEc(String keyAlgorithm) {
        return keyAlgorithm != null && keyAlgorithm.startsWith("EC");
    }

    /** The TLS 1.2 algorithm to sign with (the preferred one for the key when alg is null); null before TLS 1.2. */
    static KeyExchangeUtil chooseAlgorithm(ProtocolVersion version, KeyExchangeUtil alg, PrivateKey key)
            throws GeneralSecurityException {
        // Before TLS 1.2 no algorithm pair goes on the wire. A null result therefore makes
        // signatureLength and writeSignature leave those two bytes out.
        if (version.v < ProtocolVersion.TLS12.v) {
            return null;
        }
        if (alg == null) {
            // With no choice from the caller, asks KeyExchangeUtil for the preferred pair for this
            // key's algorithm. A null answer means the key cannot sign at TLS 1.2, and the
            // handshake fails with NoSuchAlgorithmException.
            alg = KeyExchangeUtil.getPreferableAlgorithm(null, key.getAlgorithm(), key);
            if (alg == null) {
                throw new NoSuchAlgorithmException("No signature algorithm for " + key.getAlgorithm() + " key");
            }
        }
        return alg;
    }

    /** Reads the TLS 1.2 (hash, signature) pair, which must be one of allowed (when non-null); null before TLS 1.2. */
    static KeyExchangeUtil readAlgorithm(HandshakeInput in, ProtocolVersion version, Collection allowed)
            throws IOException {
        if (version.v < ProtocolVersion.TLS12.v) {
            return null;
        }
        // The wire order is the hash byte, then the signature byte. A null allowed collection
        // accepts any pair read.
        int hash = in.getInt8();
        KeyExchangeUtil alg = KeyExchangeUtil.valueOf(hash, in.getInt8());
        if (allowed != null && !allowed.contains(alg)) {
            throw new SSLHandshakeException("Unsupported signature algorithm: " + alg);
        }
        return alg;
    }

    /** The length of a signature with its TLS 1.2 algorithm bytes. */
    static int signatureLength(KeyExchangeUtil alg, byte[] signature) {
        // Two bytes for the algorithm pair at TLS 1.2, then a 16-bit length and the signature. A
        // 256-byte signature gives 260 at TLS 1.2 and 258 before.
        return (alg != null ? 2 : 0) + 2 + signature.length;
    }

    static void writeSignature(ByteOutput out, KeyExchangeUtil alg, byte[] signature) throws IOException {
        // Mirrors signatureLength field for field, so messageLength and writeBody agree.
        if (alg != null) {
            out.putInt8(alg.hash);
            out.putInt8(alg.signature);
        }
        out.putBytes16(signature);
    }

    /**
     * The signature of key exchange parameters: with alg at TLS 1.2 (alg non-null);
     * before, by key type: RSA over MD5 || SHA-1 of the data, DSA and ECDSA with SHA-1.
     */
    private static Signature paramsSignature(KeyExchangeUtil alg, String keyAlgorithm)
            throws NoSuchAlgorithmException {
        // At TLS 1.2 the pair's algorithm name hashes the data itself. Before that, RSA uses
        // NONEwithRSA because paramsContent hands it the 36-byte MD5 || SHA-1 already computed.
        // DSA and ECDSA hash the raw data with SHA-1 inside the Signature.
        if (alg != null) {
            return Signature.getInstance(alg.getAlgorithmName());
        } else if (isRsa(keyAlgorithm)) {
            return Signature.getInstance("NONEwithRSA");
        } else if (isDsa(keyAlgorithm)) {
            return Signature.getInstance("SHA1withDSA");
        } else if (isEc(keyAlgorithm)) {
            return Signature.getInstance("SHA1withECDSA");
        }
        throw new NoSuchAlgorithmException("Unsupported key algorithm: " + keyAlgorithm);
    }

    private static byte[] paramsContent(KeyExchangeUtil alg, String keyAlgorithm, byte[] data) {
        // Only the pre-TLS 1.2 RSA case is prehashed: 16 bytes of MD5, then 20 of SHA-1, both over
        // the same data.
        if (alg == null && isRsa(keyAlgorithm)) {
            return concat(CryptoUtil.getDigest("MD5").digest(data), CryptoUtil.getDigest("SHA-1").digest(data));
        }
        return data;
    }

    static byte[] signParams(KeyExchangeUtil alg, PrivateKey key, SecureRandom random, byte[] data)
            throws GeneralSecurityException {
        // signParams and verifyParams share paramsSignature and paramsContent. A signer and a
        // verifier given the same alg, key type and data therefore compute over identical input.
        Signature signer = paramsSignature(alg, key.getAlgorithm());
        signer.initSign(key, random);
        signer.update(paramsContent(alg, key.getAlgorithm(), data));
        return signer.sign();
    }

    static boolean verifyParams(KeyExchangeUtil alg, PublicKey key, byte[] signature, byte[] data)
            throws GeneralSecurityException {
        Signature verifier = paramsSignature(alg, key.getAlgorithm());
        verifier.initVerify(key);
        verifier.update(paramsContent(alg, key.getAlgorithm(), data));
        return verifier.verify(signature);
    }

    private static byte[] pad(int value, int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }

    /** The SSL 3.0 hash: H(master + pad2 + H(handshake + sender + master + pad1)). */
    private static byte[] ssl3Hash(MessageDigest md, byte[] sender, byte[] master, int padLength) {
        // The inner digest continues from the handshake already in md, then takes the sender when
        // given, the master secret and pad1 (0x36 repeated). digest() resets md, so the outer pass
        // starts fresh with the master secret, pad2 (0x5c) and the inner result.
        if (sender != null) {
            md.update(sender);
        }
        md.update(master);
        md.update(pad(0x36, padLength));
        byte[] inner = md.digest();
        md.update(master);
        md.update(pad(0x5c, padLength));
        md.update(inner);
        return md.digest();
    }

    /** MD5 || SHA-1 of the handshake (SSL 3.0: with the master secret and the sender, when non-null). */
    static byte[] legacyHash(ProtocolVersion version, MessageDigest md5, MessageDigest sha, byte[] sender,
            SecretKey master) {
        // SSL 3.0 pads with 48 bytes for MD5 and 40 for SHA-1. Both branches call digest on md5
        // and sha, which resets them; callers pass the clones HandshakeHash hands out. The result
        // is 36 bytes: 16 of MD5, then 20 of SHA-1.
        if (version.v < ProtocolVersion.TLS10.v) {
            byte[] secret = master.getEncoded();
            return concat(ssl3Hash(md5, sender, secret, 48), ssl3Hash(sha, sender, secret, 40));
        }
        // From TLS 1.0 on, the sender and master secret are not used here; Finished feeds this
        // value into the PRF instead.
        return concat(md5.digest(), sha.digest());
    }

    /** HelloRequest (0): empty. */
    static final class HelloRequest extends HandshakeMessages {

        HelloRequest() {
        }

        /**
         * The body is empty, so nothing is read.
         */
        HelloRequest(HandshakeInput in) throws IOException {
        }

        int messageType() {
            return 0;
        }

        int messageLength() {
            return 0;
        }

        void writeBody(HandshakeOutput out) {
        }

        void print(PrintStream s) {
            s.println("*** HelloRequest (empty)");
        }
    }

    /** ClientHello (1). */
    static final class ClientHello extends HandshakeMessages {

        ProtocolVersion protocolVersion;
        HelloRandom clientRandom;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        byte[] compressionMethods;
        HelloExtensions extensions;

        /** A hello to send; session id and suites may be null when only the random and extensions are wanted. */
        ClientHello(SecureRandom random, ProtocolVersion version, SessionId sessionId, CipherSuiteList suites) {
            protocolVersion = version;
            clientRandom = new HelloRandom(random);
            this.sessionId = sessionId;
            cipherSuites = suites;
            // Compression is the single null method, 0.
            compressionMethods = new byte[] { 0 };
            extensions = new HelloExtensions();
            // The curve and point format extensions are offered only when EC suites can be used.
            // signature_algorithms is offered only from TLS 1.2, listing every pair
            // KeyExchangeUtil supports.
            if (CipherSuite.EC_AVAILABLE) {
                extensions.add(EcCurveSelector.DEFAULT);
                extensions.add(ECPointFormatsExtension.DEFAULT);
            }
            if (version.v >= ProtocolVersion.TLS12.v) {
                extensions.add(new SignatureAlgorithmsExtension(KeyExchangeUtil.getSupportedAlgorithms(null)));
            }
        }

        ClientHello(HandshakeInput in, int messageLength) throws IOException {
            // start records the bytes available before parsing, so start - in.available() counts
            // the bytes consumed; that count decides below whether extensions follow.
            int start = in.available();
            byte[] version = in.getBytes(2);
            protocolVersion = ProtocolVersion.fromBytes(version[0], version[1]);
            // The 32-byte random is checked before it is read, so a truncated hello fails with a
            // message naming ClientHello.
            if (in.available() < 32) {
                throw new SSLProtocolException("Invalid ClientHello message");
            }
            clientRandom = new HelloRandom(in);
            sessionId = new SessionId(in.getBytes8());
            cipherSuites = new CipherSuiteList(in);
            compressionMethods = in.getBytes8();
            // Extensions are optional. When the fields so far fill messageLength, as in a hello
            // without extensions, an empty set is used.
            extensions = start - in.available() < messageLength ? new HelloExtensions(in) : new HelloExtensions();
        }

        CipherSuiteList getCipherSuites() {
            return cipherSuites;
        }

        int messageType() {
            return 1;
        }

        int messageLength() {
            // The parts are: 2 version bytes, 32 random, 1 plus the session id, 2 plus 2 per
            // suite, 1 plus the methods, then the extensions. For example, an empty id, 10 suites,
            // one method and extensions of length 0 give 2+32+1+0+2+20+1+1 = 59.
            return 2 + 32 + 1 + sessionId.length() + 2 + cipherSuites.size() * 2 + 1 + compressionMethods.length
                    + extensions.getLength();
        }

        void writeBody(HandshakeOutput out) throws IOException {
            // The fields go out in the same order the parsing constructor reads them.
            out.putInt8(protocolVersion.major);
            out.putInt8(protocolVersion.minor);
            clientRandom.writeTo(out);
            out.putBytes8(sessionId.getId());
            cipherSuites.write(out);
            out.putBytes8(compressionMethods);
            extensions.send(out);
        }

        void print(PrintStream s) throws IOException {
            s.println("*** ClientHello, " + protocolVersion);
            s.print("RandomCookie:  ");
            clientRandom.printRandom(s);
            s.println("Session ID:  " + sessionId);
            s.println("Cipher Suites: " + cipherSuites);
            s.println("Compression Methods:  " + Arrays.toString(compressionMethods));
            extensions.print(s);
            s.println("***");
        }
    }

    /** ServerHello (2). */
    static final class ServerHelloMessage extends HandshakeMessages {

        ProtocolVersion protocolVersion;
        HelloRandom serverRandom;
        SessionId sessionId;
        CipherSuite cipherSuite;
        byte compressionMethod;
        /**
         * Starts empty, so both a parsed hello without extensions and one built for sending have a
         * set to measure and write.
         */
        HelloExtensions extensions = new HelloExtensions();

        /** A hello to send; the server fills in the fields. */
        ServerHelloMessage() {
        }

        ServerHelloMessage(HandshakeInput in, int messageLength) throws IOException {
            int start = in.available();
            byte[] version = in.getBytes(2);
            protocolVersion = ProtocolVersion.fromBytes(version[0], version[1]);
            // The random is checked before it is read, as in ClientHello.
            if (in.available() < 32) {
                throw new SSLProtocolException("Invalid ServerHello message");
            }
            serverRandom = new HelloRandom(in);
            sessionId = new SessionId(in.getBytes8());
            byte[] suite = in.getBytes(2);
            // The chosen suite is looked up by its two wire bytes.
            cipherSuite = CipherSuite.valueOf(suite[0], suite[1]);
            compressionMethod = (byte) in.getInt8();
            // Extensions are read only if the fields so far leave part of messageLength unread.
            if (start - in.available() < messageLength) {
                extensions = new HelloExtensions(in);
            }
        }

        int messageType() {
            return 2;
        }

        int messageLength() {
            // The parts are: 2 version, 32 random, 1 plus the id, 2 for the suite, 1 compression
            // method, then the extensions.
            return 2 + 32 + 1 + sessionId.length() + 2 + 1 + extensions.getLength();
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.putInt8(protocolVersion.major);
            out.putInt8(protocolVersion.minor);
            serverRandom.writeTo(out);
            out.putBytes8(sessionId.getId());
            out.putInt16(cipherSuite.id);
            out.putInt8(compressionMethod);
            extensions.send(out);
        }

        void print(PrintStream s) throws IOException {
            s.println("*** ServerHello, " + protocolVersion);
            s.print("RandomCookie:  ");
            serverRandom.printRandom(s);
            s.println("Session ID:  " + sessionId);
            s.println("Cipher Suite: " + cipherSuite.name);
            s.println("Compression Method: " + compressionMethod);
            extensions.print(s);
            s.println("***");
        }
    }

    /** Certificate (11): a chain, the sender's certificate first. */
    static final class CertificateMsg extends HandshakeMessages {

        private final X509Certificate[] chain;
        private final List<byte[]> encoded = new ArrayList<>();
        private int length;

        CertificateMsg(X509Certificate[] chain) {
            this.chain = chain;
            try {
                // Each certificate is DER-encoded once here and kept, so messageLength and
                // writeBody reuse the same bytes. An encoding failure surfaces as
                // IllegalArgumentException.
                for (X509Certificate cert : chain) {
                    add(cert.getEncoded());
                }
            } catch (CertificateEncodingException e) {
                throw new IllegalArgumentException("Cannot encode certificate", e);
            }
        }

        CertificateMsg(HandshakeInput in) throws IOException {
            // The body opens with the 24-bit total of all entries. Each entry is a 24-bit length
            // and a DER certificate, so each costs 3 plus its length.
            int remaining = in.getInt24();
            List<X509Certificate> certs = new ArrayList<>();
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                while (remaining > 0) {
                    byte[] cert = in.getBytes24();
                    // remaining counts down by each entry. If an entry runs past the declared
                    // total, it goes negative, the loop ends and the check below rejects the
                    // message. A total of 0 yields an empty chain.
                    remaining -= 3 + cert.length;
                    add(cert);
                    certs.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert)));
                }
            } catch (CertificateException e) {
                // A certificate the factory cannot parse becomes SSLProtocolException, keeping the
                // CertificateException as its cause.
                throw (IOException) new SSLProtocolException("Bad certificate").initCause(e);
            }
            if (remaining != 0) {
                throw new SSLProtocolException("Invalid Certificate message");
            }
            chain = certs.toArray(new X509Certificate[0]);
        }

        private void add(byte[] cert) {
            encoded.add(cert);
            // length is the sum of entry sizes, which is the value of the outer 24-bit field.
            // Certificates of 1000 and 800 bytes give 1806, and a message length of 1809.
            length += 3 + cert.length;
        }

        X509Certificate[] getCertificateChain() {
            // Returns a copy of the array, so callers cannot reorder or replace the chain held
            // here.
            return chain.clone();
        }

        int messageType() {
            return 11;
        }

        int messageLength() {
            return 3 + length;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.putInt24(length);
            for (byte[] cert : encoded) {
                out.putBytes24(cert);
            }
        }

        void print(PrintStream s) {
            s.println("*** Certificate chain");
            for (int i = 0; i < chain.length; i++) {
                s.println("chain [" + i + "] = " + chain[i].getSubjectX500Principal());
            }
            s.println("***");
        }
    }

    /** ServerKeyExchange (12). */
    abstract static class ServerKeyExchange extends HandshakeMessages {

        int messageType() {
            return 12;
        }
    }

    /** The ephemeral RSA key of an export suite, signed with MD5 || SHA-1 over the randoms and the key. */
    static final class RsaKeyExchangeMsg extends ServerKeyExchange {

        private final byte[] modulus;
        private final byte[] exponent;
        private final byte[] signature;

        RsaKeyExchangeMsg(PublicKey ephemeralKey, PrivateKey signer, HelloRandom clientRandom,
                HelloRandom serverRandom, SecureRandom random) throws GeneralSecurityException {
            // The KeyFactory splits the ephemeral key into modulus and exponent, which go on the
            // wire as minimal unsigned bytes.
            RSAPublicKeySpec spec = KeyFactory.getInstance("RSA").getKeySpec(ephemeralKey, RSAPublicKeySpec.class);
            modulus = toBytes(spec.getModulus());
            exponent = toBytes(spec.getPublicExponent());
            // Signed with a null alg, so the pre-TLS 1.2 branch of paramsSignature applies: for an
            // RSA signer, MD5 || SHA-1 under NONEwithRSA.
            signature = signParams(null, signer, random, signedData(clientRandom, serverRandom));
        }

        RsaKeyExchangeMsg(HandshakeInput in, PublicKey certKey) throws IOException, GeneralSecurityException {
            // Parsing reads the three vectors only. The signature is checked later by verify, with
            // the randoms and the certificate key.
            modulus = in.getBytes16();
            exponent = in.getBytes16();
            signature = in.getBytes16();
        }

        private byte[] signedData(HelloRandom clientRandom, HelloRandom serverRandom) {
            // The signed data is the client random, the server random, then the modulus and
            // exponent as 16-bit vectors, the same bytes writeBody puts out for them.
            return concat(clientRandom.randomBytes, serverRandom.randomBytes, vectors16(modulus, exponent));
        }

        PublicKey getPublicKey() throws GeneralSecurityException {
            // BigInteger(1, ...) reads the bytes as unsigned, so a modulus whose top bit is set
            // stays positive.
            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
        }

        boolean verify(PublicKey certKey, HelloRandom clientRandom, HelloRandom serverRandom)
                throws GeneralSecurityException {
            return verifyParams(null, certKey, signature, signedData(clientRandom, serverRandom));
        }

        int messageLength() {
            // The 6 covers the three 16-bit length prefixes.
            return 6 + modulus.length + exponent.length + signature.length;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.putBytes16(modulus);
            out.putBytes16(exponent);
            out.putBytes16(signature);
        }

        void print(PrintStream s) {
            s.println("*** RSA ServerKeyExchange");
            s.println("RSA modulus = " + new BigInteger(1, modulus));
            s.println("RSA public exponent = " + new BigInteger(1, exponent));
        }
    }

    /** The server's ephemeral Diffie-Hellman parameters p, g, Ys; signed unless anonymous. */
    static final class DhServerKeyExchangeMsg extends ServerKeyExchange {

        private final byte[] p;
        private final byte[] g;
        private final byte[] y;
        private KeyExchangeUtil alg;
        private byte[] signature;

        /** Anonymous. */
        DhServerKeyExchangeMsg(DhKeyAgreement dh, ProtocolVersion version) {
            // Anonymous parameters carry no signature. signature stays null, which messageLength,
            // writeBody and print check.
            p = toBytes(dh.getModulus());
            g = toBytes(dh.getBase());
            y = toBytes(dh.getPublicKey());
        }

        DhServerKeyExchangeMsg(DhKeyAgreement dh, PrivateKey key, byte[] clientRandom, byte[] serverRandom,
                SecureRandom random, KeyExchangeUtil alg, ProtocolVersion version) throws GeneralSecurityException {
            this(dh, version);
            // alg is null before TLS 1.2; otherwise it is the caller's pair or the key's preferred
            // one.
            this.alg = chooseAlgorithm(version, alg, key);
            // The signed bytes are the two randoms followed by p, g and Ys as 16-bit vectors,
            // exactly the parameters as written.
            signature = signParams(this.alg, key, random, concat(clientRandom, serverRandom, vectors16(p, g, y)));
        }

        /** Anonymous. */
        DhServerKeyExchangeMsg(HandshakeInput in, ProtocolVersion version, boolean exportable)
                throws IOException, GeneralSecurityException {
            // The three vectors are read in wire order: p, g, then the server's public value Ys.
            p = in.getBytes16();
            g = in.getBytes16();
            y = in.getBytes16();
        }

        DhServerKeyExchangeMsg(HandshakeInput in, PublicKey serverKey, byte[] clientRandom, byte[] serverRandom,
                int messageLen, Collection localSignAlgs, ProtocolVersion version, boolean exportable)
                throws IOException, GeneralSecurityException {
            this(in, version, exportable);
            // After the parameters come the TLS 1.2 algorithm pair, checked against localSignAlgs,
            // and the signature. A failed check throws, so this constructor returns only with a
            // verified signature.
            alg = readAlgorithm(in, version, localSignAlgs);
            signature = in.getBytes16();
            if (!verifyParams(alg, serverKey, signature, concat(clientRandom, serverRandom, vectors16(p, g, y)))) {
                throw new SSLHandshakeException("Invalid signature on DH ServerKeyExchange");
            }
        }

        BigInteger getModulus() {
            return new BigInteger(1, p);
        }

        BigInteger getBase() {
            return new BigInteger(1, g);
        }

        BigInteger getServerPublicKey() {
            return new BigInteger(1, y);
        }

        int messageLength() {
            // For example, a 128-byte p, a 1-byte g, a 128-byte Ys and a 128-byte signature at TLS
            // 1.1 give 6 + 257 + 130 = 393.
            return 6 + p.length + g.length + y.length + (signature == null ? 0 : signatureLength(alg, signature));
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.putBytes16(p);
            out.putBytes16(g);
            out.putBytes16(y);
            if (signature != null) {
                writeSignature(out, alg, signature);
            }
        }

        void print(PrintStream s) {
            s.println("*** Diffie-Hellman ServerKeyExchange" + (signature == null ? " (anonymous)" : ""));
            s.println("DH Modulus:  " + getModulus());
            s.println("DH Base:  " + getBase());
            s.println("Server DH Public Key:  " + getServerPublicKey());
        }
    }

    /** The server's ephemeral ECDH key on a named curve (RFC 4492); signed unless anonymous. */
    static final class EcServerKeyExchangeMsg extends ServerKeyExchange {

        private final int curveId;
        private final byte[] point;
        private final ECPublicKey publicKey;
        private KeyExchangeUtil alg;
        private byte[] signature;

        /** key is null for ECDH_anon. */
        EcServerKeyExchangeMsg(EcdhKeyAgreement ecdh, PrivateKey key, byte[] clientRandom, byte[] serverRandom,
                SecureRandom random, KeyExchangeUtil alg, ProtocolVersion version) throws GeneralSecurityException {
            // The curve id comes from the key's parameters and the point from the key, so the
            // message describes the curve the agreement was made on.
            publicKey = ecdh.getPublicKey();
            curveId = EcCurveSelector.getCurveIndex(publicKey.getParams());
            point = EcdhKeyAgreement.encodePoint(publicKey);
            // No signing key means ECDH_anon: signature and alg stay null.
            if (key != null) {
                this.alg = chooseAlgorithm(version, alg, key);
                signature = signParams(this.alg, key, random, concat(clientRandom, serverRandom, params()));
            }
        }

        /** serverKey is null for ECDH_anon. */
        EcServerKeyExchangeMsg(HandshakeInput in, PublicKey serverKey, byte[] clientRandom, byte[] serverRandom,
                Collection localSignAlgs, ProtocolVersion version) throws IOException, GeneralSecurityException {
            int curveType = in.getInt8();
            // Only named curves (type 3) are accepted; explicit curve parameters are refused.
            if (curveType != 3) {
                throw new SSLHandshakeException("Unsupported ECCurveType: " + curveType);
            }
            curveId = in.getInt16();
            point = in.getBytes8();
            // An id must be both supported and mapped to parameters before the point is decoded
            // against them.
            ECParameterSpec params = EcCurveSelector.isSupported(curveId) ? EcCurveSelector.getParameters(curveId) : null;
            if (params == null) {
                throw new SSLHandshakeException("Unsupported curve: " + curveId);
            }
            publicKey = EcdhKeyAgreement.decodePoint(point, params);
            // The signature is read only when a server key is given. For an anonymous exchange the
            // message ends after the point.
            if (serverKey != null) {
                alg = readAlgorithm(in, version, localSignAlgs);
                signature = in.getBytes16();
                if (!verifyParams(alg, serverKey, signature, concat(clientRandom, serverRandom, params()))) {
                    throw new SSLHandshakeException("Invalid signature on ECDH ServerKeyExchange");
                }
            }
        }

        /** ECParameters (named_curve, id) and the ECPoint. */
        private byte[] params() {
            // Rebuilds the parameter bytes from the fields: type 3, the 16-bit curve id, a
            // one-byte point length and the point. That is 4 + point.length bytes, the count
            // messageLength uses.
            return concat(new byte[] { 3, (byte) (curveId >> 8), (byte) curveId, (byte) point.length }, point);
        }

        ECPublicKey getPublicKey() {
            return publicKey;
        }

        int messageLength() {
            return 4 + point.length + (signature == null ? 0 : signatureLength(alg, signature));
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.putInt8(3);
            out.putInt16(curveId);
            out.putBytes8(point);
            if (signature != null) {
                writeSignature(out, alg, signature);
            }
        }

        void print(PrintStream s) {
            s.println("*** ECDH ServerKeyExchange" + (signature == null ? " (anonymous)" : ""));
            s.println("Curve: " + curveId);
            s.println("Server key: " + publicKey);
        }
    }

    /** CertificateRequest (13): certificate types, TLS 1.2 signature algorithms, accepted authorities. */
    static final class CertificateRequestMsg extends HandshakeMessages {

        byte[] types;
        private final Collection<KeyExchangeUtil> algorithms;
        private final List<byte[]> authorities = new ArrayList<>();
        private int authoritiesLength;

        CertificateRequestMsg(X509Certificate[] acceptedIssuers, CipherSuite.KeyExchangeType keyExchange,
                Collection signAlgs, ProtocolVersion version) throws IOException {
            // Certificate types are 1 (rsa_sign), 2 (dss_sign) and, when EC is available, 64
            // (ecdsa_sign).
            types = CipherSuite.EC_AVAILABLE ? new byte[] { 1, 2, 64 } : new byte[] { 1, 2 };
            // A null list marks a version before TLS 1.2, where no algorithm vector is sent or
            // counted. At TLS 1.2 with null signAlgs the list is empty, and an empty vector is
            // sent.
            algorithms = version.v >= ProtocolVersion.TLS12.v ? new ArrayList<>() : null;
            if (algorithms != null && signAlgs != null) {
                for (Object alg : signAlgs) {
                    algorithms.add((KeyExchangeUtil) alg);
                }
            }
            if (acceptedIssuers != null) {
                for (X509Certificate issuer : acceptedIssuers) {
                    // Each accepted issuer's subject DN goes in as DER, costing 2 plus its length
                    // in the authorities vector.
                    byte[] name = issuer.getSubjectX500Principal().getEncoded();
                    authorities.add(name);
                    authoritiesLength += 2 + name.length;
                }
            }
        }

        CertificateRequestMsg(HandshakeInput in, ProtocolVersion version) throws IOException {
            types = in.getBytes8();
            if (version.v >= ProtocolVersion.TLS12.v) {
                byte[] algs = in.getBytes16();
                // Each entry is a hash byte and a signature byte, so an odd length is malformed.
                if ((algs.length & 1) != 0) {
                    throw new SSLProtocolException("Invalid CertificateRequest message");
                }
                algorithms = new ArrayList<>();
                for (int i = 0; i < algs.length; i += 2) {
                    algorithms.add(KeyExchangeUtil.valueOf(algs[i] & 0xff, algs[i + 1] & 0xff));
                }
            } else {
                algorithms = null;
            }
            // Same countdown as the certificate list: a name running past the declared total
            // drives remaining negative, and the message is rejected.
            int remaining = in.getInt16();
            while (remaining > 0) {
                byte[] name = in.getBytes16();
                authorities.add(name);
                remaining -= 2 + name.length;
                authoritiesLength += 2 + name.length;
            }
            if (remaining != 0) {
                throw new SSLProtocolException("Invalid CertificateRequest message");
            }
        }

        /**
         * Names are kept as raw DER and parsed only here; an undecodable one becomes
         * SSLProtocolException.
         */
        X500Principal[] getAuthorities() throws IOException {
            X500Principal[] names = new X500Principal[authorities.size()];
            for (int i = 0; i < names.length; i++) {
                try {
                    names[i] = new X500Principal(authorities.get(i));
                } catch (IllegalArgumentException e) {
                    throw (IOException) new SSLProtocolException("Bad distinguished name").initCause(e);
                }
            }
            return names;
        }

        /** The TLS 1.2 signature algorithms (KeyExchangeUtil); null before TLS 1.2. */
        Collection getSignAlgorithms() {
            // Wrapped unmodifiable, so callers cannot change the list this message writes.
            return algorithms == null ? null : Collections.unmodifiableCollection(algorithms);
        }

        int messageType() {
            return 13;
        }

        int messageLength() {
            // The parts are: 1 plus the types, 2 plus 2 per algorithm at TLS 1.2 only, then 2 plus
            // the authorities. For example, three types, four algorithms and no authorities give 4
            // + 10 + 2 = 16.
            return 1 + types.length + (algorithms == null ? 0 : 2 + 2 * algorithms.size()) + 2 + authoritiesLength;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.putBytes8(types);
            if (algorithms != null) {
                out.putInt16(2 * algorithms.size());
                for (KeyExchangeUtil alg : algorithms) {
                    out.putInt8(alg.hash);
                    out.putInt8(alg.signature);
                }
            }
            out.putInt16(authoritiesLength);
            for (byte[] name : authorities) {
                out.putBytes16(name);
            }
        }

        void print(PrintStream s) throws IOException {
            s.println("*** CertificateRequest");
            s.println("Cert Types: " + Arrays.toString(types));
            if (algorithms != null) {
                s.println("Supported Signature Algorithms: " + algorithms);
            }
            s.println("Cert Authorities: " + Arrays.toString(getAuthorities()));
        }
    }

    /** ServerHelloDone (14): empty. */
    static final class ServerHelloDone extends HandshakeMessages {

        ServerHelloDone() {
        }

        ServerHelloDone(HandshakeInput in) {
        }

        int messageType() {
            return 14;
        }

        int messageLength() {
            return 0;
        }

        void writeBody(HandshakeOutput out) {
        }

        void print(PrintStream s) {
            s.println("*** ServerHelloDone");
        }
    }

    /** CertificateVerify (15): the client's signature over the handshake so far. */
    static final class CertificateVerify extends HandshakeMessages {

        private KeyExchangeUtil alg;
        private final byte[] signature;

        /** alg is the TLS 1.2 algorithm, null for the key's preferred one (and before TLS 1.2). */
        CertificateVerify(ProtocolVersion version, HandshakeHash hash, PrivateKey key, SecretKey masterSecret,
                SecureRandom random, KeyExchangeUtil alg) throws GeneralSecurityException {
            // At TLS 1.2 the pair fixed here also selects the Signature and the signed content
            // below.
            this.alg = chooseAlgorithm(version, alg, key);
            Signature signer = getSignature(this.alg, key.getAlgorithm());
            signer.initSign(key, random);
            // getMd5 and getSha return clones, so digesting them in content leaves the running
            // handshake hash intact.
            signer.update(content(version, this.alg, key.getAlgorithm(), hash.getMd5(), hash.getSha(), hash.getData(),
                    masterSecret));
            signature = signer.sign();
        }

        CertificateVerify(HandshakeInput in, Collection supportedAlgs, ProtocolVersion version) throws IOException {
            // The algorithm pair is read and checked against supportedAlgs, then the 16-bit
            // signature. Verification waits for verify.
            alg = readAlgorithm(in, version, supportedAlgs);
            signature = in.getBytes16();
        }

        /** TLS 1.2: with alg; before: the raw signature of the key type. */
        private static Signature getSignature(KeyExchangeUtil alg, String keyAlgorithm)
                throws NoSuchAlgorithmException {
            // Unlike paramsSignature, DSA and ECDSA use the NONEwith variants here, because
            // content hands them the 20-byte SHA-1 already computed.
            if (alg != null) {
                return Signature.getInstance(alg.getAlgorithmName());
            } else if (isRsa(keyAlgorithm)) {
                return Signature.getInstance("NONEwithRSA");
            } else if (isDsa(keyAlgorithm)) {
                return Signature.getInstance("NONEwithDSA");
            } else if (isEc(keyAlgorithm)) {
                return Signature.getInstance("NONEwithECDSA");
            }
            throw new NoSuchAlgorithmException("Unsupported key algorithm: " + keyAlgorithm);
        }

        /** What is signed: TLS 1.2 the handshake bytes; before, MD5 || SHA-1 (RSA) or SHA-1 alone (DSA, ECDSA). */
        private static byte[] content(ProtocolVersion version, KeyExchangeUtil alg, String keyAlgorithm,
                MessageDigest md5, MessageDigest sha, byte[] data, SecretKey master) {
            // At TLS 1.2 the whole handshake is signed, and the Signature hashes it.
            if (alg != null) {
                return data;
            }
            // For SSL 3.0, legacyHash mixes in the master secret with no sender. The result is 16
            // bytes of MD5, then 20 of SHA-1; non-RSA keys take bytes 16 to 36, the SHA-1 part
            // alone.
            byte[] hashes = legacyHash(version, md5, sha, null, master);
            return isRsa(keyAlgorithm) ? hashes : Arrays.copyOfRange(hashes, 16, 36);
        }

        boolean verify(ProtocolVersion version, HandshakeHash hash, PublicKey key, SecretKey master)
                throws GeneralSecurityException {
            // Reads the live hash. verifyWithDigests takes the state as separate arguments, for a
            // caller that kept it from before later messages were hashed.
            return verifyWithDigests(version, hash.getMd5(), hash.getSha(), hash.getData(), key, master);
        }

        /** The check from digests and handshake bytes saved earlier. */
        boolean verifyWithDigests(ProtocolVersion version, MessageDigest md5, MessageDigest sha, byte[] handshakeData,
                PublicKey key, SecretKey master) throws GeneralSecurityException {
            Signature verifier = getSignature(alg, key.getAlgorithm());
            verifier.initVerify(key);
            verifier.update(content(version, alg, key.getAlgorithm(), md5, sha, handshakeData, master));
            return verifier.verify(signature);
        }

        int messageType() {
            return 15;
        }

        int messageLength() {
            return signatureLength(alg, signature);
        }

        void writeBody(HandshakeOutput out) throws IOException {
            writeSignature(out, alg, signature);
        }

        void print(PrintStream s) {
            s.println("*** CertificateVerify" + (alg != null ? ", " + alg.getAlgorithmName() : ""));
        }
    }

    /** Finished (20): the verify data of the handshake so far. */
    static final class Finished extends HandshakeMessages {

        /**
         * The sender values that ssl3Hash mixes in for the client and server Finished under SSL
         * 3.0.
         */
        private static final byte[] CLIENT_SENDER = { 0x43, 0x4C, 0x4E, 0x54 };
        private static final byte[] SERVER_SENDER = { 0x53, 0x52, 0x56, 0x52 };

        private final ProtocolVersion version;
        private final CipherSuite suite;
        private final byte[] verifyData;

        /** sender: 1 client, 2 server. */
        Finished(ProtocolVersion version, HandshakeHash hash, int sender, SecretKey master, CipherSuite suite) {
            this.version = version;
            this.suite = suite;
            // The verify data is fixed from the hash as it stands now, so this message must be
            // built before its own bytes are hashed.
            verifyData = computeVerifyData(hash, sender, master);
        }

        Finished(ProtocolVersion version, HandshakeInput in, CipherSuite suite) throws IOException {
            this.version = version;
            this.suite = suite;
            // SSL 3.0 verify data is 36 bytes (MD5 16 + SHA-1 20); TLS uses the 12-byte PRF
            // output.
            verifyData = in.getBytes(version.v < ProtocolVersion.TLS10.v ? 36 : 12);
        }

        private byte[] computeVerifyData(HandshakeHash hash, int sender, SecretKey master) {
            if (version.v < ProtocolVersion.TLS10.v) {
                // SSL 3.0 takes the sender and master secret into both digests; no PRF is used.
                return legacyHash(version, hash.getMd5(), hash.getSha(), sender == 1 ? CLIENT_SENDER : SERVER_SENDER,
                        master);
            }
            byte[] seed;
            String hashName = null;
            if (version.v >= ProtocolVersion.TLS12.v) {
                // TLS 1.2 seeds the PRF with the handshake digest under the Finished hash. The PRF
                // hash is the suite's own, or SHA-256 when the suite names none.
                seed = hash.getFinishedHash();
                hashName = suite.prf == null ? null : suite.prf.getHashName();
                if (hashName == null) {
                    hashName = "SHA-256";
                }
            } else {
                // TLS 1.0 and 1.1 seed the PRF with MD5 || SHA-1 of the handshake and pass no hash
                // name.
                seed = legacyHash(version, hash.getMd5(), hash.getSha(), null, null);
            }
            String label = sender == 1 ? "client finished" : "server finished";
            // Produces 12 bytes, keyed by the master secret and labelled by sender.
            return Handshaker.prf(version, hashName, master.getEncoded(), label, seed, 12);
        }

        byte[] getVerifyData() {
            // Returns a copy, so callers cannot alter the bytes this message writes or compares.
            return verifyData.clone();
        }

        /** Whether the verify data is that of the handshake hash, sender and master secret. */
        boolean verify(HandshakeHash hash, int sender, SecretKey master) {
            // Recomputes from the current hash, so it must run before the received Finished is
            // added to the hash. MessageDigest.isEqual compares whole arrays, so a length mismatch
            // fails.
            return MessageDigest.isEqual(computeVerifyData(hash, sender, master), verifyData);
        }

        int messageType() {
            return 20;
        }

        int messageLength() {
            return verifyData.length;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            // The body is the raw verify data with no length prefix; the header carries its
            // length.
            out.write(verifyData, 0, verifyData.length);
        }

        void print(PrintStream s) {
            s.println("*** Finished");
            s.println("verify_data: " + Arrays.toString(verifyData));
            s.println("***");
        }
    }
}

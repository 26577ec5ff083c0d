/*
 * Holds one EC key pair, ephemeral or taken from a certificate, and computes the ECDH pre-master
 * secret with a peer key. Peer keys that arrive as bytes go through decodePoint onto this key's
 * own curve before the agreement. encodePoint produces the matching bytes for this side's public
 * key, so both directions use the fixed layout 0x04, X, Y, with each coordinate as long as the
 * field.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/** An ECDH key pair and its agreement. */
final class EcdhKeyAgreement {
    private final PrivateKey privateKey;
    private final ECPublicKey publicKey;

    /** An ephemeral key pair on a named curve (server). */
    EcdhKeyAgreement(int curveId, SecureRandom random) {
        // getCurveOid gives null for an id outside the three supported curves, so callers pass a
        // supported id.
        this(generate(new ECGenParameterSpec(EcCurveSelector.getCurveOid(curveId)), random));
    }

    /** The static key pair of a certificate (server, ECDH suites). */
    EcdhKeyAgreement(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        // The cast expects an EC public key; any other key type throws ClassCastException.
        this.publicKey = (ECPublicKey) publicKey;
    }

    /** An ephemeral key pair on the peer's curve (client). */
    EcdhKeyAgreement(ECParameterSpec params, SecureRandom random) {
        this(generate(params, random));
    }

    private EcdhKeyAgreement(KeyPair keyPair) {
        this(keyPair.getPrivate(), keyPair.getPublic());
    }

    private static KeyPair generate(AlgorithmParameterSpec params, SecureRandom random) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(params, random);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // Generation failures are unchecked ProviderException rather than handshake errors.
            throw new ProviderException("Could not generate an EC key pair", e);
        }
    }

    ECPublicKey getPublicKey() {
        return publicKey;
    }

    SecretKey getAgreedSecret(PublicKey peerPublicKey) throws IOException {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(privateKey);
            agreement.doPhase(peerPublicKey, true);
            // Unlike the DH secret, the ECDH secret keeps its leading zero bytes.
            return new SecretKeySpec(agreement.generateSecret(), "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            throw (SSLHandshakeException) new SSLHandshakeException("Could not generate the ECDH secret").initCause(e);
        }
    }

    /** The agreement with a peer key given as an uncompressed point on this key's curve. */
    SecretKey getAgreedSecret(byte[] encodedPoint) throws IOException {
        // Decoding uses this key's curve parameters, so the peer point is taken as lying on the
        // same curve.
        return getAgreedSecret(decodePoint(encodedPoint, publicKey.getParams()));
    }

    /** The uncompressed encoding of a public key's point. */
    static byte[] encodePoint(ECPublicKey key) {
        // For P-256 the field is 256 bits, giving 32-byte coordinates and a 65-byte encoding;
        // P-521 gives 66 and 133.
        int size = fieldSize(key.getParams());
        byte[] encoded = new byte[1 + 2 * size];
        encoded[0] = 4;
        ECPoint point = key.getW();
        putUnsigned(point.getAffineX(), encoded, 1, size);
        putUnsigned(point.getAffineY(), encoded, 1 + size, size);
        return encoded;
    }

    /** The public key of an uncompressed point on the curve. */
    static ECPublicKey decodePoint(byte[] encodedPoint, ECParameterSpec params) throws IOException {
        int size = fieldSize(params);
        // Only uncompressed points of exact length are accepted: prefix 4 and 1 + 2 × size bytes.
        if (encodedPoint.length != 1 + 2 * size || encodedPoint[0] != 4) {
            throw new SSLProtocolException("Invalid or unsupported EC point encoding");
        }
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(encodedPoint, 1, 1 + size));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(encodedPoint, 1 + size, encodedPoint.length));
        try {
            return (ECPublicKey) KeyFactory.getInstance("EC")
                    .generatePublic(new ECPublicKeySpec(new ECPoint(x, y), params));
        } catch (GeneralSecurityException e) {
            // A point the KeyFactory rejects becomes a handshake failure.
            throw (SSLHandshakeException) new SSLHandshakeException("Invalid EC public key").initCause(e);
        }
    }

    private static int fieldSize(ECParameterSpec params) {
        // Rounds bits up to whole bytes: (521 + 7) / 8 = 66.
        return (params.getCurve().getField().getFieldSize() + 7) / 8;
    }

    /** Writes value as an unsigned big-endian number of exactly size bytes. */
    private static void putUnsigned(BigInteger value, byte[] target, int offset, int size) {
        byte[] bytes = value.toByteArray();
        // toByteArray may add a sign byte: a 32-byte coordinate with its high bit set yields 33
        // bytes, so one is skipped. A shorter value is placed right-aligned, leaving the new
        // array's zero bytes in front.
        int skip = bytes.length > size ? bytes.length - size : 0;
        System.arraycopy(bytes, skip, target, offset + size - (bytes.length - skip), bytes.length - skip);
    }
}

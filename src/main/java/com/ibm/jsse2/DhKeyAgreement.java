/*
 * Holds one Diffie-Hellman key pair for a handshake and computes the shared secret with the peer's
 * public value. The server builds a pair from a key size, the client from the modulus and base the
 * server sent. Both paths go through generate and then the private constructor, which copies the
 * group and public value out of the generated public key so the getters can send them.
 * getAgreedSecret is then called with the peer's value to give the pre-master secret.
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
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/** An ephemeral Diffie-Hellman key pair and its agreement. */
final class DhKeyAgreement {
    private final PrivateKey privateKey;
    private final BigInteger modulus;
    private final BigInteger base;
    private final BigInteger publicKey;

    /** A new group of keySize bits (server): the platform's precomputed group of that size. */
    DhKeyAgreement(int keySize, SecureRandom random) {
        // Passing null parameters makes generate initialise by size alone.
        this(generate(keySize, null, random));
    }

    /** A key pair in the peer's group (client). */
    DhKeyAgreement(BigInteger modulus, BigInteger base, SecureRandom random) {
        // The size 0 is unused, since generate takes the parameter branch whenever params is
        // non-null.
        this(generate(0, new DHParameterSpec(modulus, base), random));
    }

    private DhKeyAgreement(KeyPair keyPair) {
        DHPublicKey dhPublic = (DHPublicKey) keyPair.getPublic();
        privateKey = keyPair.getPrivate();
        modulus = dhPublic.getParams().getP();
        base = dhPublic.getParams().getG();
        publicKey = dhPublic.getY();
    }

    private static KeyPair generate(int keySize, DHParameterSpec params, SecureRandom random) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DiffieHellman");
            if (params != null) {
                generator.initialize(params, random);
            } else {
                generator.initialize(keySize, random);
            }
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // A missing algorithm or an unusable size or group is reported unchecked as
            // ProviderException, not as a handshake failure.
            throw new ProviderException("Could not generate a DH key pair", e);
        }
    }

    BigInteger getModulus() {
        return modulus;
    }

    BigInteger getBase() {
        return base;
    }

    BigInteger getPublicKey() {
        return publicKey;
    }

    /** The pre-master secret (leading zero bytes stripped), as a "TlsPremasterSecret" key. */
    SecretKey getAgreedSecret(BigInteger peerPublicKey, boolean checkKey) throws IOException {
        // With checkKey the peer value must lie in 2..p-2: for p = 23, the values 0, 1, 22 and
        // above are refused before any agreement.
        if (checkKey && (peerPublicKey.compareTo(BigInteger.ONE) <= 0
                || peerPublicKey.compareTo(modulus.subtract(BigInteger.ONE)) >= 0)) {
            throw new SSLHandshakeException("Invalid DH public key");
        }
        byte[] secret;
        try {
            PublicKey peerKey = KeyFactory.getInstance("DiffieHellman")
                    .generatePublic(new DHPublicKeySpec(peerPublicKey, modulus, base));
            KeyAgreement agreement = KeyAgreement.getInstance("DiffieHellman");
            agreement.init(privateKey);
            agreement.doPhase(peerKey, true);
            secret = agreement.generateSecret();
        } catch (GeneralSecurityException e) {
            throw (SSLHandshakeException) new SSLHandshakeException("Could not generate the DH secret").initCause(e);
        }
        // Leading zero bytes are dropped: a secret {0, 0, 5, 7} gives start 2 and the key {5, 7}.
        int start = 0;
        while (start < secret.length && secret[start] == 0) {
            start++;
        }
        // An all-zero secret, where start reaches the length, is refused instead of returning an
        // empty key.
        if (start == secret.length) {
            throw new SSLHandshakeException("Invalid DH secret");
        }
        return new SecretKeySpec(Arrays.copyOfRange(secret, start, secret.length), "TlsPremasterSecret");
    }
}

package com.ibm.jsse2;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The server's ephemeral RSA keys (RSA_EXPORT key exchange), made on first use
 * and kept for reuse.
 */
final class EphemeralKeyManager {

    private KeyPair exportKeys;
    private KeyPair keys;

    /** A 512-bit RSA key pair for export, else 1024-bit; null if none can be made. */
    synchronized KeyPair getRsaKeyPair(boolean export, SecureRandom random) {
        if (export) {
            if (exportKeys == null) {
                exportKeys = generate(512, random);
            }
            return exportKeys;
        }
        if (keys == null) {
            keys = generate(1024, random);
        }
        return keys;
    }

    private static KeyPair generate(int bits, SecureRandom random) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits, random);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException | InvalidParameterException e) {
            return null;
        }
    }
}

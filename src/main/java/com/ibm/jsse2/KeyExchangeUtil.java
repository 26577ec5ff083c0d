package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A TLS 1.2 signature-and-hash algorithm (RFC 5246 7.4.1.4.1) and the look-ups
 * over them; a null collection means no restriction.
 */
final class KeyExchangeUtil {

    private static final int RSA = 1;
    private static final int DSA = 2;
    private static final int ECDSA = 3;

    /** Hash ids 1 to 6: the names in signature algorithm names, and the JCA digest names. */
    private static final String[] HASH_NAMES = { "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };
    private static final String[] HASH_JCA_NAMES = { "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
    /** Signature ids 1 to 3. */
    private static final String[] SIGNATURE_NAMES = { "RSA", "DSA", "ECDSA" };

    /** The canonical instances, indexed [hash - 1][signature - 1]. */
    private static final KeyExchangeUtil[][] KNOWN = new KeyExchangeUtil[HASH_NAMES.length][SIGNATURE_NAMES.length];

    static {
        for (int h = 0; h < HASH_NAMES.length; h++) {
            for (int s = 0; s < SIGNATURE_NAMES.length; s++) {
                KNOWN[h][s] = new KeyExchangeUtil(h + 1, s + 1, HASH_NAMES[h] + "with" + SIGNATURE_NAMES[s]);
            }
        }
    }

    /** What this side supports, in preference order, when the platform has the signature. */
    private static final List<KeyExchangeUtil> SUPPORTED = supported(
            KNOWN[3][RSA - 1], KNOWN[4][RSA - 1], KNOWN[5][RSA - 1],
            KNOWN[3][ECDSA - 1], KNOWN[4][ECDSA - 1], KNOWN[5][ECDSA - 1],
            KNOWN[1][RSA - 1], KNOWN[1][ECDSA - 1], KNOWN[1][DSA - 1], KNOWN[3][DSA - 1],
            KNOWN[0][RSA - 1]);

    /** The wire values. */
    final int hash;
    final int signature;
    private final String name;

    private KeyExchangeUtil(int hash, int signature, String name) {
        this.hash = hash;
        this.signature = signature;
        this.name = name;
    }

    private static List<KeyExchangeUtil> supported(KeyExchangeUtil... algorithms) {
        List<KeyExchangeUtil> list = new ArrayList<KeyExchangeUtil>();
        for (KeyExchangeUtil algorithm : algorithms) {
            try {
                Signature.getInstance(algorithm.name);
                list.add(algorithm);
            } catch (GeneralSecurityException e) {
                // not available on this platform
            }
        }
        return Collections.unmodifiableList(list);
    }

    /** The JCA signature name, e.g. SHA256withRSA. */
    String getAlgorithmName() {
        return name;
    }

    /** The algorithm of the wire values; an unknown pair gives an instance that is never supported. */
    static KeyExchangeUtil valueOf(int hash, int signature) {
        if (hash >= 1 && hash <= HASH_NAMES.length && signature >= 1 && signature <= SIGNATURE_NAMES.length) {
            return KNOWN[hash - 1][signature - 1];
        }
        return new KeyExchangeUtil(hash, signature, "Unknown (hash:" + hash + ", signature:" + signature + ")");
    }

    /** The algorithms this side supports under the constraints (null: all). */
    static Collection<KeyExchangeUtil> getSupportedAlgorithms(AlgorithmConstraints constraints) {
        List<KeyExchangeUtil> list = new ArrayList<KeyExchangeUtil>();
        for (KeyExchangeUtil algorithm : SUPPORTED) {
            if (isPermitted(algorithm, constraints)) {
                list.add(algorithm);
            }
        }
        return list;
    }

    /** Those of the peer's algorithms this side supports under the constraints. */
    static Collection<KeyExchangeUtil> getPermittedAlgorithms(AlgorithmConstraints constraints, Collection algorithms) {
        if (algorithms == null) {
            return getSupportedAlgorithms(constraints);
        }
        List<KeyExchangeUtil> list = new ArrayList<KeyExchangeUtil>();
        for (Object element : algorithms) {
            KeyExchangeUtil algorithm = (KeyExchangeUtil) element;
            if (SUPPORTED.contains(algorithm) && isPermitted(algorithm, constraints) && !list.contains(algorithm)) {
                list.add(algorithm);
            }
        }
        return list;
    }

    /** The preferred algorithm for signing with key whose algorithm is keyAlgorithm ("RSA", "DSA", "EC"); null when none fits. */
    static KeyExchangeUtil getPreferableAlgorithm(Collection algorithms, String keyAlgorithm, PrivateKey key) {
        Collection candidates = algorithms == null ? SUPPORTED : algorithms;
        int wanted = signatureOf(keyAlgorithm);
        if (wanted < 0) {
            if (key == null) {
                return candidates.isEmpty() ? null : (KeyExchangeUtil) candidates.iterator().next();
            }
            wanted = signatureOf(key.getAlgorithm());
        }
        for (Object element : candidates) {
            KeyExchangeUtil algorithm = (KeyExchangeUtil) element;
            if (algorithm.signature == wanted) {
                return algorithm;
            }
        }
        return null;
    }

    /** The JCA names of the hashes of the algorithms, e.g. SHA-256. */
    static Set<String> getHashAlgorithms(Collection algorithms) {
        Collection source = algorithms == null ? SUPPORTED : algorithms;
        Set<String> hashes = new LinkedHashSet<String>();
        for (Object element : source) {
            String hashName = getHashAlgorithmName((KeyExchangeUtil) element);
            if (hashName != null) {
                hashes.add(hashName);
            }
        }
        return hashes;
    }

    /** The JCA digest name of the algorithm's hash; null when unknown. */
    static String getHashAlgorithmName(KeyExchangeUtil algorithm) {
        if (algorithm == null || algorithm.hash < 1 || algorithm.hash > HASH_JCA_NAMES.length) {
            return null;
        }
        return HASH_JCA_NAMES[algorithm.hash - 1];
    }

    private static boolean isPermitted(KeyExchangeUtil algorithm, AlgorithmConstraints constraints) {
        return constraints == null
                || constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), algorithm.name, null);
    }

    /** The signature id for a key algorithm name; -1 when none. */
    private static int signatureOf(String keyAlgorithm) {
        if (keyAlgorithm == null) {
            return -1;
        } else if (keyAlgorithm.equalsIgnoreCase("RSA")) {
            return RSA;
        } else if (keyAlgorithm.equalsIgnoreCase("DSA")) {
            return DSA;
        } else if (keyAlgorithm.equalsIgnoreCase("EC") || keyAlgorithm.equalsIgnoreCase("ECDSA")) {
            return ECDSA;
        }
        return -1;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof KeyExchangeUtil
                && ((KeyExchangeUtil) other).hash == hash && ((KeyExchangeUtil) other).signature == signature;
    }

    @Override
    public int hashCode() {
        return (hash << 8) | signature;
    }

    @Override
    public String toString() {
        return name;
    }
}

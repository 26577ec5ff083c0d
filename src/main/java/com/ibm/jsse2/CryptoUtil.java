package com.ibm.jsse2;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHKey;

/**
 * Access to the JCA services the provider uses.
 */
final class CryptoUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(transformation, e);
        }
    }

    static SecureRandom getSecureRandom() {
        return RANDOM;
    }

    /** The digest of a peer certificate kept to compare it across renegotiations (MD5). */
    static MessageDigest newCertHashDigest() {
        return getDigest("MD5");
    }

    static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /** The size in bits of an RSA, DSA, DH or EC key; -1 when unknown. */
    static int getKeySize(Key key) {
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        } else if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
            return ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof DHKey) {
            return ((DHKey) key).getParams().getP().bitLength();
        } else if (key instanceof ECKey) {
            return ((ECKey) key).getParams().getOrder().bitLength();
        }
        return -1;
    }

    /** Whether the platform has the named curve of the OID. */
    static boolean isCurveAvailable(String oid) {
        try {
            AlgorithmParameters.getInstance("EC").init(new ECGenParameterSpec(oid));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

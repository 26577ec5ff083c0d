/*
 * Computes the per-record MAC for one direction and keeps that direction's sequence number. The
 * constructor picks the construction from the MAC algorithm and the version: none, the SSL 3.0
 * keyed-hash scheme on a MessageDigest, or a JCE HMAC. computeMac then feeds in a header built
 * from the current sequence number, type, version and length, followed by the record bytes.
 * Records must be MACed in the order they are sent or received, because each non-simulated call
 * advances the counter.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The MAC of one direction of a connection: HMAC for TLS, the MD5/SHA-1
 * construction of SSL 3.0, and the record sequence number.
 */
final class CipherSpec {

    /**
     * A spec with no MAC: computeMac on it returns null and never moves its counter.
     */
    static final CipherSpec NULL = new CipherSpec();

    private final CipherSuite.MacAlg macAlg;
    private final ProtocolVersion version;
    private final Mac mac;
    private final MessageDigest digest;
    private final byte[] secret;
    private final SequenceCounter sequence = new SequenceCounter();

    private CipherSpec() {
        macAlg = CipherSuite.M_NULL;
        version = ProtocolVersion.NULL;
        mac = null;
        digest = null;
        secret = null;
    }

    CipherSpec(ProtocolVersion version, CipherSuite.MacAlg macAlg, SecretKey key) throws java.security.GeneralSecurityException {
        this.macAlg = macAlg;
        this.version = version;
        this.secret = key.getEncoded();
        if (macAlg == CipherSuite.M_NULL) {
            mac = null;
            digest = null;
        } else if (version == ProtocolVersion.SSL30) {
            mac = null;
            digest = MessageDigest.getInstance(macAlg.hashName);
        } else {
            // Removing the dash from the hash name gives the JCE HMAC name: "SHA-1" becomes
            // "HmacSHA1", "SHA-256" becomes "HmacSHA256", and "MD5" becomes "HmacMD5".
            String name = "Hmac" + macAlg.hashName.replace("-", "");
            mac = Mac.getInstance(name);
            mac.init(new SecretKeySpec(secret, name));
            digest = null;
        }
    }

    int getMacSize() {
        return macAlg.size;
    }

    /** The block length of the MAC's hash, for the equal-time MAC check. */
    int getBlockSize() {
        return 64;
    }

    /** The smallest padding the MAC's hash adds to its last block. */
    int getIvSize() {
        return 9;
    }

    /**
     * The MAC of a record. A simulated MAC does the same work but does not
     * advance the sequence number.
     */
    byte[] computeMac(byte type, byte[] data, int offset, int length, boolean simulated) {
        if (macAlg == CipherSuite.M_NULL) {
            return null;
        }
        byte[] header = header(type, length);
        byte[] result;
        if (mac != null) {
            mac.update(header);
            mac.update(data, offset, length);
            result = mac.doFinal();
        } else {
            // SSL 3.0 pads the secret to a fixed byte count per hash, 48 for the 16-byte MD5 and
            // 40 otherwise. The inner hash covers secret, 0x36 pad, header and data, and that
            // result is hashed again under the secret and the 0x5c pad.
            int padLength = macAlg.size == 16 ? 48 : 40;
            digest.update(secret);
            digest.update(pad(0x36, padLength));
            digest.update(header);
            digest.update(data, offset, length);
            byte[] inner = digest.digest();
            digest.update(secret);
            digest.update(pad(0x5c, padLength));
            result = digest.digest(inner);
        }
        if (!simulated) {
            sequence.increment();
        }
        return result;
    }

    byte[] computeMac(byte type, ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        // Reads through a duplicate so that the caller's buffer position stays where it was.
        data.duplicate().get(bytes);
        return computeMac(type, bytes, 0, bytes.length, false);
    }

    private byte[] header(byte type, int length) {
        boolean tls = version != ProtocolVersion.SSL30;
        byte[] header = new byte[tls ? 13 : 11];
        System.arraycopy(sequence.getBytes(), 0, header, 0, 8);
        header[8] = type;
        if (tls) {
            header[9] = version.major;
            header[10] = version.minor;
        }
        header[header.length - 2] = (byte) (length >> 8);
        header[header.length - 1] = (byte) length;
        return header;
    }

    private static byte[] pad(int value, int length) {
        byte[] pad = new byte[length];
        java.util.Arrays.fill(pad, (byte) value);
        return pad;
    }
}

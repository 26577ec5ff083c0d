/*
 * Checks the record layer directly by writing one application data record (type 23, TLS 1.1) with
 * a SHA MAC and either AES-128 or the NULL cipher. It then reads the record back through
 * SSLInputRecord using the same keys and algorithms. The round trip must return the data
 * unchanged. A flipped MAC byte, altered CBC padding or a body too short for CBC must raise
 * BadPaddingException. A wrong record version must raise SSLException, and an oversized length
 * must raise SSLProtocolException.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

/** The record layer's rules: MAC and CBC padding checks, record versions and lengths. */
class RecordLayerTest {

    private static final byte[] DATA = "application data of a record".getBytes();
    private final SecretKeySpec macKey = new SecretKeySpec(new byte[20], "MAC");
    private final SecretKeySpec aesKey = new SecretKeySpec(new byte[16], "AES");

    /**
     * Queues the data, then send adds the MAC and encrypts through a cipher box made for writing;
     * the bytes written to out are the whole record, header included.
     */
    private byte[] write(CipherSuite.CipherSuiteInfo cipher, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HandshakeMessage record = new HandshakeMessage((byte) 23, ProtocolVersion.TLS11, out);
        record.put(data, 0, data.length);
        record.send(new CipherSpec(ProtocolVersion.TLS11, CipherSuite.M_SHA, macKey), box(cipher, true));
        return out.toByteArray();
    }

    /**
     * Parses one record from the bytes, then verifies and decrypts it with a cipher box made for
     * reading before returning the plaintext.
     */
    private byte[] read(CipherSuite.CipherSuiteInfo cipher, byte[] bytes) throws Exception {
        SSLInputRecord record = new SSLInputRecord();
        record.readRecord(new ByteArrayInputStream(bytes), null);
        record.decryptRecord(new CipherSpec(ProtocolVersion.TLS11, CipherSuite.M_SHA, macKey), box(cipher, false));
        return record.readAllBytes();
    }

    /**
     * The NULL cipher takes no key. The flag chooses the direction, so write and read get matching
     * boxes.
     */
    private SslCipherBox box(CipherSuite.CipherSuiteInfo cipher, boolean encrypt) throws Exception {
        return SslCipherBox.getInstance(ProtocolVersion.TLS11, cipher, cipher == CipherSuite.NULL ? null : aesKey,
                null, new SecureRandom(), encrypt);
    }

    @Test
    void protectedRecordReadsBackAndTamperingIsRefused() throws Exception {
        assertArrayEquals(DATA, read(CipherSuite.AES_128, write(CipherSuite.AES_128, DATA)));
        assertArrayEquals(DATA, read(CipherSuite.NULL, write(CipherSuite.NULL, DATA)));

        byte[] brokenMac = write(CipherSuite.NULL, DATA);
        // With the NULL cipher the record ends with its MAC, so flipping the last bit breaks the
        // MAC, and that is reported as BadPaddingException.
        brokenMac[brokenMac.length - 1] ^= 1;
        assertThrows(BadPaddingException.class, () -> read(CipherSuite.NULL, brokenMac));

        // the block before the last decides the padding bytes
        byte[] brokenPadding = write(CipherSuite.AES_128, DATA);
        // In CBC, changing a ciphertext byte changes the same byte of the next plaintext block.
        // The byte at length - 17 ends the next-to-last block, so XOR 0x55 there corrupts the
        // final plaintext byte, the padding length.
        brokenPadding[brokenPadding.length - 17] ^= 0x55;
        assertThrows(BadPaddingException.class, () -> read(CipherSuite.AES_128, brokenPadding));

        // a CBC record shorter than IV, MAC and padding
        byte[] tooShort = { 23, 3, 2, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // The header declares 16 bytes and 16 follow: a single AES block, which the IV alone would
        // fill.
        assertThrows(BadPaddingException.class, () -> read(CipherSuite.AES_128, tooShort));
    }

    @Test
    void recordVersionsAndLengthsAreChecked() {
        // Version bytes 2,0 name SSL 2.0, which this record reader refuses.
        byte[] sslV2Version = { 23, 2, 0, 0, 1, 0 };
        assertThrows(SSLException.class, () -> read(CipherSuite.NULL, sslV2Version));
        // Version bytes 3,4 name TLS 1.3, which is refused at the record layer as well.
        byte[] tls13Version = { 23, 3, 4, 0, 1, 0 };
        assertThrows(SSLException.class, () -> read(CipherSuite.NULL, tls13Version));
        // Length 0x8215 is 33301 bytes; the header alone is enough for refusal, and no body
        // follows.
        byte[] overlong = { 23, 3, 3, (byte) 0x82, 0x15 };
        assertThrows(SSLProtocolException.class, () -> read(CipherSuite.NULL, overlong));
    }
}

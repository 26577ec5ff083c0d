/*
 * Wraps a JCE Cipher to protect TLS record payloads, in both byte-array and ByteBuffer forms, for
 * the NULL suite, block or stream suites, and GCM suites. getInstance returns either the shared
 * NULL instance or a new box whose cipher is initialized once, for encryption or for decryption.
 * encrypt/encryptBuffer and decrypt/decryptBuffer then pass data through unchanged, add or strip
 * the explicit IV and padding around cipher.update, or hand GCM records to the record methods.
 * Those methods re-initialize the cipher for each record with a nonce built from the fixed IV and
 * 8 random bytes, plus AAD built from a sequence counter that each completed record advances, so
 * records must be processed in order. dispose finishes the cipher and releases the key's
 * resources.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

final class SslCipherBox {

    /**
     * Shared instance that getInstance returns for the NULL suite; because its cipher is null,
     * every encrypt and decrypt method returns the input length without touching the data. Static
     * fields initialize in textual order, so this runs before STRING_TABLE exists; the no-argument
     * constructor must therefore not read the table.
     */
    static final SslCipherBox nullInstance = new SslCipherBox();
    /**
     * When null, all hex dumps and provider traces below are skipped, whatever Debug.isOn would
     * report.
     */
    private final static Debug debug = Debug.getInstance(unmaskString(unmaskChars("")));

    /**
     * Decides whether an explicit CBC IV is prepended and stripped (TLS 1.1 and later) and whether
     * pad contents are checked (TLS 1.0 and later), and supplies the major and minor bytes of the
     * GCM AAD.
     */
    private final ProtocolVersion version;

    // null for the NULL cipher
    private final Cipher cipher;

    /**
     * Kept because the GCM methods re-initialize the cipher for every record, and because dispose
     * releases it.
     */
    private final SecretKey key;

    /**
     * Cipher block size, forced to 0 when the cipher reports 1; zero turns off padding and
     * explicit-IV handling in the non-GCM paths.
     */
    private int blockSize;

    /**
     * Copied from the suite info and read only by hasExplicitIv and isRecordLengthOk.
     */
    private final boolean explicitIv;

    /**
     * Supplies the explicit CBC IVs and the 8-byte explicit part of each GCM nonce.
     */
    private SecureRandom random;

    // IV spec
    private AlgorithmParameterSpec ivSpec;
    // record sequence number, used with GCM only
    private SequenceCounter sequence;

    // GCM tag length in bytes
    static final int TAG_LENGTH = 16;

    /**
     * Constructs the NULL cipher instance.
     */
    private SslCipherBox() {
        version = ProtocolVersion.NULL;
        cipher = null;
        explicitIv = false;
        key = null;
    }

    /**
     * Construct a new CipherBox based on the selected cipher suite,
     * protocol version, key, and iv.
     */
    private SslCipherBox(ProtocolVersion protocolVersion,
            CipherSuite.CipherSuiteInfo cipherSuiteInfo, SecretKey secretKey,
            IvParameterSpec iv, SecureRandom rand, boolean encrypt)
                    throws NoSuchAlgorithmException {
        // Every failure except NoSuchAlgorithmException, including an ExceptionInInitializerError,
        // is rethrown as NoSuchAlgorithmException carrying the suite info. getInstance callers
        // therefore only need to handle that one type.
        try {
            // init
            cipher = CryptoUtil.getCipher(cipherSuiteInfo.algorithm);
            // The mode is fixed for the non-GCM cipher, so a box either encrypts or decrypts,
            // never both.
            int cipherMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            key = secretKey;

            explicitIv = cipherSuiteInfo.explicitIv;
            this.version = protocolVersion;
            this.random = rand;
            // A null SecureRandom is allowed; CryptoUtil's instance is used instead.
            if (rand == null) {
                this.random = CryptoUtil.getSecureRandom();
            }

            // for TLS v1.1 or later, use zero IV
            if ((iv == null) && (cipherSuiteInfo.ivLength != 0) &&
                    (cipherMode == Cipher.DECRYPT_MODE) &&
                    (protocolVersion.v >= ProtocolVersion.TLS11.v)) {
                // Under CBC, a wrong IV damages only the first decrypted block. On TLS 1.1+ that
                // block is the explicit IV, which decrypt and decryptBuffer discard, so a cached
                // zero IV is enough when the caller gives none.
                iv = zeroIvSpec(cipherSuiteInfo.ivLength);
            }
            this.ivSpec = iv;

            // A non-GCM cipher is initialized only here; later update calls continue the same
            // cipher state from record to record, so records must pass through in order.
            if (!isGcm(cipher)) {
                cipher.init(cipherMode, key, ivSpec, random);
                // Debug trace of the chosen algorithm and provider.
                if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[19])) {
                    System.out.println(STRING_TABLE[18] + cipherSuiteInfo.algorithm +
                            STRING_TABLE[20] + cipher.getProvider());
                }
            } else {
                /*
                 * init GCM mode with a placeholder spec; the real nonce and
                 * AAD are set for each record.
                 */
                byte[] dummyIv = new byte[0];
                // The GCM init uses placeholder values only so that a bad key or missing provider
                // fails here, inside the constructor's try. Every GCM record calls init again with
                // its real nonce and AAD.
                byte[] dummyAad = {1, 1, 1, 1, 1, 1};
                GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH * 8, dummyIv);
                gcmSpec.setAAD(dummyAad, 0, dummyAad.length);
                cipher.init(cipherMode, key, gcmSpec);
            }

            // getBlockSize is read after init, whichever branch ran.
            blockSize = cipher.getBlockSize();
            if (blockSize == 1) {
                blockSize = 0;
            }

            // sequence counter only for GCM with TLS 1.1 or later
            if (protocolVersion.v >= ProtocolVersion.TLS11.v) {
                // The counter exists only for GCM on TLS 1.1 or later. The GCM record methods read
                // it, so they rely on both conditions holding.
                if (isGcm(cipher)) {
                    sequence = new SequenceCounter();
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(STRING_TABLE[22] + cipherSuiteInfo, e);
        } catch (ExceptionInInitializerError e) {
            throw new NoSuchAlgorithmException(STRING_TABLE[22] + cipherSuiteInfo, e);
        }
    } // constructor for non-null

    /**
     * Availability is checked before the NULL test, so even the NULL suite is refused when it is
     * marked unavailable. The NULL test is an identity comparison with CipherSuite.NULL.
     */
    static SslCipherBox getInstance(ProtocolVersion protocolVersion,
            CipherSuite.CipherSuiteInfo cipherSuiteInfo, SecretKey secretKey,
            IvParameterSpec iv, SecureRandom rand, boolean encrypt)
                    throws NoSuchAlgorithmException {
       if (cipherSuiteInfo.isAvailable == false) {
          throw new NoSuchAlgorithmException(STRING_TABLE[8] + cipherSuiteInfo);
       }

       if (cipherSuiteInfo == CipherSuite.NULL) {
           return nullInstance;
       }
       return new SslCipherBox(protocolVersion, cipherSuiteInfo, secretKey,
               iv, rand, encrypt);
    }
    // Table of spec zero IVs for TLS1.1+ implicit IV spec.
    private static Hashtable<Integer, IvParameterSpec> ivCache = null;
    /**
     * The Hashtable is created lazily and keyed by IV length, so repeated calls with, say, 16
     * return the same IvParameterSpec object.
     */
    private static IvParameterSpec zeroIvSpec(int ivLength) {
        if (ivCache == null) {
            ivCache = new Hashtable<Integer, IvParameterSpec>(5);
        }
        IvParameterSpec ivSpec = ivCache.get(ivLength);
        if (ivSpec == null) {
            // create new zero IV spec.
            ivSpec = new IvParameterSpec(new byte[ivLength]);
            ivCache.put(ivLength, ivSpec);
        }
        return ivSpec;
    }

    // encrypts in place, returns the encrypted length
    int encrypt(byte[] pkt, int offset, int len, byte type) {
        // NULL cipher: the caller sends the bytes as they are.
        if (cipher == null) {
            return len;    // NULL cipher
        }

        if (isGcm(cipher)) {
            return encryptRecord(pkt, offset, len, type);
        }

        try {
            // Example on TLS 1.1 with blockSize 16 and len 37: the data shifts right 16 bytes, a
            // random IV fills the gap (len 53), and addPadding rounds 54 up to 64 by writing 11
            // bytes of value 10. The method returns 64. The array must already have room past len
            // for the IV and the padding.
            if (blockSize != 0) {     // PAD
                if (version.v >= ProtocolVersion.TLS11.v) {
                   byte[] newIV = new byte[blockSize];   // IV
                   random.nextBytes(newIV);
                   System.arraycopy(pkt, offset, pkt, offset + newIV.length,
                           len);
                   System.arraycopy(newIV, 0, pkt, offset, newIV.length);
                   len += newIV.length;
                }
                len = addPadding(pkt, offset, len, blockSize);
            } //END of PAD

            if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[5])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(STRING_TABLE[7] + len);
                dumpHexRange(hd, pkt, offset, len);
            }

            // The padded data is a whole number of blocks, so update on the same array is expected
            // to return exactly len. Any other count raises a RuntimeException naming the
            // provider.
            int outLen = cipher.update(pkt, offset, len, pkt, offset);
            if (outLen != len) {
                throw new RuntimeException(STRING_TABLE[4] +
                          cipher.getProvider().getName());
            }
            return outLen;
        } catch (ShortBufferException e) {
            // not expected, rethrown as unchecked
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    // encrypts in place, returns the encrypted length
    int encryptBuffer(ByteBuffer pkt, Byte contentType) {
        // len is read first, so the NULL path reports the full remaining count and then marks the
        // buffer as consumed by moving position to limit.
        int len = pkt.remaining();
        if (cipher == null) {
            pkt.position(pkt.limit());
            return len;    // NULL cipher
        }

        if (isGcm(cipher)) {
            // The Byte is unboxed here.
            return encryptGcmBuffer(pkt, contentType.byteValue());
        }

        try {
            int pos = pkt.position();
            if (blockSize != 0) {
                // The buffer's capacity must allow the limit to grow by blockSize for the IV and
                // then up to another block for padding.
                if (version.v >= ProtocolVersion.TLS11.v) {
                    byte[] newIV = new byte[blockSize];
                    random.nextBytes(newIV);
                    int dstSize = pkt.limit();
                    // A heap buffer is shifted inside its backing array, offset by arrayOffset. A
                    // direct buffer is copied out and written back blockSize bytes further on.
                    if (pkt.hasArray()) {
                        int pktOffset = pkt.arrayOffset();
                        byte[] dst = pkt.array();
                        System.arraycopy(dst, pos+pktOffset, dst,
                            pos+pktOffset+newIV.length, dstSize-pos);
                        dstSize += newIV.length;
                        pkt.limit(dstSize);
                    } else {
                        byte[] dst = new byte[dstSize-pos];
                        pkt.get(dst, 0, dstSize-pos);
                        pkt.position(pos + newIV.length);
                        dstSize += newIV.length;
                        pkt.limit(dstSize);
                        pkt.put(dst);
                    }
                    // The IV is written at the original position, and position is reset so that
                    // padding is computed over IV plus data.
                    pkt.position(pos);
                    pkt.put(newIV);
                    pkt.position(pos);
                }
                // addPadding leaves position and limit at the end of the padding, so the next line
                // rewinds position to where the cipher must start reading.
                len = addPadding(pkt, blockSize);
                pkt.position(pos);
            }
            if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[5])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(STRING_TABLE[7] + len);
                dumpHexBuffer(hd, pkt);
                // Restores the position after dumpHexBuffer so that update still reads from the
                // start.
                pkt.position(pos);
            }
            // The duplicate shares content but has its own position. update reads through srcPkt
            // and writes through pkt over the same bytes, and afterwards both positions must
            // match, as the next check requires.
            ByteBuffer srcPkt = pkt.duplicate();
            int outLen = cipher.update(srcPkt, pkt);
            if (pkt.position() != srcPkt.position()) {
                throw new RuntimeException(STRING_TABLE[6]);
            }
            if (outLen != len) {
                throw new RuntimeException(STRING_TABLE[4] +
                          cipher.getProvider().getName());
            }
            return outLen;
        } catch (ShortBufferException e) {
            // not expected, rethrown as unchecked
            RuntimeException exc = new RuntimeException(e.toString());
            exc.initCause(e);
            throw exc;
        }
    }

    // Encrypt operation for general AEAD mode cipher suites for is to be
    // done in this method. As of now GCM is the only mode used.
    int encryptGcmBuffer(ByteBuffer pkt, byte contentType) {
        // The output layout is the 8-byte explicit nonce, then the ciphertext, then the 16-byte
        // tag. For example, 100 plaintext bytes become 124, and the limit is raised to oldPos +
        // 124, so capacity must allow 24 extra bytes.
        int oldPos = pkt.position();
        int len = pkt.remaining();
        int limit = pkt.limit();

        byte[] eIV = new byte[8];
        random.nextBytes(eIV);
        // The AAD length field carries the plaintext length, not the record length.
        byte[] aad = buildAad(sequence.getBytes(), contentType, len);
        byte[] nonce = buildNonce(((IvParameterSpec) ivSpec).getIV(), eIV);

        // Absolute gets copy the plaintext without moving the buffer's position.
        byte[] temp = new byte[limit - oldPos];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = pkt.get(oldPos + i);
        }

        if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[5])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRING_TABLE[11]);
            dumpHex(hd, nonce);
            System.out.println(STRING_TABLE[13]);
            dumpHex(hd, aad);
            System.out.println(STRING_TABLE[10] + len);
            dumpHex(hd, temp);
        }

        byte[] tmpPkt = new byte[limit - oldPos + TAG_LENGTH];

        GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
        gcmSpec.setAAD(aad, 0, aad.length);

        try {
            // A fresh init with the per-record nonce is required before each doFinal. Any failure
            // becomes a RuntimeException carrying only the message, and the sequence is then not
            // advanced.
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);

            cipher.doFinal(temp, 0, temp.length, tmpPkt, 0);

            if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[5])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(STRING_TABLE[12]);
                dumpHex(hd, tmpPkt);
            }

        } catch (Exception e) {
            throw new RuntimeException(STRING_TABLE[14] + e.getMessage());
        }

        // set return buffer
        byte[] out = new byte[tmpPkt.length + eIV.length];
        // The explicit nonce goes in front of the ciphertext and tag so the peer can rebuild the
        // nonce.
        System.arraycopy(eIV, 0, out, 0, eIV.length);
        System.arraycopy(tmpPkt, 0, out, eIV.length, tmpPkt.length);

        // update sequence
        sequence.increment();

        // update the in place ByteBuffer and its position and limit
        limit = oldPos + out.length;
        // Sets the limit before put so the longer output fits, and leaves position equal to the
        // new limit.
        pkt.limit(limit);
        pkt.position(oldPos);
        pkt.put(out, 0, out.length);
        pkt.position(limit);
        return out.length;
    }

    // decrypts in place, returns the plaintext length without padding
    // and explicit IV
    int decrypt(byte[] pkt, int offset, int len, int tagLen, byte contentType)
        throws BadPaddingException {
        // NULL cipher: the plaintext is the input as it stands.
        if (cipher == null) {
            return len; // NULL cipher
        }
        if (isGcm(cipher)) {
            return decryptRecord(pkt, offset, len, contentType);
        }
        try {
            // tagLen is the MAC length that must remain after padding is removed; checkPadding
            // enforces it.
            int outLen = cipher.update(pkt, offset, len, pkt, offset);
            if (outLen != len) {
                throw new RuntimeException(STRING_TABLE[4] +
                          cipher.getProvider().getName());
            }
            if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[5])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                dumpHexRange(hd, pkt, offset, outLen);
            }
            if (blockSize != 0) { // CBC mode
                // Example with blockSize 16: 64 decrypted bytes ending in pad value 10 give 53
                // after checkPadding. On TLS 1.1+ the first 16 of those are the explicit IV,
                // leaving 37 bytes moved to offset.
                outLen = checkPadding(pkt, offset, outLen, tagLen, blockSize, version);
                if (version.v >= ProtocolVersion.TLS11.v) {
                    // A result shorter than one block cannot even hold the explicit IV, so it is
                    // reported as bad padding.
                    if (outLen < blockSize) {
                        throw new BadPaddingException(STRING_TABLE[23]);
                    }
                    // Move the real data to the left.
                    System.arraycopy(pkt, offset + blockSize, pkt, offset, outLen - blockSize);
                    outLen = outLen - blockSize;
                }
            }
            return outLen;
        } catch (ShortBufferException e) {
            // not expected, rethrown as unchecked
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    } // decrypt w/ len

    int decryptBuffer(ByteBuffer pkt, int tagLen, byte contentType)
        throws BadPaddingException {
        int len = pkt.remaining();
        if (cipher == null) {
            pkt.position(pkt.limit());
            return len; // NULL cipher
        }
        if (isGcm(cipher)) {
            return decryptRecordBuffer(pkt, contentType);
        }
        try {
            int pos = pkt.position();
            ByteBuffer srcPkt = pkt.duplicate();
            // update writes through pkt and advances its position by outLen. That is why position
            // is reset to pos before the padding check.
            int outLen = cipher.update(srcPkt, pkt);
            if (outLen != len) {
                throw new RuntimeException(STRING_TABLE[4] +
                          cipher.getProvider().getName());
            }
            if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[5])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(STRING_TABLE[33] + outLen);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    // Dumps from pos on a duplicate, leaving pkt's position alone.
                    hd.encodeBuffer(pkt.duplicate().position(pos), bOut);
                    System.out.println(STRING_TABLE[17].isEmpty() ? bOut.toString() : bOut.toString(STRING_TABLE[17]));
                } catch (IOException e) { }
            }
            if (blockSize != 0) { // CBC mode
                pkt.position(pos);
                // On success, checkPaddingBuffer sets position and limit to pos plus the unpadded
                // length.
                outLen = checkPaddingBuffer(pkt, tagLen, blockSize, version);

                if (version.v >= ProtocolVersion.TLS11.v) {
                    if (outLen < blockSize) {
                        throw new BadPaddingException(STRING_TABLE[23]);
                    }

                    // Move the real data to the left.
                    int dstSize = pkt.limit();

                    // A heap buffer is shifted left inside its backing array. A direct buffer is
                    // read from pos+blockSize and written back at pos. Either way the limit drops
                    // by blockSize and position ends at the limit.
                    if (pkt.hasArray()) {
                        int pktOffset = pkt.arrayOffset();
                        byte[] dst = pkt.array();
                        System.arraycopy(dst, pos+pktOffset+blockSize, dst,
                            pos+pktOffset, dstSize-pos-blockSize);
                        dstSize -= blockSize;
                        pkt.limit(dstSize);
                    } else {
                        byte[] dst = new byte[dstSize-pos-blockSize];
                        pkt.position(pos+blockSize);
                        pkt.get(dst);
                        pkt.position(pos);
                        pkt.put(dst);
                        dstSize -= blockSize;
                        pkt.limit(dstSize);
                    }
                    pkt.position(pkt.limit());
                    outLen = outLen - blockSize;
                }
            }
            return outLen;
        } catch (ShortBufferException e) {
            // not expected, rethrown as unchecked
            RuntimeException exc = new RuntimeException(e.toString());
            exc.initCause(e);
            throw exc;
        }
    } // decrypt w/ len


    /**
     * TLS-style padding: p bytes each holding p-1, so the last byte gives the pad length. Example
     * with blockSize 16: len 15 gets one byte of value 0 and becomes 16; len 16 gets 16 bytes of
     * value 15 and becomes 32. The array must hold offset + newlen bytes, or
     * IllegalArgumentException is thrown.
     */
    private static int addPadding(byte[] buf, int offset, int len, int blockSize) {
        byte padding;
        int newlen = len + 1;

        if ((newlen % blockSize) != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }

        padding = (byte) (newlen - len);

        if (buf.length < (newlen + offset)) {
            throw new IllegalArgumentException(STRING_TABLE[0]);
        }

        offset += len;
        for (int i = 0; i < padding; i++) {
            buf[offset++] = (byte)(padding - 1);
        }

        return newlen;
    } // addPadding

    /**
     * Same rounding as the array form, counted over the remaining bytes. The limit is raised to
     * fit the padding, absolute puts write it, and on return both position and limit sit at the
     * end of the padding, so capacity must allow the growth.
     */
    private static int addPadding(ByteBuffer buf, int blockSize) {
        byte padding;
        int ofs = buf.remaining();
        int pos = buf.position();
        int newlen = ofs + 1;
        if ((newlen % blockSize) != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }
        padding = (byte) (newlen - ofs);

        buf.limit(newlen+pos);
        ofs += pos;
        for (int i = 0; i < padding; i++) {
            buf.put(ofs++, (byte)(padding - 1));
        }
        buf.position(ofs);
        buf.limit(ofs);
        return newlen;
    }

    // counts the bytes that differ from and equal the pad value; always
    // reads 257 bytes, cycling over the range, whatever its length
    private static int[] scanPadding(byte[] buf, int offset, int len,
        byte padValue) {
        // The counts are totals over the cycle, not per byte. For len 4 the first byte is read 65
        // times and the others 64, so mismatch is zero only if every byte in the range equals
        // padValue.
        int times = 0, mismatch = 0, match = 0;

        // An empty range would never advance times and would loop forever, so it is rejected
        // first.
        if (len <= 0) {
            throw new RuntimeException(STRING_TABLE[30]);
        }

        while (times <= 256) {
            for (int j = 0; (j < len && (times <= 256)); j++, times++) {
                if (buf[offset+j] != padValue) {
                    mismatch++;
                } else {
                    match++;
                }
            }
        }

        return new int[]{ mismatch, match };
    }

    // counts the bytes that differ from and equal the pad value; always
    // reads 257 bytes, cycling over the remaining bytes
    private static int[] scanPaddingBuffer(ByteBuffer buf, byte padValue) {
        int times = 0, mismatch = 0, match = 0;
        // An empty buffer would loop forever, so it is refused first. mark and reset cycle back to
        // the starting position, and the buffer's position ends somewhere inside the range, which
        // is why callers pass duplicates.
        if (!buf.hasRemaining()) {
            throw new RuntimeException(STRING_TABLE[9]);
        }
        buf.mark();
        while (times <= 256) {
            for (; (buf.hasRemaining() && (times <= 256)); times++) {
                if (buf.get() != padValue) {
                    mismatch++;
                } else {
                    match++;
                }
            }
            buf.reset();
        }
        return new int[]{ mismatch, match };
    }

    // checks the padding and returns the length without it
    private static int checkPadding(byte[] buf, int offset, int len,
            int tagLen, int blockSize, ProtocolVersion ver) throws BadPaddingException {
        // Example: len 32 with last byte 5 gives newLen 26. With tagLen 20 that is accepted, and
        // bytes 26 to 31 must all equal 5 on TLS 1.0 and later.
        int padding = (buf[offset+len-1] & 0xFF);
        int newLen = len - (padding + 1);

        // Too little is left for the MAC once the claimed padding is removed.
        if (newLen - tagLen < 0) {
            // scan anyway so that a bad length takes about as long as a good one
            scanPadding(buf, offset, len, (byte)(padding & 0xFF));

            throw new BadPaddingException(STRING_TABLE[2] + padding);
        }

        int[] results =
            scanPadding(buf, offset+newLen, padding+1, (byte)(padding & 0xFF));

        // Versions before TLS 1.0 do not check the pad bytes' contents; they only require the pad
        // length to be at most blockSize.
        if (ver.v >= ProtocolVersion.TLS10.v) {
           if (results[0] != 0) {
               throw new BadPaddingException(STRING_TABLE[3]);
           }
        } else { // DownLevel

           if (padding > blockSize) {
               throw new BadPaddingException(STRING_TABLE[1]);
           }
        }

        return newLen;
    }

    /**
     * Length after padding, without any explicit IV, using the same rounding as addPadding; with
     * blockSize 0 it returns len. Example with blockSize 8: 20 becomes 24.
     */
    int paddedLength(int len) {
        int newlen = len;

        if (blockSize != 0) {
           newlen++;
           if ((newlen % blockSize) != 0) {
              newlen += blockSize - 1;
              newlen -= newlen % blockSize;
           }
        }

        return newlen;
    }

    /**
     * Buffer form of checkPadding over the remaining bytes. It reads the pad byte with an absolute
     * get, scans on duplicates, and on success sets both position and limit to pos + newLen.
     */
    private static int checkPaddingBuffer(ByteBuffer buf, int tagLen,
        int blockSize, ProtocolVersion ver) throws BadPaddingException {
        int len = buf.remaining();
        int pos = buf.position();
        int padLen = buf.get(pos+len-1) & 0xFF;

        int newLen = len - (padLen + 1);
        if (newLen - tagLen < 0) {
            // scan anyway so that a bad length takes about as long as a good one
            scanPaddingBuffer(buf.duplicate(), (byte)(padLen & 0xFF));

            throw new BadPaddingException(STRING_TABLE[2] + padLen);
        }

        int[] results =
            scanPaddingBuffer(
               buf.duplicate().position(pos+newLen),
                    (byte)(padLen & 0xFF));
        if (ver.v >= ProtocolVersion.TLS10.v) {
           if (results[0] != 0) {
              throw new BadPaddingException(STRING_TABLE[3]);
            }
        } else { // DownLevel
           if (padLen > blockSize) {
              throw new BadPaddingException(STRING_TABLE[1]);
           }
        }
        buf.position(pos+newLen);
        buf.limit(pos+newLen);
        return newLen;
    }

    /**
     * Returns null if the cipher throws, including on the NULL instance, where cipher is null.
     */
    byte[] doFinal(byte[] in) {
        try {
            return cipher.doFinal(in);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Finishes the cipher and then releases a P11Key. Every exception is swallowed, so dispose
     * never throws.
     */
    void dispose() {
        try {
            if (cipher != null) {
                cipher.doFinal();
            }
            if (key != null) { // release pkcs11 resources
                if (key instanceof P11Key) {
                    if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[19])) {
                        System.out.println(STRING_TABLE[29]);
                    }
                    ((P11Key)key).rm();
                }
            }
        } catch (Exception e) {
            // swallow all types of exceptions.
        }
    }

    /**
     * Set from the suite info at construction, and false for the NULL instance.
     */
    boolean hasExplicitIv() {
        return explicitIv;
    }

    /**
     * True only for the shared NULL instance, since every other constructor path sets a cipher or
     * throws.
     */
    boolean isNullCipher() {
        return cipher == null;
    }

    /**
     * Example with blockSize 16 and tagLength 20 on TLS 1.1: the length must be a multiple of 16
     * and at least max(21, 16) + 16 = 37, so 48 is the smallest accepted length and 32 is refused.
     */
    boolean isRecordLengthOk(int tagLength, int recordLength) {
        // without an explicit IV only the tag length is required
        if (!explicitIv) {
            return recordLength >= tagLength;
        }

        if ((recordLength % blockSize) == 0) {
            int minimal = tagLength + 1; // 1: padding length byte.
            if (minimal < blockSize) {
                minimal = blockSize;
            }

            if (version.v >= ProtocolVersion.TLS11.v) {
               minimal += blockSize;
            }

            return recordLength >= minimal;
        }

        return false;
    }

    // encrypts the fragment in place with GCM and puts the explicit nonce
    // in front; returns the record length (nonce, ciphertext and tag)
    private int encryptRecord(byte[] fragment, int fragmentOffset,
                                int fragmentSize, byte contentType) {
        // clone the fragment
        byte[] interm = new byte[fragmentSize];
        System.arraycopy(fragment, fragmentOffset, interm, 0, fragmentSize);

        // encryption body
        byte[] eIV = new byte[8];
        random.nextBytes(eIV);
        byte[] aad = buildAad(sequence.getBytes(), contentType, fragmentSize);
        byte[] nonce = buildNonce(((IvParameterSpec) ivSpec).getIV(), eIV);
        if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[5])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRING_TABLE[11]);
            dumpHex(hd, nonce);
            System.out.println(STRING_TABLE[13]);
            dumpHex(hd, aad);
            System.out.println(STRING_TABLE[10] + fragmentSize);
            dumpHex(hd, interm);
        }

        byte[] tmp = new byte[fragmentSize + TAG_LENGTH];
        GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
        gcmSpec.setAAD(aad, 0, aad.length);
        try {
            // Re-initializing with the per-record nonce is required before each doFinal. Failures
            // become a RuntimeException carrying only the message.
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
            if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[19])) {
                System.out.println(STRING_TABLE[18] + cipher.getAlgorithm() +
                        STRING_TABLE[20] + cipher.getProvider());
            }
            cipher.doFinal(interm, 0, fragmentSize,
                    tmp, 0);
        } catch (Exception e) {
            throw new RuntimeException(STRING_TABLE[14] + e.getMessage());
        }

        // fold in the eIV
        byte[] out = new byte[tmp.length + eIV.length];
        System.arraycopy(eIV, 0, out, 0, eIV.length);
        System.arraycopy(tmp, 0, out, eIV.length, tmp.length);
        System.arraycopy(out, 0, fragment, fragmentOffset, out.length);
        if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[5])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRING_TABLE[21] + tmp.length);
            dumpHex(hd, tmp);
        }

        // update sequence number
        sequence.increment();

        return out.length;
    }

    // decrypts a GCM record in place; returns the plaintext length
    private int decryptRecordBuffer(ByteBuffer fragment, byte contentType) throws BadPaddingException {
        // inline the recordFragment
        int offset = fragment.position();
        int fragLen = fragment.limit();

        // get the explicit nonce
        byte[] eIV = new byte[8];
        for (int i = 0; i < 8; i++) {
            eIV[i] = fragment.get(offset + i);
        }
        // construct the nonce (fixed + explicit)
        byte[] nonce = buildNonce(((IvParameterSpec) ivSpec).getIV(), eIV);
        // construct AAD
        int recordLen = fragLen - offset - eIV.length - TAG_LENGTH;
        byte[] aad = buildAad(sequence.getBytes(), contentType, recordLen);
        // input to cipher
        byte[] inTmp = new byte[recordLen + TAG_LENGTH];
        byte[] temp = new byte[recordLen];

        for (int i = 0; i < (inTmp.length); i++) {
            inTmp[i] = fragment.get(offset + 8 + i);
        }
        try {
            GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
            gcmSpec.setAAD(aad, 0, aad.length);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
            if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[19])) {
                System.out.println(STRING_TABLE[18] + cipher.getAlgorithm() +
                        STRING_TABLE[20] + cipher.getProvider());
            }
            // A BadPaddingException from doFinal propagates unchanged, and the sequence number is
            // then not advanced.
            cipher.doFinal(inTmp, 0, inTmp.length, temp, 0);
        } catch (BadPaddingException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(STRING_TABLE[25] + e
                    .getMessage());
        }

        if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[5])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRING_TABLE[24]);
            dumpHex(hd, nonce);
            System.out.println(STRING_TABLE[26]);
            dumpHex(hd, aad);
            System.out.println(STRING_TABLE[28] + temp.length);
            dumpHex(hd, temp);
        }
        // The absolute gets left position at offset, so this relative put writes the plaintext
        // over the start of the record.
        fragment.put(temp, 0, recordLen);
        fragment.limit(offset + recordLen);
        sequence.increment();
        return recordLen;
    }

    /**
     * Same layout as decryptRecordBuffer: the first 8 bytes are the explicit nonce and the last 16
     * the tag. The plaintext is copied to offset and its length, fragmentSize - 24, is returned.
     */
    private int decryptRecord(byte[] fragment, int offset,
                    int fragmentSize, byte contentType) throws BadPaddingException {
        byte[] fragmentCopy = new byte[fragmentSize];
        System.arraycopy(fragment, offset, fragmentCopy, 0, fragmentSize);

        // construct the nonce (fixed + explicit)
        byte[] iv = new byte[8];
        System.arraycopy(fragmentCopy, 0, iv, 0, iv.length);
        byte[] nonce = buildNonce(((IvParameterSpec) ivSpec).getIV(), iv);

        // get sealed ciphertext [ + tag ]
        byte[] cipherOut = new byte[fragmentCopy.length - iv.length];
        System.arraycopy(fragmentCopy, iv.length, cipherOut, 0, cipherOut.length);

        // The AAD length is the plaintext length, which is the record length minus the nonce and
        // the tag.
        byte[] aad = buildAad(sequence.getBytes(), contentType, cipherOut.length - TAG_LENGTH);
        byte[] plainText = new byte[cipherOut.length - TAG_LENGTH];

        if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[5])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRING_TABLE[24]);
            dumpHex(hd, nonce);
            System.out.println(STRING_TABLE[26]);
            dumpHex(hd, aad);
            System.out.println(STRING_TABLE[32] + cipherOut.length);
            dumpHex(hd, cipherOut);
        }
        try {
            GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
            gcmSpec.setAAD(aad, 0, aad.length);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
            if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[19])) {
                System.out.println(STRING_TABLE[18] + cipher.getAlgorithm() +
                        STRING_TABLE[20] + cipher.getProvider());
            }
            cipher.doFinal(cipherOut, 0, cipherOut.length, plainText, 0);
        } catch (BadPaddingException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(STRING_TABLE[25] + e
                            .getMessage());
        }

        if (SslCipherBox.debug != null && Debug.isOn(STRING_TABLE[5])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRING_TABLE[28] + plainText.length);
            dumpHex(hd, plainText);
        }

        // record length minus explicit nonce and tag
        int len = fragmentSize - 8 - TAG_LENGTH;
        // reset the fragment to the plaintext
        System.arraycopy(plainText, 0, fragment, offset, plainText.length);
        sequence.increment();
        return len;
    }


    /**
     * Compares the cipher's algorithm name, ignoring case, with a table entry. It runs on every
     * record, and the caller must already have checked that the cipher is not null.
     */
    private boolean isGcm(Cipher cipher) {
        return cipher.getAlgorithm().equalsIgnoreCase(STRING_TABLE[31]);
    }

    /**
     * 13 bytes: an 8-byte sequence number, the content type, the version's major and minor bytes,
     * then a big-endian 16-bit length. For example, length 300 ends in 0x01 0x2C. The sequence
     * array must be at most 8 bytes.
     */
    private byte[] buildAad(byte[] sequence, byte contentType, int length) {
        byte[] recordAAD = new byte[13];
        // the sequence number occupies the first 8 bytes
        System.arraycopy(sequence, 0, recordAAD, 0, sequence.length);
        recordAAD[8] = contentType;
        recordAAD[9] = version.major;
        recordAAD[10] = version.minor;
        // add the length of the plain text within the record
        recordAAD[recordAAD.length - 2] = (byte) (length >> 8);
        recordAAD[recordAAD.length - 1] = (byte) length;
        return recordAAD;
    }

    /**
     * 12 bytes: the fixed IV followed by the 8 explicit bytes. This fits exactly when the fixed
     * part is 4 bytes; a longer fixed part makes the second copy overflow.
     */
    private byte[] buildNonce(byte[] fixedNonce, byte[] explicitNonce) {
        byte[] result = new byte[12];
        int offset = 0;
        System.arraycopy(fixedNonce, 0, result, offset, fixedNonce.length);
        System.arraycopy(explicitNonce, 0, result, offset + fixedNonce.length, 8);
        return result;
    }

    /**
     * A null array prints a table message instead of a dump. IOExceptions from the encoder are
     * dropped, so debug output never breaks a record operation.
     */
    private static void dumpHex(HexDumpEncoder hd, byte[] data) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        if (data == null) {
           System.out.println(STRING_TABLE[16]);
        } else {
            try {
                hd.encodeBuffer(data, bOut);
                System.out.println(STRING_TABLE[17].isEmpty() ? bOut.toString() : bOut.toString(STRING_TABLE[17]));
                bOut.reset();
            } catch (IOException e) {
                // ignore IOExceptions
            }
        }

    }
   /**
    * Copies the slice so that only bytes offset to offset+len are dumped.
    */
   private static void dumpHexRange(HexDumpEncoder hd,  byte[] data,
       int dataOffset, int len) {
       byte[] temp = new byte[len];
       System.arraycopy(data, dataOffset, temp, 0, len);
       dumpHex(hd, temp);
    }
    /**
     * Checks the limit, not the remaining count. encryptBuffer restores the position after calling
     * this.
     */
    private static void dumpHexBuffer(HexDumpEncoder hd, ByteBuffer data) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        if (data.limit() == 0) {
           System.out.println(STRING_TABLE[16]);
        } else {
            try {
               hd.encodeBuffer(data, bOut);
               System.out.println(STRING_TABLE[17].isEmpty() ? bOut.toString() : bOut.toString(STRING_TABLE[17]));
               bOut.reset();
            } catch (IOException e) {
                // ignore IOExceptions
            }
        }

    }

    // XORs each character with a repeating five-value key
    private static String unmaskString(char[] chars) {
        int toIndex = chars.length;
        int i = 0;
        while (i < toIndex) {
            int j = i % 5;
            int k;
            if (j == 0) {
                k = 103;
            } else
            if(j == 1) {
                k = 74;
            } else
            if(j == 2) {
                k = 16;
            } else
            if(j == 3) {
                k = 86;
            } else {
                k = 30;
            }
            chars[i] ^= (char)k;
            i++;
        }

        return (new String(chars)).intern();
    }

    // only a one-character string has its first character masked
    private static char[] unmaskChars(String s) {
        // The loop body runs once. Any length other than one, including zero, returns the fresh
        // array from toCharArray unchanged.
        char ac[] = s.toCharArray();
        int length;
        do {
            length = ac.length;
            if (length != 1) {
                return ac;
            }
        } while (length == 0);
        ac[0] ^= 0x1e;
        return ac;
    }


    /**
     * Built during class initialization after nullInstance and debug. Its entries supply the
     * exception messages, debug option names and debug labels used throughout the class.
     */
    private static final String[] STRING_TABLE =
    {
        unmaskString(unmaskChars("")) /* 0 */, unmaskString(unmaskChars("")) /* 1 */, unmaskString(unmaskChars("")) /* 2 */, unmaskString(unmaskChars("")) /* 3 */, unmaskString(unmaskChars("")) /* 4 */, unmaskString(unmaskChars("")) /* 5 */, unmaskString(unmaskChars("")) /* 6 */, unmaskString(unmaskChars("")) /* 7 */, unmaskString(unmaskChars("")) /* 8 */, unmaskString(unmaskChars("")) /* 9 */, unmaskString(unmaskChars("")) /* 10 */, unmaskString(unmaskChars("")) /* 11 */, unmaskString(unmaskChars("")) /* 12 */, unmaskString(unmaskChars("")) /* 13 */, unmaskString(unmaskChars("")) /* 14 */, unmaskString(unmaskChars("")) /* 15 */, unmaskString(unmaskChars("")) /* 16 */, unmaskString(unmaskChars("")) /* 17 */, unmaskString(unmaskChars("")) /* 18 */, unmaskString(unmaskChars("")) /* 19 */, unmaskString(unmaskChars("")) /* 20 */, unmaskString(unmaskChars("")) /* 21 */, unmaskString(unmaskChars("")) /* 22 */, unmaskString(unmaskChars("")) /* 23 */, unmaskString(unmaskChars("")) /* 24 */, unmaskString(unmaskChars("")) /* 25 */, unmaskString(unmaskChars("")) /* 26 */, unmaskString(unmaskChars("")) /* 27 */, unmaskString(unmaskChars("")) /* 28 */, unmaskString(unmaskChars("")) /* 29 */, unmaskString(unmaskChars("")) /* 30 */, unmaskString(unmaskChars("")) /* 31 */, unmaskString(unmaskChars("")) /* 32 */, unmaskString(unmaskChars("")) /* 33 */
    };
}

/*
 * Encodes big-endian integers of one, two and three bytes, and length-prefixed byte vectors, on
 * top of the single write method that implementations supply.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * A sink of encoded handshake bytes.
 */
interface ByteOutput {

    void write(byte[] data, int offset, int length) throws IOException;

    /**
     * Each put writes only the low bytes of value, most significant first: putInt16(0x1234) writes
     * 0x12 then 0x34, and putInt8(300) writes 44.
     */
    default void putInt8(int value) throws IOException {
        write(new byte[] { (byte) value }, 0, 1);
    }

    default void putInt16(int value) throws IOException {
        write(new byte[] { (byte) (value >> 8), (byte) value }, 0, 2);
    }

    default void putInt24(int value) throws IOException {
        write(new byte[] { (byte) (value >> 16), (byte) (value >> 8), (byte) value }, 0, 3);
    }

    default void putBytes8(byte[] data) throws IOException {
        putInt8(data.length);
        write(data, 0, data.length);
    }

    default void putBytes16(byte[] data) throws IOException {
        putInt16(data.length);
        write(data, 0, data.length);
    }

    default void putBytes24(byte[] data) throws IOException {
        putInt24(data.length);
        write(data, 0, data.length);
    }
}

package com.ibm.jsse2;

/**
 * A 64-bit record sequence number.
 */
final class SequenceCounter {

    private long value;

    /** The number as 8 big-endian bytes. */
    byte[] getBytes() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >>> (56 - 8 * i));
        }
        return bytes;
    }

    void increment() {
        value++;
    }
}

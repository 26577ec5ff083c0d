package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

/**
 * Convenience class for treating BufferArrays as one continuous buffer.
 */
class BufferSpan {
    
    /**
     * The first buffer.
     */
    ByteBuffer target;
	
    /**
     * The buffer array to which the span is a view
     */
    ByteBuffer[] buffers;
    
    /**
     * Offset is the element in the buffers array that is the beginning of the span
     */
    private int offset;
    
    /**
     * Length is the number of buffers in the span
     */
    private int length;
    
    /**
     * Keeps the number of remaining bytes for performance.
     */
    private int remaining = 0;
    
    /**
     * True when the span's buffers are only read from and the target is written;
     * false when the span's buffers are written to.
     */
    private boolean readOnly;

    private int startPosition;
    private int startLimit;
    private int[] startPositions;
    private int[] startLimits;
    
    /**
     * @param target The first buffer.
     * @param buffers The buffer array to which the span is a view
     * @param offset Offset is the element in the buffers array that is the beginning of the span
     * @param length The number of buffers in the span
     */
    BufferSpan(ByteBuffer[] buffers, int offset, int length, ByteBuffer target) {
	readOnly = true;
	initialize(target, buffers, offset, length);
    }
    
    /**
     * @param target The first buffer.
     * @param buffers The buffer array to which the span is a view
     * @param offset Offset is the element in the buffers array that is the beginning of the span
     * @param length The number of buffers in the span
     */
    BufferSpan(ByteBuffer target, ByteBuffer[] buffers, int offset, int length) {
	readOnly = false;
	initialize(target, buffers, offset, length);
    }

    private void initialize(ByteBuffer target, ByteBuffer[] buffers, int offset, int length) {
        if (target == null || buffers == null) throw new IllegalArgumentException(strings[2]);
        if (offset < 0 || length < 0 || offset > buffers.length - length) {
            throw new IndexOutOfBoundsException();
        }
        if (readOnly && target.isReadOnly()) {
	    throw new ReadOnlyBufferException();
        }
        
        startPosition = target.position();
        startLimit = target.limit();
        startPositions = new int[buffers.length];
        startLimits = new int[buffers.length];
        
        for (int i = offset; i < offset + length; i++) {
            if (buffers[i] == null) throw new IllegalArgumentException(strings[0] + i + strings[1]);
            if (!readOnly && buffers[i].isReadOnly()) {
                throw new ReadOnlyBufferException();
            }
            remaining += buffers[i].remaining();
            startPositions[i] = buffers[i].position();
            startLimits[i] = buffers[i].limit();
        }
        this.target = target;
	this.buffers = buffers;
	this.offset =offset;
	this.length = length;
    }
    
    /**
     * Transfer up to the given number of bytes from this span
     * to the target buffer.
     *
     * @param max the maximum number of bytes to transfer.
     */
    void drainTo(int max) {
        for (int i = offset; i < offset + length && max > 0; i++) {
            int amount = Math.min(buffers[i].remaining(), max);
            buffers[i].limit(buffers[i].position() + amount);
            target.put(buffers[i]);
            max -= amount;
        }
    }
    
    
    void fillFrom(ByteBuffer other) {
        int otherRemaining = other.remaining();
        for (int i = offset; i < offset + length && otherRemaining > 0; i++) {
            int amount = Math.min(buffers[i].remaining(), otherRemaining);
            other.limit(other.position() + amount);
            buffers[i].put(other);
            otherRemaining -= amount;
        }
        assert (other.remaining() == 0);
    }
    
    /**
     * @return the remaining number of bytes
     */
    int getRemaining() {
        return remaining;
    }
    
    
    /**
     * Return how many bytes were consumed.
     */
    int getConsumed()
    {
	return target.position() - startPosition;
    }
    
    
    /**
     * Return how many bytes were consumed.
     */
    int getSegmentsConsumed() {
        int consumed = 0;
        for (int i = offset; i < offset + length; i++) {
            consumed += buffers[i].position() - startPositions[i];
        }
        return consumed;
    }
    
    void resetSegmentPositions() {
        target.position(startPosition);
        for (int i = offset; i < offset + length; i++) {
            buffers[i].position(startPositions[i]);
        }
    }
    
    void resetLimits() {
        target.limit(startLimit);
        for (int i = offset; i < offset + length; i++) {
            buffers[i].limit(startLimits[i]);
        }
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 48;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 94;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
 
    private static final String[] strings = { decode(""), decode(""), decode("") };
} // class BufferSpan

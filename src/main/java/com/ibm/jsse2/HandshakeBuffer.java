/*
 * Queues outgoing handshake data and completion markers so they can be copied out one entry per
 * call. A single FIFO list holds ByteBuffers added through append or enqueue, mixed with FINISHED
 * statuses that process adds after a message that completes the handshake. processHandshake either
 * drains the head buffer into the caller's span target or, when nothing is queued, writes a new
 * message into the span. After close, process, append and new writes fail, but queued entries can
 * still be drained until isFinished reports true.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.net.ssl.SSLEngineResult;

final class HandshakeBuffer {
    
    /**
     * Raw list mixing ByteBuffer entries with HandshakeStatus.FINISHED markers, in the order they
     * must be copied out.
     */
    private LinkedList pending;
    private boolean closed = false;

    private static final Debug debug = Debug.getInstance(decode(""));
    
    HandshakeBuffer() {
        pending = new LinkedList();
    }
    
    
    /**
     * Copies exactly one queued buffer into buf and reports what should follow. With [data,
     * FINISHED] the marker is also removed and FINISHED returned. With [data1, data2] NEED_WRAP is
     * returned so the caller calls again. A queue left empty yields null. Callers must check
     * hasPending first, since removeFirst throws on an empty list.
     */
    private SSLEngineResult.HandshakeStatus drainPending(ByteBuffer buf) {
        Object first = pending.removeFirst(); // ByteBuffer or HandshakeStatus
        assert(first instanceof ByteBuffer);
        
        ByteBuffer srcBuf = (ByteBuffer)first;
        // The whole queued buffer must fit, because there is no partial copy of an entry.
        assert(buf.remaining() >= srcBuf.remaining());
        buf.put(srcBuf);
        
        if (!hasPending()) {
            return null;
        } else if (pending.getFirst() == SSLEngineResult.HandshakeStatus.FINISHED) {
            pending.removeFirst();
            return SSLEngineResult.HandshakeStatus.FINISHED;
        } else {
            return SSLEngineResult.HandshakeStatus.NEED_WRAP;
        }
    }

    synchronized void process(HandshakeMessage message,
                              CipherSpec cipherSpec,
                              SslCipherBox cipher) throws IOException {
        if (closed) {
            throw new IOException(strings[7]);
        }
          
        // Process the message.
        // A message that completes the handshake queues a FINISHED status.
        message.send(cipherSpec, cipher);        
        // The marker goes behind whatever the send queued, so drainPending reports FINISHED only
        // after the last data before it has been copied.
        if (message.isFinished()) {
            pending.addLast(SSLEngineResult.HandshakeStatus.FINISHED);
        }
    }

    private void dumpBuffer(BufferSpan buf, boolean drained) {
        
        try {
            HexDumpEncoder enc = new HexDumpEncoder();
            // A duplicate lets the dump move position and limit without disturbing the real
            // target.
            ByteBuffer dumpBuf = buf.target.duplicate();
        
            int posn = dumpBuf.position();
            // Rewinds by the bytes written since the span was built, so the dump covers only that
            // output.
            dumpBuf.position(posn - buf.getConsumed());
            dumpBuf.limit(posn);
        
            System.out.println(strings[3] + (drained ? "" : strings[2]) + strings[4] + dumpBuf.remaining());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            enc.encodeBuffer(dumpBuf, out);
            System.out.println(strings[1].isEmpty() ? out.toString() : out.toString(strings[1]));
        } catch (IOException e) {
        }
    }

    synchronized SSLEngineResult.HandshakeStatus processHandshake(HandshakeMessage message,
                                                         BufferSpan buf,
                                                         CipherSpec cipherSpec, 
                                                         SslCipherBox cipher) throws IOException{
        // Drain any prior, incomplete handshakes.
        if (hasPending()) {
            // Queued data takes priority, and the new message is not written on this call.
            SSLEngineResult.HandshakeStatus retVal = drainPending(buf.target);
            
            if (debug != null && Debug.isOn(strings[6])) {
                dumpBuffer(buf, true);
            }
            
            return retVal;
        }
            
        // Checked after the drain so a closed buffer can still flush what it holds.
        if (closed) {
            throw new IOException(strings[5]);
        }
            
        message.write(buf, cipherSpec, cipher);      
        if (debug != null && Debug.isOn(strings[6])) {
            dumpBuffer(buf, false);
        }
            
        return null;
    }

    /**
     * Unlike append, this adds the buffer without checking closed.
     */
    void enqueue(ByteBuffer buf) {
        pending.addLast(buf);
    }
    
    synchronized void append(ByteBuffer buf) throws IOException {
        if (closed) {
            throw new IOException(strings[0]);
        }
        pending.addLast(buf);
    }
    
    private boolean hasPending() {
        return pending.size() != 0;
    }
     
    synchronized boolean hasPendingData() {
        return hasPending();
    }
    

    /**
     * True only once closed and every queued entry has been drained.
     */
    synchronized boolean isFinished() {
        return closed && !hasPending();             
    }
    synchronized void close() {
        closed = true;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 8;
        }
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 30;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private static final String[] strings = {
        decode(""),
        decode("")
        ,
        decode("")
        ,
        decode("")
        ,
        decode("")
        ,
        decode("")
        ,
        decode("")
        ,
        decode("")
        
    };
}

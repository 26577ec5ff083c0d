/*
 * Stand-in for the platform's hex dump encoder (com.ibm.misc.HexDumpEncoder):
 * hands on to the JDK's sun.security.util.HexDumpEncoder, which does that work.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class HexDumpEncoder {

    private final sun.security.util.HexDumpEncoder encoder = new sun.security.util.HexDumpEncoder();

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        encoder.encodeBuffer(data, out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        encoder.encodeBuffer(in, out);
    }

    public void encodeBuffer(ByteBuffer data, OutputStream out) throws IOException {
        encoder.encodeBuffer(data, out);
    }
}

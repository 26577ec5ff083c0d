package com.ibm.jsse2;

/**
 * Receives the handshake bytes a record has delivered, in order.
 */
interface RecordHandler {

    void update(byte[] data, int offset, int length);
}

package com.ibm.jsse2;

import java.io.IOException;

/**
 * A delegated task of a handshake. status: 0 pending, 1 done, 2 failed (see exception).
 */
abstract class HandshakeTask implements Runnable {

    volatile int status;
    volatile IOException exception;

    int getStatus() {
        return status;
    }
}

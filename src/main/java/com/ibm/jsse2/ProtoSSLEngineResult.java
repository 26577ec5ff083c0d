package com.ibm.jsse2;

/**
 * The handshake status a handshaker reports to its engine.
 */
final class ProtoSSLEngineResult {

    enum Status {
        HS_NEED_TASK, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_FINISHED, OK
    }

    private ProtoSSLEngineResult() {
    }
}

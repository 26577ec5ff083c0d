package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Set;

/**
 * The running hash of the handshake messages: MD5 and SHA-1 for SSL 3.0 to
 * TLS 1.1, and the message bytes themselves for the hashes TLS 1.2 chooses.
 */
final class HandshakeHash implements RecordHandler {

    private final MessageDigest md5 = CryptoUtil.getDigest("MD5");
    private final MessageDigest sha = CryptoUtil.getDigest("SHA-1");
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private String finishedHashAlgorithm;

    @Override
    public void update(byte[] bytes, int offset, int length) {
        md5.update(bytes, offset, length);
        sha.update(bytes, offset, length);
        data.write(bytes, offset, length);
    }

    /** The hashes kept do not depend on the version: nothing here reads it. */
    void setVersion(ProtocolVersion version) {
    }

    /** The hash of the TLS 1.2 PRF, used for the Finished messages. */
    void setFinishedHashAlgorithm(String algorithm) {
        finishedHashAlgorithm = algorithm;
    }

    /*
     * The CertificateVerify hashes: the message bytes are kept whole, so any hash can be taken of
     * them later (getData); nothing here reads the choices the handshakers hand on.
     */
    void setCertificateVerifyAlgorithm(String algorithm) {
    }

    void setAllowedAlgorithms(Set algorithms) {
    }

    void setVerifyAlgorithm(String algorithm) {
    }

    MessageDigest getMd5() {
        return copy(md5);
    }

    MessageDigest getSha() {
        return copy(sha);
    }

    /** Every handshake byte so far. */
    byte[] getData() {
        return data.toByteArray();
    }

    /** The digest of the messages so far under the TLS 1.2 Finished hash (SHA-256 by default). */
    byte[] getFinishedHash() {
        String algorithm = finishedHashAlgorithm == null ? "SHA-256" : finishedHashAlgorithm;
        return CryptoUtil.getDigest(algorithm).digest(getData());
    }

    private static MessageDigest copy(MessageDigest digest) {
        try {
            return (MessageDigest) digest.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}

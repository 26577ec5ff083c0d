package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * The state of one connection that outlives its handshakes, and the way its
 * handshaker sends records and alerts. The socket or engine owns it.
 */
abstract class ConnectionConfig {

    private final String peerHost;
    private final int peerPort;
    private byte[] clientVerifyData = new byte[0];
    private byte[] serverVerifyData = new byte[0];
    private byte[] certHash;
    private boolean secureRenegotiation;
    private SessionId previousSessionId;
    /** The endpoint identification algorithm set through SSLParameters. */
    String identificationAlgorithm;

    ConnectionConfig(String peerHost, int peerPort) {
        this.peerHost = peerHost;
        this.peerPort = peerPort;
    }

    /** Sends handshake bytes as records; finished says that they end the handshake. */
    abstract void sendHandshake(byte[] data, boolean finished) throws IOException;

    /** Sends ChangeCipherSpec, then protects the records that follow with spec and box. */
    abstract void sendChangeCipherSpec(CipherSpec spec, SslCipherBox box) throws IOException;

    /** Sends an alert record. */
    abstract void sendAlert(byte level, byte description) throws IOException;

    /** Closes the connection after a fatal alert, failing later calls with the cause. */
    abstract void closeOnFatal(SSLException cause);

    /** Whether a handshake is under way; a fatal alert then fails with SSLHandshakeException. */
    abstract boolean isHandshaking();

    void fatal(byte description, String message) throws IOException {
        fatalWithCause(description, message, null);
    }

    void fatalFromException(byte description, Throwable cause) throws IOException {
        fatalWithCause(description, cause.getMessage(), cause);
    }

    /** Sends a fatal alert, closes the connection and throws. */
    void fatalWithCause(byte description, String message, Throwable cause) throws IOException {
        SSLException e = isHandshaking() ? new SSLHandshakeException(message) : new SSLException(message);
        if (cause != null) {
            e.initCause(cause);
        }
        try {
            sendAlert((byte) 2, description);
        } catch (IOException ignored) {
            // the connection fails with the fatal cause
        }
        closeOnFatal(e);
        throw e;
    }

    void warning(byte description) throws IOException {
        sendAlert((byte) 1, description);
    }

    byte[] getClientVerifyData() {
        return clientVerifyData;
    }

    void setClientVerifyData(byte[] data) {
        clientVerifyData = data;
    }

    byte[] getServerVerifyData() {
        return serverVerifyData;
    }

    void setServerVerifyData(byte[] data) {
        serverVerifyData = data;
    }

    byte[] getCertHash() {
        return certHash;
    }

    void setCertHash(byte[] hash) {
        certHash = hash;
    }

    boolean isSecureRenegotiation() {
        return secureRenegotiation;
    }

    void setSecureRenegotiation(boolean secure) {
        secureRenegotiation = secure;
    }

    String getPeerHost() {
        return peerHost;
    }

    int getPeerPort() {
        return peerPort;
    }

    SessionId getPreviousSessionId() {
        return previousSessionId;
    }

    void setPreviousSessionId(SessionId id) {
        previousSessionId = id;
    }

    String getHostName() {
        return identificationAlgorithm;
    }
}

/*
 * Implements SSLEngine around a Handshaker that it creates for each handshake and drops once the
 * handshake is done. Handshake messages, ChangeCipherSpec and alerts sent through Connection are
 * cut into records, protected with the current write spec and queued in handshakeBuffer; wrap
 * drains that queue before it takes any application data. unwrap reads one record from the
 * caller's buffer through NetInputStream, decrypts it with the read spec and dispatches it by
 * content type. A recorded failure is rethrown by unwrap, and by wrap once queued records have
 * gone out.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

/**
 * This provider's SSLEngine. The handshakers run with delegated tasks; wrap
 * sends the queued handshake records through the HandshakeBuffer, then the
 * caller's data; unwrap reads one record from the caller's net buffer.
 */
final class SSLEngineImpl extends SSLEngine {

    private final ConnectionContext context;
    private boolean serverMode;
    private final HandshakeConfig config = new HandshakeConfig(true);

    private final Connection connection;
    private Handshaker handshaker;
    private boolean started;
    /**
     * Stays emptySession until the first handshake finishes; wrap and unwrap compare against it by
     * identity to hold back application data until then.
     */
    private SSLSessionImpl session = SSLSessionImpl.emptySession;
    /**
     * The first fatal cause; once set it is kept, and later calls rethrow it.
     */
    private SSLException failure;
    private boolean inboundDone;
    private boolean outboundDone;

    private final HandshakeBuffer handshakeBuffer = new HandshakeBuffer();
    private final SSLInputRecord inputRecord = new SSLInputRecord();
    private final NetInputStream netInput = new NetInputStream();
    /**
     * The read pair switches when a ChangeCipherSpec is received, the write pair when one is
     * queued; both start unprotected.
     */
    private CipherSpec readSpec = CipherSpec.NULL;
    private SslCipherBox readBox = SslCipherBox.nullInstance;
    private CipherSpec writeSpec = CipherSpec.NULL;
    private SslCipherBox writeBox = SslCipherBox.nullInstance;

    SSLEngineImpl(ConnectionContext context, String host, int port) {
        super(host, port);
        this.context = context;
        this.connection = new Connection(host, port);
    }

    /** The connection state the handshakers see; their records go into the HandshakeBuffer. */
    private final class Connection extends ConnectionConfig {
        Connection(String peerHost, int peerPort) {
            super(peerHost, peerPort);
        }

        @Override
        void sendHandshake(byte[] data, boolean finished) throws IOException {
            queueRecord((byte) 22, data, finished);
        }

        @Override
        void sendChangeCipherSpec(CipherSpec spec, SslCipherBox box) throws IOException {
            queueRecord((byte) 20, new byte[] { 1 }, false);
            // The switch comes after queueRecord, so the ChangeCipherSpec record itself goes out
            // under the old spec and every later record under the new one.
            writeSpec = spec;
            writeBox = box;
        }

        @Override
        void sendAlert(byte level, byte description) throws IOException {
            queueRecord((byte) 21, new byte[] { level, description }, false);
        }

        @Override
        void closeOnFatal(SSLException cause) {
            // Only the first cause is kept, so an error while sending the alert for an earlier
            // failure does not replace it.
            if (failure == null) {
                failure = cause;
            }
            inboundDone = true;
            outboundDone = true;
            handshakeBuffer.close();
        }

        @Override
        boolean isHandshaking() {
            // The handshaker is non-null from the start of a handshake until finishIfDone drops
            // it.
            return handshaker != null;
        }
    }

    private void queueRecord(byte type, byte[] data, boolean finished) throws IOException {
        // Records carry the version under negotiation while a handshake runs, and the session's
        // version otherwise, as for a close_notify sent afterwards.
        ProtocolVersion version = handshaker != null ? handshaker.protocolVersion : session.getProtocolVersion();
        int offset = 0;
        // A do-while, so empty data still yields one record; longer data is split into chunks of
        // at most MAX_DATA bytes.
        do {
            int n = Math.min(data.length - offset, HandshakeMessage.MAX_DATA);
            HandshakeMessage record = new HandshakeMessage(type, version, handshakeBuffer,
                    finished && offset + n == data.length);
            record.put(data, offset, n);
            handshakeBuffer.process(record, writeSpec, writeBox);
            offset += n;
        } while (offset < data.length);
    }

    /** The caller's net buffer as a stream; read answers -2 when it is empty. */
    private static final class NetInputStream extends InputStream {
        /**
         * Set by unwrap to the caller's net buffer before each read; reading moves that buffer's
         * position.
         */
        ByteBuffer source;

        @Override
        public int read() {
            return source.hasRemaining() ? source.get() & 0xff : -2;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (!source.hasRemaining()) {
                return -2;
            }
            // Copies no more than remains, so a short buffer gives a short read rather than an
            // exception.
            int n = Math.min(len, source.remaining());
            source.get(b, off, n);
            return n;
        }
    }

    private Handshaker newHandshaker(boolean renegotiation) {
        HandshakeConfig handshakeConfig = config.copy(true);
        // Set on the shared connection at creation, so each handshake uses the value in force when
        // it starts.
        connection.identificationAlgorithm = config.identificationAlgorithm;
        Handshaker created = serverMode
                ? new ServerHandshaker(context, connection, handshakeConfig, config.clientAuth, renegotiation)
                : new ClientHandshaker(context, connection, handshakeConfig, config.max, config.enableNewSession, renegotiation);
        // From here on incoming handshake bytes go to this handshaker's hash, so this must run
        // before any of its records are read.
        inputRecord.setHandler(created.handshakeHash);
        return created;
    }

    @Override
    public synchronized void beginHandshake() throws SSLException {
        checkFailure();
        if (outboundDone) {
            throw new SSLException("The engine is closed");
        }
        // The first call starts the initial handshake; any later one is a renegotiation, and a
        // call while a handshake runs creates nothing.
        boolean renegotiation = started;
        started = true;
        if (handshaker == null) {
            handshaker = newHandshaker(renegotiation);
            // A server's first handshake waits for the ClientHello, so only a client, or a
            // renegotiating server, sends first here.
            if (!serverMode || renegotiation) {
                try {
                    handshaker.kickstart();
                } catch (IOException e) {
                    throw fatal(e);
                }
            }
        }
    }

    private void checkFailure() throws SSLException {
        if (failure != null) {
            throw failure;
        }
    }

    /** Sends the fatal alert for a failure, unless one went already, and answers the exception to throw. */
    private SSLException fatal(IOException e) {
        if (failure == null) {
            try {
                // handshake_failure (40) for handshake exceptions, unexpected_message (10) for any
                // other I/O error.
                connection.fatalWithCause(e instanceof SSLHandshakeException ? (byte) 40 : (byte) 10, e.getMessage(), e);
            } catch (IOException alerted) {
                // failure is set
            }
        }
        // The first recorded failure, which may be an earlier one rather than e.
        return failure;
    }

    @Override
    public synchronized SSLEngineResult wrap(ByteBuffer[] sources, int offset, int length, ByteBuffer target)
            throws SSLException {
        try {
            // The first wrap starts the handshake, so callers need not call beginHandshake
            // themselves.
            if (!started && !outboundDone) {
                beginHandshake();
            }
            // The handshaker is asked for its next output only when nothing is queued and it is
            // waiting to send.
            if (!handshakeBuffer.hasPendingData() && failure == null && handshaker != null
                    && handshaker.getHandshakeStatus() == ProtoSSLEngineResult.Status.HS_NEED_WRAP) {
                handshaker.processEngineState();
            }
            BufferSpan span = new BufferSpan(sources, offset, length, target);
            if (handshakeBuffer.hasPendingData()) {
                // Queued records go out only when the target holds a full packet; otherwise the
                // caller must enlarge it and retry.
                if (target.remaining() < getSession().getPacketBufferSize()) {
                    return result(Status.BUFFER_OVERFLOW, 0, 0, getHandshakeStatus());
                }
                // Nothing of the sources is consumed on this path; the bytes written to the target
                // are reported as produced.
                handshakeBuffer.processHandshake(null, span, writeSpec, writeBox);
                // After closeOutbound, wrap answers CLOSED once the queued close_notify has been
                // drained.
                if (outboundDone && !handshakeBuffer.hasPendingData()) {
                    return result(Status.CLOSED, 0, span.getConsumed(), HandshakeStatus.NOT_HANDSHAKING);
                }
                return result(Status.OK, 0, span.getConsumed(), finishIfDone());
            }
            checkFailure();
            if (outboundDone) {
                return result(Status.CLOSED, 0, 0, getHandshakeStatus());
            }
            // Application data waits during the first handshake, which has no keys yet; a
            // renegotiation does not hold it back, since session is then no longer empty.
            if ((handshaker != null && session == SSLSessionImpl.emptySession) || span.getRemaining() == 0) {
                return result(Status.OK, 0, 0, getHandshakeStatus());
            }
            // The target must fit the protected record built from up to MAX_DATA bytes of the
            // sources.
            if (target.remaining() < HandshakeMessage.maxRecordSize(Math.min(span.getRemaining(), HandshakeMessage.MAX_DATA))) {
                return result(Status.BUFFER_OVERFLOW, 0, 0, getHandshakeStatus());
            }
            HandshakeMessage record = new HandshakeMessage((byte) 23, session.getProtocolVersion(), handshakeBuffer, false);
            handshakeBuffer.processHandshake(record, span, writeSpec, writeBox);
            return result(Status.OK, span.getSegmentsConsumed(), span.getConsumed(), getHandshakeStatus());
        } catch (SSLException e) {
            // This catch must precede the IOException one, since SSLException is an IOException;
            // it passes through without another alert.
            throw e;
        } catch (IOException e) {
            throw fatal(e);
        }
    }

    @Override
    public synchronized SSLEngineResult unwrap(ByteBuffer source, ByteBuffer[] targets, int offset, int length)
            throws SSLException {
        // Unlike wrap, unwrap rethrows a recorded failure before doing anything else.
        checkFailure();
        if (inboundDone) {
            return result(Status.CLOSED, 0, 0, getHandshakeStatus());
        }
        try {
            if (!started) {
                beginHandshake();
            }
            // When the handshaker holds pending input, this call only advances it and reads
            // nothing from source.
            if (handshaker != null && handshaker.hasPendingData()) {
                handshaker.processPending();
                return result(Status.OK, 0, 0, finishIfDone());
            }
            int start = source.position();
            // For an application-data record (type 23) the length in header bytes 3 and 4 is
            // peeked without moving the position: bytes 0x01 0x00 give 256.
            if (source.remaining() >= 5 && source.get(start) == 23) {
                int recordLength = ((source.get(start + 3) & 0xff) << 8) | (source.get(start + 4) & 0xff);
                int room = 0;
                for (int i = offset; i < offset + length; i++) {
                    room += targets[i].remaining();
                }
                // Room across targets[offset] to targets[offset + length - 1] must cover the
                // record length capped at MAX_DATA, or BUFFER_OVERFLOW is answered before the
                // record is consumed.
                if (room < Math.min(recordLength, HandshakeMessage.MAX_DATA)) {
                    return result(Status.BUFFER_OVERFLOW, 0, 0, getHandshakeStatus());
                }
            }
            netInput.source = source;
            try {
                inputRecord.readRecord(netInput, null);
            } catch (SSLException e) {
                // A partly present record shows up as a BufferUnderflowException cause; rewinding
                // to start lets the caller append more bytes and retry.
                if (e.getCause() instanceof BufferUnderflowException) {
                    source.position(start);
                    return result(Status.BUFFER_UNDERFLOW, 0, 0, getHandshakeStatus());
                }
                throw e;
            }
            try {
                inputRecord.decryptRecord(readSpec, readBox);
            } catch (BadPaddingException e) {
                // A MAC or padding failure is reported with bad_record_mac (20).
                connection.fatalWithCause((byte) 20, "Invalid record MAC or padding", e);
            }
            BufferSpan span = new BufferSpan(source, targets, offset, length);
            handleRecord(span);
            Status status = inboundDone ? Status.CLOSED : Status.OK;
            // Consumed is how far source moved while this record was read.
            return result(status, source.position() - start, span.getSegmentsConsumed(), finishIfDone());
        } catch (IOException e) {
            throw fatal(e);
        }
    }

    private void handleRecord(BufferSpan span) throws IOException {
        switch (inputRecord.getContentType()) {
        case 22:
            // A handshake record after a handshake has ended starts a renegotiation begun by the
            // peer.
            if (handshaker == null) {
                handshaker = newHandshaker(true);
            }
            handshaker.processRecord(inputRecord);
            break;
        case 20:
            // ChangeCipherSpec is accepted only when a handshaker has read keys ready and the body
            // is the single byte 1; the read side then switches to those keys.
            if (handshaker == null || handshaker.readSpec == null || inputRecord.available() != 1
                    || inputRecord.read() != 1) {
                connection.fatal((byte) 10, "Unexpected ChangeCipherSpec");
            }
            readSpec = handshaker.readSpec;
            readBox = handshaker.readBox;
            break;
        case 21:
            byte level = (byte) inputRecord.read();
            byte description = (byte) inputRecord.read();
            // A warning close_notify (level 1, description 0) ends input and is answered with this
            // side's own close_notify.
            if (level == 1 && description == 0) {
                inboundDone = true;
                closeOutbound();
            } else if (level == 1) {
                if (handshaker != null) {
                    handshaker.handshakeAlert(description);
                }
            } else {
                // A fatal alert from the peer is recorded and thrown without one being sent back;
                // during a handshake it counts as a handshake failure.
                String message = "Received fatal alert: " + AlertText.getDescription(description);
                connection.closeOnFatal(handshaker != null ? new SSLHandshakeException(message) : new SSLException(message));
                throw failure;
            }
            break;
        case 23:
            if (session == SSLSessionImpl.emptySession) {
                connection.fatal((byte) 10, "Application data before the handshake completed");
            }
            byte[] data = new byte[inputRecord.available()];
            inputRecord.read(data, 0, data.length);
            span.fillFrom(ByteBuffer.wrap(data));
            break;
        default:
            connection.fatal((byte) 10, "Unknown record type " + inputRecord.getContentType());
        }
    }

    /** Ends the handshake when both Finished messages have gone and nothing waits to be wrapped. */
    private HandshakeStatus finishIfDone() {
        // The last Finished may still sit in the queue; FINISHED is reported only after the caller
        // has wrapped it.
        if (handshaker != null && handshaker.isDone() && !handshakeBuffer.hasPendingData()) {
            session = handshaker.session;
            connection.setPreviousSessionId(session.getSessionId());
            handshaker = null;
            // FINISHED is answered on this one call; later calls see NOT_HANDSHAKING, as the
            // handshaker is gone.
            return HandshakeStatus.FINISHED;
        }
        return getHandshakeStatus();
    }

    /**
     * Parameters come in the order status, consumed, produced, handshake status, unlike
     * SSLEngineResult's constructor.
     */
    private static SSLEngineResult result(Status status, int consumed, int produced, HandshakeStatus handshakeStatus) {
        return new SSLEngineResult(status, handshakeStatus, consumed, produced);
    }

    @Override
    public synchronized HandshakeStatus getHandshakeStatus() {
        // Queued records come first: even after a failure the caller must wrap them, so a fatal
        // alert reaches the peer.
        if (handshakeBuffer.hasPendingData()) {
            return HandshakeStatus.NEED_WRAP;
        }
        if (handshaker == null || failure != null) {
            return HandshakeStatus.NOT_HANDSHAKING;
        }
        try {
            // HS_NEED_UNWRAP, HS_FINISHED and OK all map to NEED_UNWRAP.
            switch (handshaker.getHandshakeStatus()) {
            case HS_NEED_TASK:
                return HandshakeStatus.NEED_TASK;
            case HS_NEED_WRAP:
                return HandshakeStatus.NEED_WRAP;
            default:
                return HandshakeStatus.NEED_UNWRAP;
            }
        } catch (IOException e) {
            // An error while asking the status becomes fatal, so the answer then depends on
            // whether an alert was queued.
            fatal(e);
            return handshakeBuffer.hasPendingData() ? HandshakeStatus.NEED_WRAP : HandshakeStatus.NOT_HANDSHAKING;
        }
    }

    @Override
    public synchronized Runnable getDelegatedTask() {
        // With no running handshaker, null tells the caller there is no task to run.
        return handshaker == null ? null : handshaker.getDelegatedTask();
    }

    @Override
    public synchronized void closeInbound() throws SSLException {
        // Only marks input as done; no alert is sent.
        inboundDone = true;
    }

    @Override
    public synchronized boolean isInboundDone() {
        return inboundDone;
    }

    @Override
    public synchronized void closeOutbound() {
        if (!outboundDone) {
            outboundDone = true;
            try {
                // Queues a warning close_notify (description 0) before the buffer is closed; an
                // error while queuing it is ignored, as the engine is closing anyway.
                connection.warning((byte) 0);
            } catch (IOException ignored) {
                // nothing more can go out
            }
            handshakeBuffer.close();
        }
    }

    @Override
    public synchronized boolean isOutboundDone() {
        // True only after closeOutbound and once handshakeBuffer reports it has finished.
        return outboundDone && handshakeBuffer.isFinished();
    }

    @Override
    public synchronized SSLSession getSession() {
        return session;
    }

    @Override
    public synchronized SSLSession getHandshakeSession() {
        // The session under negotiation, or null between handshakes.
        return handshaker == null ? null : handshaker.session;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return config.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        config.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        // Cloned so callers cannot alter the shared array.
        return HandshakeConfig.SUPPORTED_PROTOCOLS.clone();
    }

    @Override
    public String[] getEnabledProtocols() {
        return config.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] names) {
        config.setEnabledProtocols(names);
    }

    @Override
    public void setUseClientMode(boolean mode) {
        // The mode is fixed once a handshake has begun, since newHandshaker chooses the handshaker
        // type from it.
        if (started) {
            throw new IllegalArgumentException("The handshake has begun");
        }
        serverMode = !mode;
    }

    @Override
    public boolean getUseClientMode() {
        return !serverMode;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        // clientAuth is 2 for need, 1 for want, 0 for neither; each setter overwrites the other,
        // so setNeedClientAuth(false) also clears want.
        config.clientAuth = (byte) (need ? 2 : 0);
    }

    @Override
    public boolean getNeedClientAuth() {
        return config.clientAuth == 2;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        config.clientAuth = (byte) (want ? 1 : 0);
    }

    @Override
    public boolean getWantClientAuth() {
        return config.clientAuth == 1;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        config.enableNewSession = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return config.enableNewSession;
    }

    @Override
    public SSLParameters getSSLParameters() {
        return config.addTo(super.getSSLParameters());
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        super.setSSLParameters(params);
        config.takeFrom(params);
    }
}

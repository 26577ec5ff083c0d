/*
 * Runs SSL/TLS over an existing TCP socket with no background thread. Whichever thread calls
 * startHandshake, a read or a write reads records through SSLInputRecord, decrypts them with the
 * current read spec and dispatches them by content type. Outgoing handshake, alert and application
 * data are split into records and written under writeLock. The state moves from CS_START through
 * CS_HANDSHAKE to CS_DATA, stays CS_DATA during a renegotiation, and ends in CS_CLOSED. A non-null
 * handshaker means a handshake is running; it talks back through the inner Connection. The first
 * failure is kept and rethrown to later callers.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * This provider's SSLSocket over a TCP socket. The handshakes run inline:
 * records are read with SSLInputRecord and each outgoing record is written to
 * the socket as it is made.
 */
final class SSLSocketImpl extends SSLSocket {

    /**
     * CS_HANDSHAKE is used only for the first handshake, so a renegotiation stays in CS_DATA and
     * application data keeps flowing. CS_CLOSED follows close(), the peer's close_notify or a
     * fatal failure.
     */
    private static final int CS_START = 0;
    private static final int CS_HANDSHAKE = 1;
    private static final int CS_DATA = 2;
    private static final int CS_CLOSED = 3;

    private final ConnectionContext context;
    private final Socket socket;
    private final boolean autoClose;
    private boolean serverMode;
    private String host;
    private InputStream socketIn;
    private OutputStream socketOut;

    private final HandshakeConfig config;
    private final List<HandshakeCompletedListener> listeners = new ArrayList<>();

    private Connection connection;
    private volatile Handshaker handshaker;
    private int connectionState = CS_START;
    /**
     * The first fatal cause. checkOpen and handleFailure return it to every later caller instead
     * of a new error.
     */
    private SSLException failure;
    private boolean closeNotifySent;
    private boolean inboundDone;
    private SSLSessionImpl session = SSLSessionImpl.emptySession;

    private final SSLInputRecord inputRecord = new SSLInputRecord();
    /**
     * These start as CipherSpec.NULL and SslCipherBox.nullInstance and change only on a
     * ChangeCipherSpec: the read pair in handleRecord, the write pair in
     * Connection.sendChangeCipherSpec.
     */
    private CipherSpec readSpec = CipherSpec.NULL;
    private SslCipherBox readBox = SslCipherBox.nullInstance;
    private CipherSpec writeSpec = CipherSpec.NULL;
    private SslCipherBox writeBox = SslCipherBox.nullInstance;
    /**
     * Decrypted application data waits in appData until a reader moves it into appBuffer, and
     * appPosition marks how much of appBuffer is consumed. All three are guarded by appData's
     * lock.
     */
    private final ByteArrayOutputStream appData = new ByteArrayOutputStream();
    private byte[] appBuffer = new byte[0];
    private int appPosition;
    private final Object readLock = new Object();
    /**
     * Guarded by readLock; while true, one thread is reading from the socket and the others wait.
     */
    private boolean reading;
    private final Object writeLock = new Object();
    private final InputStream appInput = new AppInputStream();
    private final OutputStream appOutput = new AppOutputStream();

    SSLSocketImpl(ConnectionContext context, Socket socket, String host, boolean autoClose, boolean serverMode,
            HandshakeConfig config) {
        this.context = context;
        this.config = config;
        this.socket = socket;
        this.host = host;
        this.autoClose = autoClose;
        this.serverMode = serverMode;
    }

    /** The connection state the handshakers see, and how they send records. */
    private final class Connection extends ConnectionConfig {
        Connection(String peerHost, int peerPort) {
            super(peerHost, peerPort);
        }

        @Override
        void sendHandshake(byte[] data, boolean finished) throws IOException {
            writeRecord((byte) 22, data, 0, data.length);
        }

        @Override
        void sendChangeCipherSpec(CipherSpec spec, SslCipherBox box) throws IOException {
            // The ChangeCipherSpec record goes out under the old write spec, and the switch
            // happens before writeLock is released. No other record can be written between the two
            // under the wrong spec.
            synchronized (writeLock) {
                writeRecord((byte) 20, new byte[] { 1 }, 0, 1);
                writeSpec = spec;
                writeBox = box;
            }
        }

        @Override
        void sendAlert(byte level, byte description) throws IOException {
            // Level 1 with description 0 is a warning close_notify. Remembering it stops
            // handleAlert from answering the peer's close_notify with a second one.
            if (level == 1 && description == 0) {
                closeNotifySent = true;
            }
            writeRecord((byte) 21, new byte[] { level, description }, 0, 2);
        }

        @Override
        void closeOnFatal(SSLException cause) {
            fail(cause);
        }

        @Override
        boolean isHandshaking() {
            return handshaker != null;
        }
    }

    private void fail(SSLException cause) {
        // Only the first cause is kept, so a later error during shutdown does not hide the one
        // that broke the connection.
        if (failure == null) {
            failure = cause;
        }
        connectionState = CS_CLOSED;
        closeSocket();
    }

    private void closeSocket() {
        try {
            // With autoClose false the TCP socket stays open. A close error is ignored because the
            // connection is being given up anyway.
            if (autoClose) {
                socket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private synchronized Connection connection() throws IOException {
        if (connection == null) {
            if (!socket.isConnected()) {
                throw new SocketException("Socket is not connected");
            }
            // A client with no host falls back to the peer's name, which may need a reverse
            // lookup. A server names the peer by its IP address text instead.
            if (host == null && !serverMode) {
                host = socket.getInetAddress().getHostName();
            }
            socketIn = socket.getInputStream();
            socketOut = socket.getOutputStream();
            connection = new Connection(serverMode ? socket.getInetAddress().getHostAddress() : host, socket.getPort());
            connection.identificationAlgorithm = config.identificationAlgorithm;
        }
        return connection;
    }

    private ProtocolVersion recordVersion() {
        Handshaker current = handshaker;
        // During a handshake, records carry the handshaker's version. Otherwise they carry the
        // session's version, which for emptySession is ProtocolVersion.NULL.
        return current != null ? current.protocolVersion : session.getProtocolVersion();
    }

    private void writeRecord(byte type, byte[] data, int offset, int length) throws IOException {
        synchronized (writeLock) {
            // The do-while means a zero-length write still sends one empty record. Longer data is
            // cut into MAX_DATA pieces, so 2 * MAX_DATA + 1 bytes go out as three records, each
            // sent with writeSpec and writeBox.
            do {
                int n = Math.min(length, HandshakeMessage.MAX_DATA);
                HandshakeMessage record = new HandshakeMessage(type, recordVersion(), socketOut);
                record.put(data, offset, n);
                record.send(writeSpec, writeBox);
                offset += n;
                length -= n;
            } while (length > 0);
        }
    }

    private Handshaker newHandshaker(boolean renegotiation) throws IOException {
        Connection conn = connection();
        HandshakeConfig handshakeConfig = config.copy(false);
        Handshaker created = serverMode
                ? new ServerHandshaker(context, conn, handshakeConfig, config.clientAuth, renegotiation)
                : new ClientHandshaker(context, conn, handshakeConfig, config.max, config.enableNewSession, renegotiation);
        // The input record is pointed at the new handshaker's handshakeHash before any of its
        // records are read.
        inputRecord.setHandler(created.handshakeHash);
        return created;
    }

    @Override
    public void startHandshake() throws IOException {
        checkOpen();
        synchronized (this) {
            boolean renegotiation = connectionState == CS_DATA;
            if (handshaker == null) {
                handshaker = newHandshaker(renegotiation);
                connectionState = renegotiation ? CS_DATA : CS_HANDSHAKE;
                // A client always sends first. A server sends first only to renegotiate, and
                // otherwise waits for the peer's first message.
                if (!serverMode || renegotiation) {
                    try {
                        handshaker.kickstart();
                    } catch (IOException e) {
                        throw handleFailure(e);
                    }
                }
            }
        }
        // This wait runs outside the monitor, so close() and connection(), which synchronize on
        // this, are not blocked by it. It ends when finishHandshake clears handshaker or a read
        // throws.
        while (handshaker != null) {
            readRecord(true);
        }
    }

    private void checkOpen() throws IOException {
        // The stored failure is checked first so callers see why the connection broke, not just
        // that it is closed.
        if (failure != null) {
            throw failure;
        }
        if (connectionState == CS_CLOSED) {
            throw new SocketException("Socket is closed");
        }
    }

    /**
     * Reads and handles one record. A thread that only waits for the handshake (handshakeOnly) does not
     * read while another thread does: it waits for that thread's record, and reads none once the
     * handshake has ended.
     */
    private void readRecord(boolean handshakeOnly) throws IOException {
        synchronized (readLock) {
            while (reading && !(handshakeOnly && handshaker == null)) {
                try {
                    // wait releases readLock. The notifyAll in the finally block wakes every
                    // waiter to test the condition again.
                    readLock.wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the IOException is thrown, so callers
                    // can still see it.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while another thread reads");
                }
            }
            if (handshakeOnly && handshaker == null) {
                return;
            }
            reading = true;
        }
        try {
            checkOpen();
            connection();
            try {
                if (inboundDone) {
                    throw new EOFException("The peer closed the connection");
                }
                // A server's first read creates the handshaker before the peer's first message
                // arrives.
                if (connectionState == CS_START && serverMode) {
                    startPeerHandshake(false);
                }
                inputRecord.readRecord(socketIn, socketOut);
                try {
                    inputRecord.decryptRecord(readSpec, readBox);
                } catch (BadPaddingException e) {
                    // Description 20 is bad_record_mac. The exception this produces passes through
                    // handleFailure below.
                    connection.fatalWithCause((byte) 20, "Invalid record MAC or padding", e);
                }
                handleRecord();
            } catch (IOException e) {
                throw handleFailure(e);
            }
        } finally {
            // reading is cleared in finally so that an exception cannot leave other threads
            // waiting forever.
            synchronized (readLock) {
                reading = false;
                readLock.notifyAll();
            }
        }
    }

    private void handleRecord() throws IOException {
        switch (inputRecord.getContentType()) {
        case 22:
            // A handshake record with no handshake running means the peer started one. It is a
            // renegotiation if the first handshake has finished.
            if (handshaker == null) {
                startPeerHandshake(true);
            }
            handshaker.processRecord(inputRecord);
            if (handshaker.isDone()) {
                finishHandshake();
            }
            break;
        case 20:
            // A ChangeCipherSpec is accepted only while a handshaker has its read spec ready and
            // the record holds exactly the single byte 1. Anything else gets an unexpected_message
            // alert (10).
            if (handshaker == null || handshaker.readSpec == null || inputRecord.available() != 1
                    || inputRecord.read() != 1) {
                connection.fatal((byte) 10, "Unexpected ChangeCipherSpec");
            }
            readSpec = handshaker.readSpec;
            readBox = handshaker.readBox;
            break;
        case 21:
            // Arguments are evaluated left to right, so the first byte is the level and the second
            // is the description.
            handleAlert((byte) inputRecord.read(), (byte) inputRecord.read());
            break;
        case 23:
            // Application data is refused only during the first handshake. In a renegotiation the
            // state is still CS_DATA, so the data is kept.
            if (connectionState == CS_HANDSHAKE) {
                connection.fatal((byte) 10, "Application data before the handshake completed");
            }
            synchronized (appData) {
                byte[] chunk = new byte[inputRecord.available()];
                inputRecord.read(chunk, 0, chunk.length);
                appData.write(chunk, 0, chunk.length);
            }
            break;
        default:
            connection.fatal((byte) 10, "Unknown record type " + inputRecord.getContentType());
        }
    }

    private void startPeerHandshake(boolean renegotiation) throws IOException {
        // Renegotiation is true only when the peer starts a handshake after the first one
        // completed. The state moves to CS_HANDSHAKE only from CS_START.
        handshaker = newHandshaker(renegotiation && connectionState == CS_DATA);
        if (connectionState == CS_START) {
            connectionState = CS_HANDSHAKE;
        }
    }

    private void handleAlert(byte level, byte description) throws IOException {
        if (level == 1) {
            // close_notify ends input: the peer gets its own close_notify back unless one was
            // already sent, and then the socket closes. Other warnings go to a running handshaker
            // and are otherwise ignored.
            if (description == 0) {
                inboundDone = true;
                if (!closeNotifySent) {
                    connection.warning((byte) 0);
                }
                connectionState = CS_CLOSED;
                closeSocket();
            } else if (handshaker != null) {
                handshaker.handshakeAlert(description);
            }
            return;
        }
        // Any level other than 1 is treated as fatal. The exception type tells whether a handshake
        // was in progress.
        String message = "Received fatal alert: " + AlertText.getDescription(description);
        fail(handshaker != null ? new SSLHandshakeException(message) : new SSLException(message));
        throw failure;
    }

    /** Records the cause of a failure, with a fatal alert when none has gone yet. */
    private IOException handleFailure(IOException e) {
        if (failure != null) {
            return failure;
        }
        if (e instanceof SSLException) {
            try {
                // An SSL error sends a fatal alert: 40 (handshake_failure) for handshake errors,
                // 10 (unexpected_message) otherwise. If fatalWithCause throws, that exception is
                // what the caller gets.
                connection.fatalWithCause(e instanceof SSLHandshakeException ? (byte) 40 : (byte) 10, e.getMessage(), e);
            } catch (IOException alerted) {
                return alerted;
            }
        }
        // A plain I/O error during a handshake is wrapped as an SSLHandshakeException and fails
        // the connection. Outside a handshake it is returned unchanged and the state is left as it
        // is.
        if (handshaker != null) {
            fail((SSLException) new SSLHandshakeException("Handshake failed: " + e).initCause(e));
            return failure;
        }
        return e;
    }

    private void finishHandshake() {
        session = handshaker.session;
        connection.setPreviousSessionId(session.getSessionId());
        // Clearing handshaker is what ends the wait loops in startHandshake and
        // AppOutputStream.write, and it happens only after the session and its id are recorded.
        handshaker = null;
        connectionState = CS_DATA;
        List<HandshakeCompletedListener> copy;
        // Listeners run from a copy taken under the lock, so a listener may add or remove
        // listeners safely. They run on the thread that read the last handshake record.
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
        for (HandshakeCompletedListener listener : copy) {
            listener.handshakeCompleted(event);
        }
    }

    private final class AppInputStream extends InputStream {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Anything but a positive count means end of stream. The mask turns the byte into a
            // value from 0 to 255.
            return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A zero-length read returns at once and does not start the handshake.
            if (len == 0) {
                return 0;
            }
            if (connectionState == CS_START) {
                startHandshake();
            }
            while (true) {
                synchronized (appData) {
                    // appBuffer is refilled from appData only once it is fully consumed. For
                    // example, with 10 bytes in appBuffer, appPosition 4 and len 100, 6 bytes are
                    // copied, and the next call refills from appData.
                    if (appPosition == appBuffer.length && appData.size() > 0) {
                        appBuffer = appData.toByteArray();
                        appData.reset();
                        appPosition = 0;
                    }
                    if (appPosition < appBuffer.length) {
                        int n = Math.min(len, appBuffer.length - appPosition);
                        System.arraycopy(appBuffer, appPosition, b, off, n);
                        appPosition += n;
                        return n;
                    }
                }
                // The stream ends once the peer's close_notify has arrived or the socket closed
                // without a failure. After a failure, readRecord's checkOpen throws that failure
                // instead.
                if (inboundDone || connectionState == CS_CLOSED && failure == null) {
                    return -1;
                }
                try {
                    readRecord(false);
                } catch (EOFException e) {
                    return -1;
                }
            }
        }

        @Override
        public int available() {
            synchronized (appData) {
                // Counts only decrypted bytes already held and never reads the socket.
                return appBuffer.length - appPosition + appData.size();
            }
        }

        @Override
        public void close() throws IOException {
            SSLSocketImpl.this.close();
        }
    }

    private final class AppOutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The first write starts the handshake. During the first handshake, writes wait for it
            // to finish; during a renegotiation the state is still CS_DATA, so they go out at
            // once.
            if (connectionState == CS_START) {
                startHandshake();
            }
            checkOpen();
            while (handshaker != null && connectionState == CS_HANDSHAKE) {
                readRecord(true);
            }
            if (len > 0) {
                writeRecord((byte) 23, b, off, len);
            }
        }

        @Override
        public void close() throws IOException {
            SSLSocketImpl.this.close();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Both stream getters call connection(), so an unconnected socket fails here before a
        // stream is handed out.
        checkOpen();
        connection();
        return appInput;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        checkOpen();
        connection();
        return appOutput;
    }

    @Override
    public synchronized void close() throws IOException {
        // close_notify is sent only if a handshake has begun and the connection is not already
        // closed. A failure to send it is ignored so that close still completes.
        if (connectionState != CS_CLOSED && connection != null && connectionState != CS_START) {
            try {
                connection.warning((byte) 0);
            } catch (IOException ignored) {
                // the peer may have gone
            }
        }
        connectionState = CS_CLOSED;
        closeSocket();
    }

    @Override
    public SSLSession getSession() {
        // Asking for the session starts the handshake. If that handshake fails, the result is
        // emptySession rather than an exception.
        if (connectionState == CS_START) {
            try {
                startHandshake();
            } catch (IOException e) {
                return SSLSessionImpl.emptySession;
            }
        }
        return session;
    }

    @Override
    public SSLSession getHandshakeSession() {
        Handshaker current = handshaker;
        return current == null ? null : current.session;
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        synchronized (listeners) {
            // Removing a listener that was never added throws.
            if (!listeners.remove(listener)) {
                throw new IllegalArgumentException("No such listener");
            }
        }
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
        // The role can change only before a handshake begins.
        if (connectionState != CS_START) {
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
        // Uses the same clientAuth encoding as SSLServerSocketImpl, so clearing want also clears
        // need.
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
        // connection() copies the identification algorithm only when it creates the connection, so
        // an existing connection is updated here.
        if (connection != null) {
            connection.identificationAlgorithm = config.identificationAlgorithm;
        }
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        socket.connect(endpoint, timeout);
        // getHostString gives the name or address text the endpoint was made with, without a
        // reverse lookup. It is kept only if no host was given earlier.
        if (host == null && endpoint instanceof InetSocketAddress) {
            host = ((InetSocketAddress) endpoint).getHostString();
        }
    }

    @Override
    public boolean isConnected() {
        // The connection state, addresses and socket options from here on are all those of the
        // underlying TCP socket.
        return socket.isConnected();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    @Override
    public String toString() {
        return "SSLSocketImpl[" + session + ", " + socket + "]";
    }
}

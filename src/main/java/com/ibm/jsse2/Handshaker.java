package com.ibm.jsse2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * The state both sides of a handshake share: the negotiated version and
 * suite, the randoms, the session, the handshake hash, the delegated tasks,
 * and the key derivation (master secret, key block and PRF).
 */
abstract class Handshaker {

    static final Debug debugOut = Debug.getInstance("ssl");

    /** com.ibm.jsse2.renegotiationCertHash: the peer certificate may not change across a renegotiation. */
    static final boolean renegotiationCertHash = Boolean.getBoolean("com.ibm.jsse2.renegotiationCertHash");

    final ConnectionContext context;
    /** The connection: its verify data, certificate hash and alerts. */
    final ConnectionConfig state;
    final HandshakeConfig enabledProtocols;
    final boolean isClient;
    /** Whether the peer's certificate is to be verified (the server's client authentication). */
    final boolean needCertVerify;

    /** The type of the last handshake message processed. */
    int lastMessage = -1;
    /** The state of the delegated-task state machine. */
    int stage = -1;
    final Map<Object, HandshakeTask> tasks = new LinkedHashMap<>();
    final boolean useDelegatedTasks;
    final boolean enableNewSession;
    final int renegotiationMode;
    /** The renegotiation policy (com.ibm.jsse2.renegotiationPolicy). */
    final int clientAuthRequest;
    final AlgorithmConstraints algorithmConstraints;
    private final CipherSuiteList enabledSuites;

    ProtocolVersion protocolVersion;
    CipherSuite cipherSuite;
    CipherSuite.KeyExchangeType keyExchange;
    HelloRandom clientRandom;
    HelloRandom serverRandom;
    SSLSessionImpl session;
    boolean resumingSession;

    final HandshakeHash handshakeHash = new HandshakeHash();
    final HandshakeInput input = new HandshakeInput(handshakeHash);
    final HandshakeOutput output;

    /** The keys that take effect at ChangeCipherSpec. */
    CipherSpec readSpec;
    CipherSpec writeSpec;
    SslCipherBox readBox;
    SslCipherBox writeBox;

    private Collection localSupportedSignAlgs;
    private Collection peerSupportedSignAlgs;
    private boolean finishedSent;
    private boolean finishedReceived;

    Handshaker(ConnectionContext context, ConnectionConfig state, HandshakeConfig config,
            boolean needCertVerify, boolean isClient) {
        this.context = context;
        this.state = state;
        this.enabledProtocols = config;
        this.needCertVerify = needCertVerify;
        this.isClient = isClient;
        this.useDelegatedTasks = config.useDelegatedTasks;
        this.enableNewSession = config.enableNewSession;
        this.renegotiationMode = config.renegotiationMode;
        this.clientAuthRequest = config.clientAuthRequest;
        this.algorithmConstraints = config.algorithmConstraints;
        this.enabledSuites = config.enabledSuites;
        this.output = new HandshakeOutput(handshakeHash, state);
        this.protocolVersion = config.max;
        if (!isClient) {
            stage = 1;
        }
    }

    /** Handles one incoming handshake message of the given type and body length. */
    abstract void processMessage(byte type, int length) throws IOException;

    /** The message that starts a handshake from this side. */
    abstract HandshakeMessages getKickstartMessage() throws SSLException;

    /** An alert arrived during the handshake. */
    abstract void handshakeAlert(byte description) throws SSLProtocolException;

    /** Advances the delegated-task state machine. */
    abstract ProtoSSLEngineResult.Status processEngineState() throws IOException;

    abstract ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException;

    /** Sends the first message of a handshake this side starts. */
    void kickstart() throws IOException {
        HandshakeMessages message = getKickstartMessage();
        if (debugOut != null && Debug.isOn("handshake")) {
            message.print(System.out);
        }
        if (message instanceof HandshakeMessages.HelloRequest) {
            // a HelloRequest is not part of the handshake hash
            HandshakeOutput unhashed = new HandshakeOutput(null, state);
            message.write(unhashed);
            unhashed.flush();
        } else {
            message.write(output);
            output.flush();
        }
        stage = 1;
    }

    /**
     * Takes the bytes of a handshake record and handles each message that has
     * arrived whole. With delegated tasks it stops after a message that leaves
     * a task to run; the rest waits in the input.
     */
    void processRecord(SSLInputRecord record) throws IOException {
        if (record != null) {
            input.append(record);
        }
        processPending();
    }

    void processPending() throws IOException {
        int type;
        while ((type = input.nextMessageType()) >= 0) {
            if (type == 0) {
                input.skipUnhashed(4);
                processMessage((byte) 0, 0);
            } else {
                input.getInt8();
                int length = input.getInt24();
                processMessage((byte) type, length);
                input.updateDigest();
                finishedReceived |= type == 20;
            }
            if (useDelegatedTasks && getDelegatedTask() != null) {
                return;
            }
        }
    }

    /** Whether both Finished messages have gone. */
    boolean isDone() {
        return finishedSent && finishedReceived;
    }

    boolean hasPendingData() {
        return input.available() > 0;
    }

    void setVersion(ProtocolVersion version) {
        protocolVersion = version;
    }

    void setCipherSuite(CipherSuite suite) {
        cipherSuite = suite;
        keyExchange = suite.keyExchange;
    }

    boolean isNegotiable(ProtocolVersion version) {
        return version.v >= enabledProtocols.min.v && version.v <= enabledProtocols.max.v;
    }

    boolean isNegotiable(CipherSuite suite) {
        return enabledSuites.contains(suite) && suite.isAvailable()
                && suite.keyExchange != CipherSuite.KeyExchangeType.K_SCSV && suite.isSupportedBy(protocolVersion);
    }

    boolean isEnabledSuite(CipherSuite suite, ProtocolVersion version) {
        return enabledSuites.contains(suite) && suite.isAvailable()
                && suite.keyExchange != CipherSuite.KeyExchangeType.K_SCSV && suite.isSupportedBy(version);
    }

    /** The enabled suites that some enabled version can use. */
    CipherSuiteList getActiveCipherSuites() {
        List<CipherSuite> active = new ArrayList<>();
        for (CipherSuite suite : enabledSuites) {
            if (suite.isAvailable() && suite.supported <= enabledProtocols.max.v
                    && suite.obsoleted > enabledProtocols.min.v) {
                active.add(suite);
            }
        }
        return new CipherSuiteList(active);
    }

    Collection getLocalSupportedSignAlgs() {
        if (localSupportedSignAlgs == null) {
            localSupportedSignAlgs = KeyExchangeUtil.getSupportedAlgorithms(algorithmConstraints);
        }
        return localSupportedSignAlgs;
    }

    Collection getPeerSupportedSignAlgs() {
        return peerSupportedSignAlgs;
    }

    void setPeerSupportedSignAlgs(Collection algorithms) {
        peerSupportedSignAlgs = algorithms;
    }

    void throwSslException(String message, GeneralSecurityException cause) throws IOException {
        throw new SSLException(message, cause);
    }

    /** True when the task under the key has run, or there is none. */
    boolean isTaskDone(Object key) {
        HandshakeTask task = tasks.get(key);
        return task == null || task.getStatus() != 0;
    }

    /** The next task that has not run yet, or null. */
    Runnable getDelegatedTask() {
        for (HandshakeTask task : tasks.values()) {
            if (task.getStatus() == 0) {
                return task;
            }
        }
        return null;
    }

    String stateName(int stage) {
        return "stage " + stage;
    }

    /**
     * Sends ChangeCipherSpec and the Finished message; last says that the
     * Finished ends the handshake.
     */
    void sendChangeCipherAndFinish(HandshakeMessages.Finished finished, boolean last) throws IOException {
        output.flush();
        state.sendChangeCipherSpec(writeSpec, writeBox);
        if (debugOut != null && Debug.isOn("handshake")) {
            finished.print(System.out);
        }
        finished.write(output);
        output.flush(last);
        finishedSent = true;
    }

    /** Derives the master secret, which the session keeps, and the connection keys. */
    void calculateKeys(SecretKey preMasterSecret, ProtocolVersion version) {
        byte[] randoms = concat(clientRandom.randomBytes, serverRandom.randomBytes);
        byte[] master;
        if (protocolVersion == ProtocolVersion.SSL30) {
            master = ssl3Expand(preMasterSecret.getEncoded(), randoms, 48);
        } else {
            master = prf(protocolVersion, cipherSuite.prf.getHashName(), preMasterSecret.getEncoded(),
                    "master secret", randoms, 48);
        }
        session.setMasterSecret(new SecretKeySpec(master, "TlsMasterSecret"));
        calculateConnectionKeys(session.getMasterSecret());
    }

    /**
     * Derives the key block and makes the pending read and write MACs and
     * ciphers. Export suites derive their final keys as their version says.
     */
    void calculateConnectionKeys(SecretKey masterSecret) {
        CipherSuite.CipherSuiteInfo cipher = cipherSuite.cipher;
        int macSize = cipherSuite.macAlg.size;
        int keySize = cipher.keySize;
        boolean explicitIv = cipher.explicitIv && protocolVersion.v >= ProtocolVersion.TLS11.v;
        int ivSize = cipher.exportable || explicitIv ? 0 : cipher.ivLength;
        byte[] master = masterSecret.getEncoded();
        byte[] serverFirst = concat(serverRandom.randomBytes, clientRandom.randomBytes);
        byte[] clientFirst = concat(clientRandom.randomBytes, serverRandom.randomBytes);
        int blockLength = 2 * (macSize + keySize + ivSize);
        byte[] block = protocolVersion == ProtocolVersion.SSL30
                ? ssl3Expand(master, serverFirst, blockLength)
                : prf(protocolVersion, cipherSuite.prf.getHashName(), master, "key expansion", serverFirst, blockLength);
        int at = 0;
        byte[] clientMac = Arrays.copyOfRange(block, at, at += macSize);
        byte[] serverMac = Arrays.copyOfRange(block, at, at += macSize);
        byte[] clientKey = Arrays.copyOfRange(block, at, at += keySize);
        byte[] serverKey = Arrays.copyOfRange(block, at, at += keySize);
        byte[] clientIv = Arrays.copyOfRange(block, at, at += ivSize);
        byte[] serverIv = Arrays.copyOfRange(block, at, at += ivSize);
        if (cipher.exportable) {
            int expanded = cipher.expandedKeySize;
            int ivLength = cipher.ivLength;
            if (protocolVersion == ProtocolVersion.SSL30) {
                MessageDigest md5 = CryptoUtil.getDigest("MD5");
                clientKey = Arrays.copyOf(md5.digest(concat(clientKey, clientFirst)), expanded);
                serverKey = Arrays.copyOf(md5.digest(concat(serverKey, serverFirst)), expanded);
                clientIv = Arrays.copyOf(md5.digest(clientFirst), ivLength);
                serverIv = Arrays.copyOf(md5.digest(serverFirst), ivLength);
            } else {
                clientKey = prf(protocolVersion, null, clientKey, "client write key", clientFirst, expanded);
                serverKey = prf(protocolVersion, null, serverKey, "server write key", clientFirst, expanded);
                byte[] ivBlock = prf(protocolVersion, null, new byte[0], "IV block", clientFirst, 2 * ivLength);
                clientIv = Arrays.copyOfRange(ivBlock, 0, ivLength);
                serverIv = Arrays.copyOfRange(ivBlock, ivLength, 2 * ivLength);
            }
        }
        try {
            CipherSpec clientSpec = macSpec(clientMac);
            CipherSpec serverSpec = macSpec(serverMac);
            SslCipherBox clientWrite = cipherBox(clientKey, clientIv, isClient);
            SslCipherBox serverWrite = cipherBox(serverKey, serverIv, !isClient);
            writeSpec = isClient ? clientSpec : serverSpec;
            readSpec = isClient ? serverSpec : clientSpec;
            writeBox = isClient ? clientWrite : serverWrite;
            readBox = isClient ? serverWrite : clientWrite;
        } catch (GeneralSecurityException e) {
            throw new ProviderException("Cannot make the connection keys", e);
        }
    }

    private CipherSpec macSpec(byte[] key) throws GeneralSecurityException {
        return key.length == 0 ? CipherSpec.NULL
                : new CipherSpec(protocolVersion, cipherSuite.macAlg, new SecretKeySpec(key, "MAC"));
    }

    private SslCipherBox cipherBox(byte[] key, byte[] iv, boolean encrypt) throws GeneralSecurityException {
        CipherSuite.CipherSuiteInfo cipher = cipherSuite.cipher;
        SecretKey secretKey = key.length == 0 ? null : new SecretKeySpec(key, cipher.keyAlgorithm);
        IvParameterSpec ivSpec = iv.length == 0 ? null : new IvParameterSpec(iv);
        return SslCipherBox.getInstance(protocolVersion, cipher, secretKey, ivSpec, context.getSecureRandom(), encrypt);
    }

    /**
     * The TLS PRF: P_hash of the given hash for TLS 1.2, and for TLS 1.0 and
     * 1.1 the XOR of P_MD5 and P_SHA1 over the two halves of the secret.
     */
    static byte[] prf(ProtocolVersion version, String hashName, byte[] secret, String label, byte[] seed, int length) {
        byte[] labelSeed = concat(label.getBytes(StandardCharsets.US_ASCII), seed);
        if (version.v >= ProtocolVersion.TLS12.v) {
            String hash = hashName == null ? "SHA256" : hashName.replace("-", "");
            return pHash("Hmac" + hash, secret, labelSeed, length);
        }
        int half = (secret.length + 1) / 2;
        byte[] md5 = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), labelSeed, length);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), labelSeed, length);
        for (int i = 0; i < length; i++) {
            md5[i] ^= sha[i];
        }
        return md5;
    }

    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // HMAC pads its key with zeros, so an empty secret is one zero byte
            mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, algorithm));
            byte[] result = new byte[length];
            byte[] a = seed;
            for (int at = 0; at < length;) {
                a = mac.doFinal(a);
                mac.update(a);
                byte[] chunk = mac.doFinal(seed);
                int n = Math.min(chunk.length, length - at);
                System.arraycopy(chunk, 0, result, at, n);
                at += n;
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(algorithm, e);
        }
    }

    /** SSL 3.0 key expansion: MD5(secret + SHA("A" + secret + seed)) + MD5(secret + SHA("BB" + ...)) ... */
    private static byte[] ssl3Expand(byte[] secret, byte[] seed, int length) {
        MessageDigest md5 = CryptoUtil.getDigest("MD5");
        MessageDigest sha = CryptoUtil.getDigest("SHA-1");
        byte[] result = new byte[length];
        for (int i = 0, at = 0; at < length; i++) {
            byte[] label = new byte[i + 1];
            Arrays.fill(label, (byte) ('A' + i));
            sha.update(label);
            sha.update(secret);
            md5.update(secret);
            byte[] chunk = md5.digest(sha.digest(seed));
            int n = Math.min(chunk.length, length - at);
            System.arraycopy(chunk, 0, result, at, n);
            at += n;
        }
        return result;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** Makes the connection keys from a master secret as a delegated task. */
    class CalculateKeysTask extends HandshakeTask {
        private final SecretKey masterSecret;

        CalculateKeysTask(SecretKey masterSecret) {
            this.masterSecret = masterSecret;
        }

        @Override
        public void run() {
            if (status == 0) {
                calculateConnectionKeys(masterSecret);
                status = 1;
            }
        }
    }
}

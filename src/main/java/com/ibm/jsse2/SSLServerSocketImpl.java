package com.ibm.jsse2;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;

/**
 * This provider's server socket: each accepted connection is an
 * SSLSocketImpl in server mode with this socket's settings.
 */
final class SSLServerSocketImpl extends SSLServerSocket {

    private final ConnectionContext context;
    private ProtocolVersion[] protocols = { ProtocolVersion.TLS10, ProtocolVersion.TLS12 };
    private CipherSuiteList enabledSuites = CipherSuiteList.getDefault();
    private byte clientAuth;
    private boolean useClientMode;
    private boolean enableSessionCreation = true;
    private String identificationAlgorithm;
    private java.security.AlgorithmConstraints constraints;

    SSLServerSocketImpl(ConnectionContext context) throws IOException {
        this.context = context;
    }

    @Override
    public Socket accept() throws IOException {
        Socket plain = new Socket();
        implAccept(plain);
        SSLSocketImpl socket = new SSLSocketImpl(context, plain, null, true, !useClientMode);
        socket.setEnabledProtocols(HandshakeConfig.names(protocols[0], protocols[1]));
        socket.setEnabledCipherSuites(enabledSuites.toStringArray());
        socket.setClientAuth(clientAuth);
        socket.setEnableSessionCreation(enableSessionCreation);
        SSLParameters params = socket.getSSLParameters();
        params.setEndpointIdentificationAlgorithm(identificationAlgorithm);
        params.setAlgorithmConstraints(constraints);
        socket.setSSLParameters(params);
        return socket;
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return enabledSuites.toStringArray();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        enabledSuites = new CipherSuiteList(suites);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }

    @Override
    public String[] getSupportedProtocols() {
        return HandshakeConfig.SUPPORTED_PROTOCOLS.clone();
    }

    @Override
    public String[] getEnabledProtocols() {
        return HandshakeConfig.names(protocols[0], protocols[1]);
    }

    @Override
    public void setEnabledProtocols(String[] names) {
        protocols = HandshakeConfig.range(names);
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        clientAuth = (byte) (need ? 2 : 0);
    }

    @Override
    public boolean getNeedClientAuth() {
        return clientAuth == 2;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        clientAuth = (byte) (want ? 1 : 0);
    }

    @Override
    public boolean getWantClientAuth() {
        return clientAuth == 1;
    }

    @Override
    public void setUseClientMode(boolean mode) {
        useClientMode = mode;
    }

    @Override
    public boolean getUseClientMode() {
        return useClientMode;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    @Override
    public SSLParameters getSSLParameters() {
        SSLParameters params = super.getSSLParameters();
        params.setEndpointIdentificationAlgorithm(identificationAlgorithm);
        params.setAlgorithmConstraints(constraints);
        return params;
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        super.setSSLParameters(params);
        identificationAlgorithm = params.getEndpointIdentificationAlgorithm();
        constraints = params.getAlgorithmConstraints();
    }
}

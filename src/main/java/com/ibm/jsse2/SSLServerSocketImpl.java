/*
 * Listens for TCP connections and wraps each accepted one in an SSLSocketImpl, which runs in
 * server mode unless useClientMode is set. Settings made on this socket go into one
 * HandshakeConfig. Each accept hands the new socket config.copy(false) rather than this socket's
 * own config object.
 */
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
    private final HandshakeConfig config = new HandshakeConfig(false);
    private boolean useClientMode;

    SSLServerSocketImpl(ConnectionContext context) throws IOException {
        this.context = context;
    }

    @Override
    public Socket accept() throws IOException {
        Socket plain = new Socket();
        implAccept(plain);
        // The accepted socket gets no host name and autoClose true, so closing it, or a fatal
        // failure on it, also closes the accepted TCP socket.
        return new SSLSocketImpl(context, plain, null, true, !useClientMode, config.copy(false));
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
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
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
    public void setNeedClientAuth(boolean need) {
        // clientAuth holds 2 for need, 1 for want and 0 for none, and both setters share it. For
        // example, setNeedClientAuth(true) followed by setWantClientAuth(false) leaves 0, which
        // clears need as well.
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
    public void setUseClientMode(boolean mode) {
        useClientMode = mode;
    }

    @Override
    public boolean getUseClientMode() {
        return useClientMode;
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
        // The superclass takes the parameters first. takeFrom then copies them into config, which
        // getSSLParameters reads back through addTo.
        super.setSSLParameters(params);
        config.takeFrom(params);
    }
}

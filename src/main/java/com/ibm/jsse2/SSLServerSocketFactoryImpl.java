/*
 * Creates server sockets that all share one ConnectionContext. The no-argument form returns an
 * unbound SSLServerSocketImpl, and the port forms bind that socket before returning it. The
 * cipher-suite queries answer from CipherSuiteList, not from any socket.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes this provider's server sockets.
 */
final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {

    private final ConnectionContext context;

    SSLServerSocketFactoryImpl(ConnectionContext context) {
        this.context = context;
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        return new SSLServerSocketImpl(context);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // When the caller gives no backlog, 50 is passed on. A null address makes
        // InetSocketAddress use the wildcard address, so bind listens on all local addresses.
        return createServerSocket(port, 50, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return createServerSocket(port, backlog, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        SSLServerSocketImpl socket = new SSLServerSocketImpl(context);
        socket.bind(new java.net.InetSocketAddress(address, port), backlog);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return CipherSuiteList.getDefault().toStringArray();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }
}

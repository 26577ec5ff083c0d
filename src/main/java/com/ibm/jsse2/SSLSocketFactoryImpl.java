/*
 * Builds client-mode SSLSocketImpl objects, either over TCP sockets it opens itself or over a
 * socket the caller already holds. Every path goes through client(), which turns server mode off
 * and gives each socket a new HandshakeConfig.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes this provider's client sockets.
 */
final class SSLSocketFactoryImpl extends SSLSocketFactory {

    private final ConnectionContext context;

    SSLSocketFactoryImpl(ConnectionContext context) {
        this.context = context;
    }

    @Override
    public Socket createSocket() {
        // The socket is unconnected. SSLSocketImpl.connect later fills in the host from the
        // endpoint.
        return client(new Socket(), null, true);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return client(new Socket(host, port), host, true);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return client(new Socket(host, port, localHost, localPort), host, true);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // getHostName may do a reverse lookup when the address was made without a name. The result
        // becomes the host the SSL socket works with.
        return client(new Socket(host, port), host.getHostName(), true);
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
        return client(new Socket(host, port, localAddress, localPort), host.getHostName(), true);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // A layered socket that is not yet connected is connected here to host and port, with no
        // timeout, before it is wrapped. autoClose decides whether closing the SSL socket also
        // closes this one.
        if (!socket.isConnected()) {
            socket.connect(new InetSocketAddress(host, port));
        }
        return client(socket, host, autoClose);
    }

    private Socket client(Socket socket, String host, boolean autoClose) {
        return new SSLSocketImpl(context, socket, host, autoClose, false, new HandshakeConfig(false));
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

/*
 * Wraps another SSLSocketFactory and, on every socket it creates, narrows the enabled protocols to
 * TLSv1.2 and TLSv1.3 where the socket supports them. Each createSocket overload hands its
 * arguments to the delegate and passes the result through patch; cipher suites come from the
 * delegate unchanged.
 */
package ru.torrarix.vpn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Оболочка над SSLSocketFactory, которая на каждом сокете оставляет включёнными
 * только TLS 1.2/1.3 из поддерживаемых (если хоть один из них поддержан) */
final class Tls12SocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    Tls12SocketFactory(SSLSocketFactory delegate) { this.delegate = delegate; }

    /**
     * Sockets that are not SSLSocket come back untouched.
     */
    private Socket patch(Socket s) {
        if (s instanceof SSLSocket) {
            SSLSocket ss = (SSLSocket) s;
            List<String> keep = new ArrayList<>();
            for (String p : ss.getSupportedProtocols())
                if (p.equals("TLSv1.2") || p.equals("TLSv1.3")) keep.add(p);
            // If the socket supports neither version, its enabled protocols are left as they were
            // rather than set to an empty list.
            if (!keep.isEmpty())
                ss.setEnabledProtocols(keep.toArray(new String[0]));
        }
        return s;
    }

    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

    /**
     * Layers TLS over the already connected socket s; autoClose goes straight to the delegate.
     */
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return patch(delegate.createSocket(s, host, port, autoClose));
    }
    @Override public Socket createSocket(String host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }
    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return patch(delegate.createSocket(host, port, localHost, localPort));
    }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }
    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return patch(delegate.createSocket(address, port, localAddress, localPort));
    }
}

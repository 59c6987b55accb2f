/*
 * A SocketFactory that hands each createSocket variant to the platform default factory, then
 * applies the same settings to the result before returning it. One instance is created the first
 * time getInstance is called and is shared after that. Because configureSocket runs before the
 * socket is returned, callers always receive sockets that are already configured, including the
 * unconnected ones from the no-argument variant.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * Factory for creating sockets with a long read timeout, keep-alive and TCP no-delay disabled.
 */
public class KeepAliveSocketFactory extends SocketFactory {

    private static KeepAliveSocketFactory instance;

    /**
     * Captured once, when the class is initialised, from SocketFactory.getDefault().
     */
    private static SocketFactory defaultFactory = getDefault();

    /**
     * Obtains instance for factory.
     */
    public static KeepAliveSocketFactory getInstance() {
        if (instance == null) {
            instance = new KeepAliveSocketFactory();
        }
        return instance;
    }

    /**
     * Holds only the most recently created socket; every createSocket call overwrites it.
     */
    private Socket socket;

    @Override
    public Socket createSocket() throws IOException {
        // This socket is not yet connected; the settings apply before the caller connects it.
        socket = defaultFactory.createSocket();
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        socket = defaultFactory.createSocket(host, port);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        socket = defaultFactory.createSocket(host, port);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        socket = defaultFactory.createSocket(host, port, localHost, localPort);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort)
            throws IOException {
        socket = defaultFactory.createSocket(host, port, localHost, localPort);
        configureSocket(socket);
        return socket;
    }

    // ===== HELPER METHODS =====

    private static void configureSocket(Socket socket) throws IOException {
        socket.setKeepAlive(false);
        // 1*50*30*1000 = 1,500,000 ms, or 25 minutes. A read that blocks longer throws
        // SocketTimeoutException.
        socket.setSoTimeout(1 * 50 * 30 * 1000);
        // Nagle's algorithm stays on, so small writes may be merged before sending.
        socket.setTcpNoDelay(false);
    }
}

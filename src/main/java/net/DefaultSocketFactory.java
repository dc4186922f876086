/*
 * Creates TCP client and server sockets and can send client connections through a fixed Proxy.
 * With no proxy, each client method uses the matching plain Socket constructor. With a proxy, it
 * builds an unconnected Socket on that proxy, binds the local address first when one is given, and
 * then connects. Server sockets never use the proxy.
 */
package net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class DefaultSocketFactory extends SocketFactory {

    /**
     * Null means direct connections. It is set once in the constructor and shared by every client
     * socket this factory makes.
     */
    private final Proxy connProxy;

    /**
     * The {@code DefaultSocketFactory} constructor.
     */
    public DefaultSocketFactory() {
        this(null);
    }

    /**
     * The {@code DefaultSocketFactory} constructor specifying a
     * given proxy.
     */
    public DefaultSocketFactory(Proxy connProxy) {
        this.connProxy = connProxy;
    }

    @Override
    public Socket createSocket() throws IOException {
        if (connProxy != null) {
            return new Socket(connProxy);
        } else {
            return new Socket();
        }
    }

    @Override
    public Socket createSocket(String address, int port)
            throws UnknownHostException, IOException {
        if (connProxy != null) {
            // Socket(Proxy) returns an unconnected socket, so connect has to be called explicitly
            // here before the socket is handed back.
            Socket s = new Socket(connProxy);
            s.connect(new InetSocketAddress(address, port));
            return s;
        } else {
            return new Socket(address, port);
        }
    }

    @Override
    public Socket createSocket (InetAddress address, int port)
            throws IOException {
        if (connProxy != null) {
            Socket s = new Socket(connProxy);
            s.connect(new InetSocketAddress(address, port));
            return s;
        } else {
            return new Socket(address, port);
        }
    }

    @Override
    public Socket createSocket (String address, int port,
                                InetAddress localAddr, int localPort)
            throws UnknownHostException,IOException {
        if (connProxy != null) {
            Socket s = new Socket(connProxy);
            // Bind must come before connect, because a connected socket cannot change its local
            // address. For example, a localPort of 0 lets the system pick any free port.
            s.bind(new InetSocketAddress(localAddr, localPort));
            s.connect(new InetSocketAddress(address, port));
            return s;
        } else {
            return new Socket(address, port, localAddr, localPort);
        }
    }

    @Override
    public Socket createSocket (InetAddress address, int port,
                                InetAddress localAddr, int localPort)
            throws IOException {
        if (connProxy != null) {
            Socket s = new Socket(connProxy);
            s.bind(new InetSocketAddress(localAddr, localPort));
            s.connect(new InetSocketAddress(address, port));
            return s;
        } else {
            return new Socket(address, port, localAddr, localPort);
        }
    }

    /**
     * Port 0 asks the system for any free port, and the proxy is never applied to listening
     * sockets.
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port);
    }

    public ServerSocket createServerSocket(int port, int backlog)
            throws IOException {
        return new ServerSocket(port, backlog);
    }

    public ServerSocket createServerSocket(int port, int backlog,
                                           InetAddress ifAddress) throws IOException {
        return new ServerSocket(port, backlog, ifAddress);
    }

}

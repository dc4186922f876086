/*
 * Lets callers change how UDP sockets are made: with default binding, on a port, or on a port and
 * local address.
 */
package net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public interface DatagramSocketFactory {

    DatagramSocket createDatagramSocket() throws SocketException;

    DatagramSocket createDatagramSocket(int port) throws SocketException;

    DatagramSocket createDatagramSocket(int port, InetAddress laddr)
            throws SocketException;

}

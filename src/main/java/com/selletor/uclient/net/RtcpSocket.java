package com.selletor.uclient.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * UDP socket for RTCP sender reports: bound to localPort on every local address, sending to
 * remoteAddr:remotePort. Datagrams are accepted from any source.
 */
public class RtcpSocket {

	private final DatagramSocket socket;
	private final InetAddress remoteAddress;
	private final int remotePort;

	/**
	 * The remote address is resolved before the local port is bound, so a bad address leaves no
	 * socket open.
	 */
	public RtcpSocket(int localPort, String remoteAddr, int remotePort) throws UnknownHostException, SocketException {
		this.remoteAddress = InetAddress.getByName(remoteAddr);
		this.remotePort = remotePort;
		// Bound last, after the lookup that can fail.
		this.socket = new DatagramSocket(localPort);
	}

	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	/**
	 * Blocks until a datagram arrives and copies it into packet's buffer (cut to its size). Bytes
	 * the datagram did not cover are zeroed, so a short packet never leaves fields of the
	 * previous one behind. Throws SocketTimeoutException when the timeout passes.
	 */
	public void receive(RtcpSenderReportPacket packet) throws IOException {
		byte[] buf = packet.getPacket();
		// A datagram longer than the array is cut to its length by the socket.
		DatagramPacket datagram = new DatagramPacket(buf, buf.length);
		socket.receive(datagram);
		int len = datagram.getLength();
		// With the tail zeroed, fields a short datagram did not carry read as 0.
		for (int i = len; i < buf.length; i++) {
			buf[i] = 0;
		}
		packet.setPacketLength(len);
	}

	/** Sends the packet's bytes [0..length) to the remote address. */
	public void send(RtcpSenderReportPacket packet) throws IOException {
		// Only [0..getPacketLength()) goes out, not the whole array.
		DatagramPacket datagram = new DatagramPacket(packet.getPacket(), 0, packet.getPacketLength(),
				remoteAddress, remotePort);
		socket.send(datagram);
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public void close() {
		socket.close();
	}
}

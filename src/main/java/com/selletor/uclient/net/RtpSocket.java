package com.selletor.uclient.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * UDP socket of one RTP session: bound to localPort on every local address, sending to
 * remoteAddr:remotePort. Datagrams are accepted from any source. The sender and the receiver
 * threads share one instance (send and receive may run at the same time).
 */
public class RtpSocket {

	/** Upper bound on the datagrams clear() throws away in one call. */
	private static final int CLEAR_MAX_DATAGRAMS = 512;

	private final DatagramSocket socket;
	private final InetAddress remoteAddress;
	private final int remotePort;

	/**
	 * The remote address is resolved before the local port is bound, so a bad address leaves no
	 * socket open.
	 */
	public RtpSocket(int localPort, String remoteAddr, int remotePort) throws UnknownHostException, SocketException {
		this.remoteAddress = InetAddress.getByName(remoteAddr);
		this.remotePort = remotePort;
		this.socket = new DatagramSocket(localPort);
	}

	/** IP TOS / traffic class byte (0..255) of the outgoing datagrams. */
	public void setTrafficClass(int tc) throws SocketException {
		socket.setTrafficClass(tc);
	}

	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public void setReceiveBufferSize(int size) throws SocketException {
		socket.setReceiveBufferSize(size);
	}

	/**
	 * Throws away datagrams already queued on the socket (at most CLEAR_MAX_DATAGRAMS, each read
	 * into a scratch buffer of maxDatagramSize bytes), then restores the previous timeout.
	 */
	public void clear(int maxDatagramSize) throws SocketException {
		int oldTimeout = socket.getSoTimeout();
		// With maxDatagramSize 0 or less a 1-byte scratch is used; longer datagrams are cut to it
		// and still discarded.
		byte[] scratch = new byte[(maxDatagramSize > 0) ? maxDatagramSize : 1];
		DatagramPacket datagram = new DatagramPacket(scratch, scratch.length);
		// A 1 ms timeout ends the loop as soon as the queue is empty instead of blocking.
		socket.setSoTimeout(1);
		try {
			// The cap stops a steady stream of arrivals from keeping clear from returning.
			for (int i = 0; i < CLEAR_MAX_DATAGRAMS; i++) {
				// receive shrinks the packet's length to the last datagram, so it is reset before
				// each read.
				datagram.setLength(scratch.length);
				socket.receive(datagram);
			}
		} catch (SocketTimeoutException e) {
			// nothing left to read
		} catch (IOException e) {
			// closed or failed; the timeout below reports a closed socket
		} finally {
			// Restored in every case; on a closed socket this call throws SocketException.
			socket.setSoTimeout(oldTimeout);
		}
	}

	/**
	 * Blocks until a datagram of at least the RTP header length arrives (shorter ones are
	 * skipped), copies it into packet.getPacket() (cut to its size) and sets packet's length.
	 * Throws SocketTimeoutException when the timeout of setSoTimeout passes.
	 */
	public void receive(RtpPacket packet) throws IOException {
		byte[] buf = packet.getPacket();
		DatagramPacket datagram = new DatagramPacket(buf, buf.length);
		do {
			// Reset every pass, because a skipped short datagram leaves the length shrunk.
			datagram.setLength(buf.length);
			socket.receive(datagram);
		} while (datagram.getLength() < RtpPacket.HEADER_LENGTH);
		// The bytes are already in the packet's array, so only the length is set, which is never
		// below the header.
		packet.setLength(datagram.getLength());
	}

	/** Sends packet.getPacket()[0..getLength()) to the remote address. */
	public void send(RtpPacket packet) throws IOException {
		DatagramPacket datagram = new DatagramPacket(packet.getPacket(), 0, packet.getLength(),
				remoteAddress, remotePort);
		socket.send(datagram);
	}

	public void close() {
		socket.close();
	}
}

package com.renvovia.plugins.ntsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NsSocketFramingTest {

	@Test
	public void framesCarryALittleEndianLengthBothWays() throws Exception {
		// Port 0 takes any free port, and the server listens on loopback only, with a backlog of
		// one for the single client.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		NsSocket client = new NsSocket(new INsConnectInfo() {
			public String GetIpAddress() { return "127.0.0.1"; }
			public int GetPortNumber() { return server.getLocalPort(); }
			public int GetRetryInterval() { return 15000; }
			public int GetWaitTimeout() { return 15000; }
			public String GetExtension() { return ""; }
			public boolean Refresh() { return true; }
			public String GetUser() { return ""; }
			public String GetPwd() { return ""; }
		});
		assertTrue(client.Open());
		Socket peer = server.accept();
		final DataInputStream in = new DataInputStream(peer.getInputStream());
		final OutputStream peerOut = peer.getOutputStream();
		// A reply longer than 255 bytes needs the prefix's second byte.
		final StringBuilder data = new StringBuilder();
		while (data.length() < 300) {
			data.append("0123456789");
		}
		// The peer answers each request while SendRequest is still writing it, after a frame too long to take.
		ReflectionHelpers.setField(client, "m_outputStream", new DataOutputStream(
				new FilterOutputStream(client.m_nsSocket.getOutputStream()) {
			@Override
			public void flush() throws IOException {
				super.flush();
				// The prefix is little-endian, so its fourth byte is the high byte and stays 0 for
				// any request under 16 MB; a big-endian prefix would put the low byte there.
				byte[] prefix = new byte[4];
				in.readFully(prefix);
				byte[] body = new byte[BitConverter.fromByteArray(prefix)];
				in.readFully(body);
				assertEquals(0, prefix[3]);
				String[] request = new String(body, "ASCII").split(",");
				String reply = "CF," + request[0] + "," + request[1] + "," + request[2] + "1,0,";
				// Read as frames, the long frame's body would hold a reply of its own.
				byte[] tooLong = new byte[NsSocket.MAX_BUFFER_LENGTH];
				byte[] inner = (reply + "not skipped").getBytes("ASCII");
				System.arraycopy(BitConverter.toByteArray(inner.length), 0, tooLong, 0, 4);
				System.arraycopy(inner, 0, tooLong, 4, inner.length);
				for (byte[] frame : new byte[][] { tooLong, (reply + data).getBytes("ASCII") }) {
					peerOut.write(BitConverter.toByteArray(frame.length));
					peerOut.write(frame);
				}
				try {
					// Keeps SendRequest inside its write for 300 ms while both replies reach the
					// client.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
		}));
		// Capacity 1: a second reply handed to this handler would make add throw instead of
		// queuing.
		final BlockingQueue<NsMessage> replies = new ArrayBlockingQueue<NsMessage>(1);
		// A handler that fails loses only its own message.
		client.SendRequest(new ReqGeneric("CLIENT", "CHECK"), msg -> {
			throw new IllegalStateException("handler failed");
		});
		client.SendRequest(new ReqGeneric("CLIENT", "VERSION"), replies::add);
		// After 5 s poll gives null, and getVerb then fails the test.
		NsMessage msg = replies.poll(5, TimeUnit.SECONDS);
		assertEquals("VERSION", msg.getVerb());
		assertEquals("0," + data, ((RspGeneric) msg).getData());
		client.stop();
		peer.close();
		server.close();
	}

	@Test
	public void readerThreadEndsWhenThePeerCloses() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket socket = new Socket("127.0.0.1", server.getLocalPort());
		NsReaderThread reader = new NsReaderThread(socket);
		reader.start();
		// Closing the accepted end sends end-of-stream to the reader thread, which has 5 s to end.
		server.accept().close();
		reader.join(5000);
		assertFalse(reader.isAlive());
		socket.close();
		server.close();
	}
}

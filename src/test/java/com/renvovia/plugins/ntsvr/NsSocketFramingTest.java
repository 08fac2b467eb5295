package com.renvovia.plugins.ntsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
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

@RunWith(RobolectricTestRunner.class)
public class NsSocketFramingTest {

	@Test
	public void framesCarryALittleEndianLengthBothWays() throws Exception {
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
		final BlockingQueue<NsMessage> replies = new ArrayBlockingQueue<NsMessage>(1);
		client.SendRequest(new ReqGeneric("CLIENT", "VERSION"), new IMessageHandler() {
			public void OnMessageReceived(NsMessage msg) {
				replies.add(msg);
			}
		});

		DataInputStream in = new DataInputStream(peer.getInputStream());
		byte[] prefix = new byte[4];
		in.readFully(prefix);
		byte[] body = new byte[BitConverter.fromByteArray(prefix)];
		in.readFully(body);
		String request = new String(body, "ASCII");
		assertEquals(0, prefix[3]);
		assertTrue(request, request.startsWith("CLIENT,VERSION,"));
		String invoke = request.split(",")[2];

		// A reply longer than 255 bytes needs the prefix's second byte.
		StringBuilder data = new StringBuilder();
		while (data.length() < 300) {
			data.append("0123456789");
		}
		byte[] reply = ("CF,CLIENT,VERSION," + invoke + "1,0," + data).getBytes("ASCII");
		Thread.sleep(50);
		OutputStream out = peer.getOutputStream();
		out.write(BitConverter.toByteArray(reply.length));
		out.write(reply);
		out.flush();
		NsMessage msg = replies.poll(5, TimeUnit.SECONDS);
		assertEquals("0," + data, ((RspGeneric) msg).getData());
		client.stop();
		peer.close();
		server.close();
	}
}

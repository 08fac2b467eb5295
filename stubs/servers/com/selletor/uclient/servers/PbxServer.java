package com.selletor.uclient.servers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PBX the softphone (MgcoPlsAgent, RASAgent) registers with and logs in to, which cannot be had
 * here. A RAS gatekeeper on 127.0.0.1 UDP 1718 and 1719: GRQ gets a GCF carrying its station id (the DN), RRQ an
 * RCF naming the MGC's port, URQ a UCF; a GRJ (terminal excluded), RRJ (discovery required) or URJ when the DN in
 * the request's alias is not its station id. A Megaco MGC (H.248 text in TPKT frames) on a TCP port of its own on
 * 127.0.0.1: it answers the ServiceChange, asks the terminal info, then the link info, sends a password challenge,
 * accepts the answer it was started with (DF00, login done; else the wrong-password logout), logs the licence mode
 * the client reports and sends a keep-alive every keepAliveMs. It answers only to 127.0.0.1, whatever address the
 * client names. What it did and saw goes to log() and standard output ("pbx: ...").
 */
public class PbxServer {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static final byte[] PROTOCOL = { 0x06, 0x00, 0x08, (byte) 0x91, 0x4A, 0x00, 0x02 };

	public final String stationId;
	public final String password;
	public final int mgcPort;
	/** The keep-alive period of links made from now on. */
	public volatile long keepAliveMs = 20000;
	/** A test's own switch: every frame from now on goes out in two parts 250 ms apart. */
	public volatile boolean splitFrames;
	/** A test's own switch: the next RCF names a port where nothing listens. */
	public volatile boolean refuseNextLink;

	private final DatagramSocket[] gatekeeper = new DatagramSocket[2];
	private final ServerSocket mgc;
	private final List<String> log = new ArrayList<String>();
	private volatile Link link;

	private PbxServer(String stationId, String password) throws IOException {
		this.stationId = stationId;
		this.password = password;
		mgc = new ServerSocket(0, 5, LOOPBACK);
		mgcPort = mgc.getLocalPort();
		gatekeeper[0] = new DatagramSocket(new InetSocketAddress(LOOPBACK, 1718));
		gatekeeper[1] = new DatagramSocket(new InetSocketAddress(LOOPBACK, 1719));
	}

	/** Starts the gatekeeper and the MGC for one station id (DN) and the encoded password answer it accepts. */
	public static PbxServer start(String stationId, String password) throws IOException {
		final PbxServer pbx = new PbxServer(stationId, password);
		for (final DatagramSocket socket : pbx.gatekeeper) {
			pbx.thread(new Runnable() {
				public void run() {
					pbx.serveRas(socket);
				}
			});
		}
		pbx.thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Link link = pbx.new Link(pbx.mgc.accept());
						pbx.link = link;
						pbx.thread(link);
					}
				} catch (IOException e) {
				}
			}
		});
		return pbx;
	}

	@Override
	public String toString() {
		return "station id " + stationId + ", password " + password + ", RAS 127.0.0.1 UDP 1718/1719, MGC 127.0.0.1 TCP "
				+ mgcPort;
	}

	/** Closes the ports and the link. */
	public void stop() {
		for (DatagramSocket socket : gatekeeper) {
			socket.close();
		}
		try {
			mgc.close();
		} catch (IOException e) {
		}
		Link current = link;
		if (current != null) {
			current.close();
		}
	}

	private void thread(Runnable task) {
		Thread thread = new Thread(task, "PbxServer");
		thread.setDaemon(true);
		thread.start();
	}

	// ---------------------------------------------------------------- log

	public void log(String line) {
		synchronized (log) {
			log.add(line);
		}
		System.out.println("pbx: " + line);
	}

	public List<String> log() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	/** How many log lines start with the text. */
	public int count(String text) {
		int n = 0;
		for (String line : log()) {
			if (line.startsWith(text)) {
				n++;
			}
		}
		return n;
	}

	/** Waits until n log lines start with the text; fails after timeoutMs. */
	public void await(String text, int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (count(text) < n) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("pbx: " + n + " x '" + text + "' not in " + log());
			}
			Thread.sleep(20);
		}
	}

	// ---------------------------------------------------------------- RAS

	private void serveRas(DatagramSocket socket) {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				byte[] reply = ras(buf, packet.getPort());
				if (reply != null) {
					socket.send(new DatagramPacket(reply, reply.length, LOOPBACK, packet.getPort()));
				}
			} catch (IOException e) {
			} catch (RuntimeException e) {
				log("bad RAS message: " + e);
			}
		}
	}

	/** The reply to a RAS request (the alias "DN,node,mac[,,server]" sits at a fixed place per message). */
	private byte[] ras(byte[] d, int port) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch (d[0] & 0x7C) {
		case 0x00: {
			String[] alias = alias(d, 87).split(",", -1);
			log("GRQ " + alias(d, 87) + " from " + port);
			if (!alias[0].isEmpty() && !alias[0].equals(stationId)) {
				log("GRJ");
				return message(out, 0x08, d, new byte[] { 32 });
			}
			log("GCF " + stationId);
			message(out, 0x05, d, new byte[] { 0x40, 0, 0, 0, 0 });
			byte[] dn = (stationId + "," + alias[1] + ",").getBytes(StandardCharsets.US_ASCII);
			out.write(dn.length);
			out.write(dn);
			out.write(new byte[] { 0, 127, 0, 0, 1, 0x06, (byte) 0xB7 });
			return out.toByteArray();
		}
		case 0x0C: {
			String alias = alias(d, 97);
			log("RRQ " + alias + " from " + port);
			if (!alias.split(",")[0].equals(stationId)) {
				log("RRJ");
				return message(out, 0x14, d, new byte[] { 0 });
			}
			int mgcAt = mgcPort;
			if (refuseNextLink) {
				refuseNextLink = false;
				ServerSocket closed = new ServerSocket(0, 1, LOOPBACK);
				mgcAt = closed.getLocalPort();
				closed.close();
			}
			log("RCF " + mgcAt);
			return message(out, 0x10, d, new byte[] { 1, 0, 127, 0, 0, 1, (byte) (mgcAt >> 8), (byte) mgcAt });
		}
		case 0x18: {
			String alias = alias(d, 14);
			log("URQ " + alias + " from " + port);
			boolean known = alias.split(",")[0].equals(stationId);
			log(known ? "UCF " + stationId : "URJ");
			return new byte[] { (byte) (known ? 0x1C : 0x20), 0, d[2], d[3] };
		}
		default:
			log("RAS message " + (d[0] & 0x7C) + " ignored");
			return null;
		}
	}

	private static byte[] message(ByteArrayOutputStream out, int type, byte[] request, byte[] rest) throws IOException {
		out.write(new byte[] { (byte) type, 0, request[2], request[3] });
		out.write(PROTOCOL);
		out.write(rest);
		return out.toByteArray();
	}

	/** A BMP alias: its length - 1, then two bytes a character. */
	private static String alias(byte[] d, int at) {
		StringBuilder alias = new StringBuilder();
		for (int i = 0, n = (d[at] & 0xFF) + 1; i < n; i++) {
			alias.append((char) (((d[at + 1 + 2 * i] & 0xFF) << 8) | (d[at + 2 + 2 * i] & 0xFF)));
		}
		return alias.toString();
	}

	// ---------------------------------------------------------------- Megaco

	/** Sends a transaction on the current link; returns its id. */
	public int transaction(String context, String commands) {
		return link.transaction(context, commands);
	}

	/** Sends down-codes (hex) to the IPT termination, as a Modify with Events and Signals. */
	public int signal(String data) {
		return link.signal(data);
	}

	/** A test's own call: tells the client it has no licence. */
	public void noLicence() {
		log("no licence sent");
		signal("D801AB");
	}

	/** One TCP link from the client: reads TPKT frames, answers them, sends the keep-alive. */
	public class Link implements Runnable {
		private final Socket socket;
		private final OutputStream out;
		private final Timer timer = new Timer(true);
		private int nextTransaction = 100;

		Link(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
			out = socket.getOutputStream();
			log("link from " + socket.getPort());
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] header = new byte[4];
				while (true) {
					in.readFully(header);
					if (header[0] != 3) {
						log("not a TPKT frame");
						break;
					}
					byte[] body = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 4];
					in.readFully(body);
					receive(new String(body, StandardCharsets.US_ASCII));
				}
			} catch (IOException e) {
			}
			close();
			log("link closed");
		}

		void close() {
			timer.cancel();
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		private void receive(String text) {
			Matcher data = Pattern.compile("data=\"([0-9A-F]*)\"").matcher(text);
			if (text.contains("ServiceChange")) {
				log("ServiceChange");
				Matcher tid = Pattern.compile("Transaction = (\\d+)").matcher(text);
				send("Reply = " + (tid.find() ? tid.group(1) : "0") + " {\nContext = - {\nServiceChange = ROOT\n}\n}\n");
				signal("D80104");
				long period = keepAliveMs;
				timer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						signal("AEAA");
					}
				}, period, period);
			} else if (text.contains("Notify") && data.find()) {
				List<String> codes = upCodes(data.group(1));
				if (codes == null) {
					log("bad up-code " + data.group(1));
					return;
				}
				for (String code : codes) {
					upCode(code);
				}
			} else if (text.contains("Reply")) {
				log("reply " + text.substring(text.indexOf("Reply")).replaceAll("\\s+", " "));
			}
		}

		/** Acts on one up-code: "FA" codes carry their length, the others are one key or request. */
		private void upCode(String code) {
			String op = code.length() >= 8 ? code.substring(4, 8) : "";
			if (!code.startsWith("FA")) {
				log(code.equals("FF") ? "keep-alive answered" : "up " + code);
			} else if (op.equals("A506")) {
				log("terminal info " + ascii(code.substring(8, code.length() - 2)));
				signal("D8021904");
			} else if (op.equals("1905")) {
				log("link info " + ascii(code.substring(8, code.length() - 2)));
				byte[] challenge = new byte[8];
				new Random().nextBytes(challenge);
				StringBuilder hex = new StringBuilder();
				for (byte b : challenge) {
					hex.append(String.format("%02X", b));
				}
				signal("D80B120000" + hex);
			} else if (op.equals("1205")) {
				String answer = code.startsWith("0101", 8) ? ascii(code.substring(12, code.length() - 2)) : "";
				boolean ok = answer.equals(password);
				log(ok ? "password ok" : "password wrong");
				signal(ok ? "DF00" : "D803130002");
			} else if (op.equals("2106")) {
				log(code.endsWith("00") ? "licence trial" : "licence full");
			} else {
				log("up " + code);
			}
		}

		public synchronized int transaction(String context, String commands) {
			int id = nextTransaction++;
			send("Transaction = " + id + " {\nContext = " + context + " {\n" + commands + "\n}\n}\n");
			return id;
		}

		public int signal(String data) {
			return transaction("-", "Modify = IPT {\nEvents = 1 {dkt/up},\nSignals {dkt/dn{data=\"" + data + "\"}}\n}");
		}

		private synchronized void send(String text) {
			byte[] body = ("MEGACO/1 [127.0.0.1]:" + mgcPort + "\n" + text).getBytes(StandardCharsets.US_ASCII);
			byte[] frame = new byte[body.length + 4];
			frame[0] = 3;
			frame[2] = (byte) (frame.length >> 8);
			frame[3] = (byte) frame.length;
			System.arraycopy(body, 0, frame, 4, body.length);
			try {
				if (splitFrames) {
					out.write(frame, 0, 4 + body.length / 2);
					out.flush();
					Thread.sleep(250);
					out.write(frame, 4 + body.length / 2, body.length - body.length / 2);
				} else {
					out.write(frame);
				}
			} catch (IOException e) {
				log("send failed: " + e.getMessage());
			} catch (InterruptedException e) {
			}
		}
	}

	/** Splits the data of a Notify into up-codes; null when an "FA" code's length does not fit. */
	static List<String> upCodes(String data) {
		List<String> codes = new ArrayList<String>();
		for (int at = 0; at < data.length(); ) {
			if (!data.startsWith("FA", at)) {
				codes.add(data.substring(at));
				break;
			}
			int end = at + 4 + 2 * (data.length() < at + 4 ? 0 : Integer.parseInt(data.substring(at + 2, at + 4), 16));
			if (data.length() < at + 4 || end > data.length()) {
				return null;
			}
			codes.add(data.substring(at, end));
			at = end;
		}
		return codes;
	}

	private static String ascii(String hex) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			out.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return out.toString();
	}
}

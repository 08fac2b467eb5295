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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PBX the softphone (MgcoPlsAgent, RASAgent) registers with and logs in to, which cannot be had
 * here. A RAS gatekeeper on 127.0.0.1 UDP 1718 and 1719: GRQ gets a GCF carrying its station id (the DN), RRQ an
 * RCF naming the MGC's port, URQ a UCF; a GRJ (terminal excluded), RRJ (discovery required) or URJ when the DN in
 * the request's alias is not its station id. A Megaco MGC (H.248 text in TPKT frames) on a TCP port of its own on
 * 127.0.0.1: it answers the ServiceChange, asks the terminal info, then the link info, sends a password challenge,
 * accepts the answer it was started with (DF00, login done; else the wrong-password logout), logs the licence mode
 * the client reports (it holds no full licence: a full claim gets its no-licence signal, a trial is accepted) and
 * sends a keep-alive every keepAliveMs. It answers only to 127.0.0.1, whatever address the
 * client names. What it did and saw goes to log() and standard output ("pbx: ...").
 * A plain line: off-hook (up-code 0F) and the digits of NUMBER make it set up a call with an Add whose Remote SDP
 * names its own RTP port on 127.0.0.1, the payload type it was started with and a 20 ms ptime, after telling the
 * client to send DTMF as RFC 2833 events (PT 101). It sends the client's voice back to 127.0.0.1 and the port of the
 * client's Local SDP (an echo: its own SSRC, sequence and timestamps), sends an RTCP sender report every second,
 * reads the client's reports, and turns digits keyed in the call into PB jobs (the client's DTMF). On-hook (07)
 * ends the call with a Subtract. ring() rings the client (tone down-code, kind 3 here; kind 1 stops it); off-hook
 * then answers. The tone kinds are this stand-in's choice: the client's tone table is not in the project.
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

	/** The stand-in's own number: off-hook and these digits make a call that it answers with an echo. */
	public static final String NUMBER = "2000";
	/** The payload type of its calls: 0 PCMU, 8 PCMA or 18 G.729. */
	public final int payloadType;
	/** A test's own switch: every other voice packet goes back this many ms late (jitter). */
	public volatile int echoDelayMs;
	/** A test's own switch: calls from now on tell the client to send DTMF in-band (tone mode 1), not RFC 2833. */
	public volatile boolean inbandDtmf;

	private static final int PTIME = 20;
	private static final int DTMF_PT = 101;
	/** The client's key up-codes for 0-9, * and #, in the order of DIGITS. */
	private static final List<String> KEY_CODES = Arrays.asList("23", "18", "20", "28", "19", "21", "29", "1A", "22",
			"2A", "1B", "2B");
	private static final String DIGITS = "0123456789*#";

	private final DatagramSocket[] gatekeeper = new DatagramSocket[2];
	private final ServerSocket mgc;
	private final List<String> log = new ArrayList<String>();
	private volatile Link link;

	private PbxServer(String stationId, String password, int payloadType) throws IOException {
		this.stationId = stationId;
		this.password = password;
		this.payloadType = payloadType;
		mgc = new ServerSocket(0, 5, LOOPBACK);
		mgcPort = mgc.getLocalPort();
		gatekeeper[0] = new DatagramSocket(new InetSocketAddress(LOOPBACK, 1718));
		gatekeeper[1] = new DatagramSocket(new InetSocketAddress(LOOPBACK, 1719));
	}

	/** Starts the gatekeeper and the MGC for one station id (DN) and the encoded password answer it accepts. */
	public static PbxServer start(String stationId, String password) throws IOException {
		return start(stationId, password, 0);
	}

	/** As start(stationId, password), with the payload type of its calls. */
	public static PbxServer start(String stationId, String password, int payloadType) throws IOException {
		final PbxServer pbx = new PbxServer(stationId, password, payloadType);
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
				+ mgcPort + ", number " + NUMBER + " (echo), payload type " + payloadType;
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

	/** Rings the client for an incoming call (its line must be idle). */
	public void ring() {
		link.ring();
	}

	/** Voice packets received in the current or last call, once it has read every datagram already sent to it. */
	public int rtpReceived() throws InterruptedException {
		Media media = link.media;
		return media == null ? 0 : media.drain();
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

	/** Tells the client it has no licence: the answer to a full licence claim (a test may send it any time). */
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
			if (media != null) {
				media.close();
			}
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
				Matcher local = Pattern.compile("Local \\{[^}]*c=IN IP4 (\\S+)\\s+m=audio (\\d+) RTP/AVP (\\d+)").matcher(text);
				if (media != null && local.find()) {
					log("call up: the client's SDP names " + local.group(1) + ":" + local.group(2) + " pt=" + local.group(3)
							+ "; RTP goes to 127.0.0.1:" + local.group(2));
					media.start(Integer.parseInt(local.group(2)));
				}
				if (media != null && text.contains("Statistics")) {
					media.end();
				}
			}
		}

		// ------------------------------------------------------------ the plain line

		private String line = "idle";
		private final StringBuilder dialled = new StringBuilder();
		private volatile Media media;

		/** What a key does on the line: hook, digits to dial, or digits in the call (DTMF). */
		private synchronized void key(String code) {
			int digit = KEY_CODES.indexOf(code);
			if (code.equals("0F")) {
				if (line.equals("ringing")) {
					signal("D806020001000000");
					connect();
				} else if (line.equals("idle")) {
					line = "dialling";
					dialled.setLength(0);
					log("off-hook, dialling");
				}
			} else if (code.equals("07")) {
				if (line.equals("connected")) {
					transaction("1", "Subtract = RTP1");
					log("on-hook: Subtract");
				}
				line = "idle";
			} else if (digit >= 0 && line.equals("dialling")) {
				dialled.append(DIGITS.charAt(digit));
				if (dialled.length() == NUMBER.length()) {
					if (dialled.toString().equals(NUMBER)) {
						connect();
					} else {
						log("no number " + dialled);
						dialled.setLength(0);
					}
				}
			} else if (digit >= 0 && line.equals("connected")) {
				// A PB job: ring 100 ms, silence 50 ms, wait 10 ms, toward the network; kind 14/15 are * and #.
				int kind = digit < 10 ? digit : digit + 4;
				signal(String.format("D80903000A0501010000%02X", kind));
				log("DTMF key " + DIGITS.charAt(digit) + ": PB job kind " + kind);
			}
		}

		synchronized void ring() {
			if (line.equals("idle")) {
				line = "ringing";
				signal("D806020003000000");
				log("ringing the client");
			}
		}

		/** Answers: DTMF as RFC 2833 events with PT 101 (or in-band), then an Add naming its RTP port. */
		private void connect() {
			if (media != null) {
				media.close();
			}
			try {
				media = new Media(payloadType);
			} catch (IOException e) {
				log("no RTP port: " + e);
				return;
			}
			line = "connected";
			signal(inbandDtmf ? "D8040E0001FF" : String.format("D8040E0002%02XD804150602%02X", DTMF_PT, DTMF_PT));
			transaction("$", "Add = $ {\nMedia { Stream = 1 { LocalControl { Mode = SendReceive },\nRemote {\nv=0\n"
					+ "c=IN IP4 127.0.0.1\nm=audio " + media.port + " RTP/AVP " + payloadType + "\na=ptime:" + PTIME + "\n}}}}");
			log("call: Add, RTP 127.0.0.1:" + media.port + " pt=" + payloadType + " ptime=" + PTIME);
		}

		/** Acts on one up-code: "FA" codes carry their length, the others are one key or request. */
		private void upCode(String code) {
			String op = code.length() >= 8 ? code.substring(4, 8) : "";
			if (!code.startsWith("FA")) {
				log(code.equals("FF") ? "keep-alive answered" : "up " + code);
				if (!code.equals("FF")) {
					key(code);
				}
			} else if (op.equals("A506")) {
				log("terminal info " + ascii(code.substring(8, code.length() - 2)));
				signal("D8021904");
			} else if (op.equals("1905")) {
				log("link info " + ascii(code.substring(8, code.length() - 2)));
				byte[] challenge = new byte[8];
				do {
					new Random().nextBytes(challenge);
					// The client takes any data that ends in AA for a keep-alive.
				} while (challenge[7] == (byte) 0xAA);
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
				log(code.endsWith("00") ? "licence trial" : "licence full claimed");
				if (!code.endsWith("00")) {
					// It holds no full licence: its answer to the claim is its no-licence signal.
					noLicence();
				}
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

	// ---------------------------------------------------------------- RTP and RTCP

	/**
	 * One call's media: RTP on an even port of 127.0.0.1 and RTCP on the next. Voice from the client goes back to
	 * 127.0.0.1 and the port of its SDP with this side's SSRC, sequence numbers and timestamps; RFC 2833 events are
	 * logged, not returned. Every second a sender report (RFC 3550 6.4.1) about the echo, with a report block about
	 * the client's stream, goes to the client's port + 1; the client's reports are read and logged.
	 */
	private class Media {
		final DatagramSocket rtp;
		final DatagramSocket rtcp;
		final int port;
		final int payloadType;
		final Timer timer = new Timer(true);
		final Random random = new Random();
		final long ssrc = random.nextInt() & 0xFFFFFFFFL;
		volatile int clientPort;
		// what came in: voice and DTMF packets of the client's stream
		volatile int received;
		int dtmf;
		long clientSsrc = -1;
		int lastSeq = -1;
		long lastTimestamp = -1;
		long firstSeq = -1;
		long maxSeq;
		long expectedBefore;
		int receivedBefore;
		long dtmfStarted = -1;
		long dtmfEnded = -1;
		double jitter;
		double lastTransit = Double.NaN;
		final Map<Integer, Integer> seqSteps = new TreeMap<Integer, Integer>();
		final Map<Long, Integer> timestampSteps = new TreeMap<Long, Integer>();
		// what went out
		int returned;
		int sequence = random.nextInt(0x10000);
		long timestamp = random.nextInt() & 0x7FFFFFFFL;
		long octets;
		// the client's last report (middle 32 bits of its NTP time) and when it came, for LSR and DLSR
		long clientLsr;
		long clientSrAt;
		// when this side's reports went out, by their LSR; the empty datagrams read (drain)
		final Map<Long, Long> reportsSent = new TreeMap<Long, Long>();
		int drained;

		Media(int payloadType) throws IOException {
			this.payloadType = payloadType;
			DatagramSocket even = null;
			DatagramSocket next = null;
			for (int i = 0; next == null && i < 100; i++) {
				even = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
				try {
					if (even.getLocalPort() % 2 == 0) {
						next = new DatagramSocket(new InetSocketAddress(LOOPBACK, even.getLocalPort() + 1));
					}
				} catch (IOException e) {
				}
				if (next == null) {
					even.close();
				}
			}
			if (next == null) {
				throw new IOException("no free port pair");
			}
			rtp = even;
			rtcp = next;
			port = rtp.getLocalPort();
			thread(new Runnable() {
				public void run() {
					receiveRtp();
				}
			});
			thread(new Runnable() {
				public void run() {
					receiveRtcp();
				}
			});
		}

		/** The client's Local SDP named its port: echo to it, and report every second from half a second on. */
		void start(int clientPort) {
			this.clientPort = clientPort;
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					report();
				}
			}, 500, 1000);
		}

		/** Sends an empty datagram to its own RTP port and waits until it is read: what came before it is counted. */
		int drain() throws InterruptedException {
			int mark;
			synchronized (this) {
				mark = drained + 1;
			}
			send(rtcp, new byte[0], port);
			synchronized (this) {
				for (long end = System.currentTimeMillis() + 5000; drained < mark && !rtp.isClosed()
						&& System.currentTimeMillis() < end; ) {
					wait(100);
				}
				return received;
			}
		}

		void close() {
			timer.cancel();
			rtp.close();
			rtcp.close();
		}

		private void receiveRtp() {
			byte[] buf = new byte[2048];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				while (true) {
					packet.setLength(buf.length);
					rtp.receive(packet);
					if (packet.getLength() >= 12 && (buf[0] & 0xC0) == 0x80) {
						rtp(Arrays.copyOf(buf, packet.getLength()));
					} else if (packet.getLength() == 0) {
						synchronized (this) {
							drained++;
							notifyAll();
						}
					}
				}
			} catch (IOException e) {
			}
		}

		private synchronized void rtp(final byte[] in) {
			int pt = in[1] & 0x7F;
			int seq = (int) get(in, 2, 2);
			long ts = get(in, 4, 4);
			if (clientSsrc != get(in, 8, 4)) {
				clientSsrc = get(in, 8, 4);
				firstSeq = maxSeq = seq;
				log(String.format("rtp in: first packet pt=%d ssrc=%08X seq=%d timestamp=%d, %d bytes", pt, clientSsrc,
						seq, ts, in.length));
			} else {
				int step = (seq - lastSeq) & 0xFFFF;
				seqSteps.put(step, seqSteps.containsKey(step) ? seqSteps.get(step) + 1 : 1);
				if (step > 0 && step < 0x8000) {
					maxSeq += step;
				}
			}
			lastSeq = seq;
			if (pt == DTMF_PT) {
				dtmf++;
				boolean end = (in[13] & 0x80) != 0;
				if (ts != (end ? dtmfEnded : dtmfStarted)) {
					log("DTMF in: event " + (in[12] & 0xFF) + (end ? " end duration=" + get(in, 14, 2) : " start"));
				}
				dtmfStarted = end ? dtmfStarted : ts;
				dtmfEnded = end ? ts : dtmfEnded;
				return;
			}
			received++;
			if (lastTimestamp >= 0) {
				long step = (ts - lastTimestamp) & 0xFFFFFFFFL;
				timestampSteps.put(step, timestampSteps.containsKey(step) ? timestampSteps.get(step) + 1 : 1);
			}
			lastTimestamp = ts;
			// interarrival jitter (RFC 3550 A.8), in timestamp units of 8 kHz
			double transit = System.nanoTime() / 125000.0 - ts;
			if (!Double.isNaN(lastTransit)) {
				jitter += (Math.abs(transit - lastTransit) - jitter) / 16;
			}
			lastTransit = transit;
			if (clientPort == 0) {
				return;
			}
			final byte[] out = in.clone();
			// The echo's header is always a bare 12 bytes: no marker bit, padding, extension or
			// CSRC list, whatever the client's header carried. Any CSRC or extension bytes the
			// client put after byte 12 go back as payload.
			out[0] = (byte) 0x80;
			out[1] = (byte) pt;
			put(out, 2, 2, sequence++);
			put(out, 4, 4, timestamp);
			put(out, 8, 4, ssrc);
			int payload = out.length - 12;
			timestamp += pt == 18 ? payload * 8 : payload;
			returned++;
			octets += payload;
			if (returned == 1) {
				log(String.format("rtp out: first packet pt=%d ssrc=%08X to 127.0.0.1:%d", pt, ssrc, clientPort));
			}
			if (echoDelayMs > 0 && returned % 2 == 0) {
				timer.schedule(new TimerTask() {
					public void run() {
						send(rtp, out, clientPort);
					}
				}, echoDelayMs);
			} else {
				send(rtp, out, clientPort);
			}
		}

		/** The sender report about the echo, with a report block about the client's stream. */
		private synchronized void report() {
			long now = System.currentTimeMillis();
			byte[] sr = new byte[52];
			sr[0] = (byte) 0x81;
			sr[1] = (byte) 200;
			put(sr, 2, 2, 12);
			put(sr, 4, 4, ssrc);
			put(sr, 8, 8, ntp(now));
			put(sr, 16, 4, timestamp);
			put(sr, 20, 4, returned);
			put(sr, 24, 4, octets);
			long expected = firstSeq < 0 ? 0 : maxSeq - firstSeq + 1;
			int got = received + dtmf;
			long lostNow = expected - expectedBefore - (got - receivedBefore);
			int fraction = expected == expectedBefore || lostNow <= 0 ? 0 : (int) (lostNow * 256 / (expected - expectedBefore));
			expectedBefore = expected;
			receivedBefore = got;
			put(sr, 28, 4, Math.max(clientSsrc, 0));
			sr[32] = (byte) fraction;
			put(sr, 33, 3, expected - got);
			put(sr, 36, 4, maxSeq);
			put(sr, 40, 4, (long) jitter);
			put(sr, 44, 4, clientLsr);
			put(sr, 48, 4, clientLsr == 0 ? 0 : (now - clientSrAt) * 65536 / 1000);
			reportsSent.put((ntp(now) >>> 16) & 0xFFFFFFFFL, now);
			send(rtcp, sr, clientPort + 1);
			log(String.format("rtp: received=%d returned=%d pt=%d dtmf=%d; rtcp SR out: jitter=%d fraction=%d lost=%d",
					received, returned, payloadType, dtmf, (long) jitter, fraction, expected - got));
		}

		private void receiveRtcp() {
			byte[] buf = new byte[1500];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				while (true) {
					packet.setLength(buf.length);
					rtcp.receive(packet);
					// Only a sender report at the very start of a datagram is read, and only its
					// first report block. A compound packet that opens with a receiver report (PT
					// 201) is dropped whole, where an RFC 3550 receiver would also take the report
					// blocks of receiver reports.
					if (packet.getLength() >= 52 && (buf[1] & 0xFF) == 200) {
						clientReport(Arrays.copyOf(buf, 52));
					}
				}
			} catch (IOException e) {
			}
		}

		/**
		 * Logs the fields of the client's sender report, the round trip its LSR and DLSR give, and when the client got
		 * the report that LSR names: its send time less DLSR, in ms after that report went out (delivery).
		 */
		private synchronized void clientReport(byte[] sr) {
			long now = System.currentTimeMillis();
			long arrival = (ntp(now) >>> 16) & 0xFFFFFFFFL;
			long lsr = get(sr, 44, 4);
			long dlsr = get(sr, 48, 4);
			String rtt = lsr == 0 ? "" : " rtt=" + (((arrival - lsr - dlsr) & 0xFFFFFFFFL) * 1000 / 65536);
			clientLsr = (get(sr, 8, 8) >>> 16) & 0xFFFFFFFFL;
			clientSrAt = now;
			long ms = (get(sr, 8, 4) - 2208988800L) * 1000 + get(sr, 12, 4) * 1000 / 0x100000000L;
			String delivery = reportsSent.containsKey(lsr) ? " delivery=" + (ms - dlsr * 1000 / 65536 - reportsSent.get(lsr)) : "";
			log(String.format("rtcp SR in: ssrc=%08X packets=%d octets=%d ntp=%d ms from now; source=%08X fraction=%d"
					+ " lost=%d seq=%d jitter=%d lsr=%08X dlsr=%d%s%s", get(sr, 4, 4), get(sr, 20, 4), get(sr, 24, 4),
					ms - now, get(sr, 28, 4), sr[32] & 0xFF, get(sr, 33, 3), get(sr, 36, 4), get(sr, 40, 4), lsr, dlsr,
					rtt, delivery));
		}

		/** The call is over: no more reports; what still comes is counted. */
		synchronized void end() {
			timer.cancel();
			clientPort = 0;
			log("call ended: rtp received=" + received + " pt=" + payloadType + " dtmf=" + dtmf + " returned=" + returned
					+ " seqSteps=" + seqSteps + " timestampSteps=" + timestampSteps);
		}

		private void send(DatagramSocket socket, byte[] data, int port) {
			try {
				socket.send(new DatagramPacket(data, data.length, LOOPBACK, port));
			} catch (IOException e) {
			}
		}
	}

	/** NTP time (RFC 5905): seconds since 1900 in the high 32 bits, the fraction in the low 32. */
	static long ntp(long millis) {
		return ((millis / 1000 + 2208988800L) << 32) | ((millis % 1000) << 32) / 1000;
	}

	static long get(byte[] b, int at, int n) {
		long value = 0;
		for (int i = at; i < at + n; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	static void put(byte[] b, int at, int n, long value) {
		for (int i = at + n - 1; i >= at; i--, value >>>= 8) {
			b[i] = (byte) value;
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

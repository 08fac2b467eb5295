package com.selletor.uclient.servers;

import com.renvovia.plugins.ntsvr.BitConverter;
import com.renvovia.plugins.ntsvr.ObfuscationHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the NetServer, the PBX's CTI server that NTServerPlugin (com.renvovia.plugins.ntsvr)
 * logs in to, which cannot be had here. A plain TCP server on 127.0.0.1:8767 speaking the wire
 * protocol the client fixes: each frame is a BitConverter length and ASCII text; requests are
 * "Svc,Verb,inv:[,data]", confirms "CF,Svc,Verb,inv:cid[,data]" (matched by the request's invoke
 * id), events "AE,Svc,Verb,0[,data]". It answers from what it is sent: the user table it is started
 * with (a password is checked by computing the client's one-way form with the salt this server
 * sent, using the protocol's own ObfuscationHelper), each connection's state (salt, user, services
 * logged in) and the request's ids. Every reply and event goes out DELAY_MS late: the client
 * registers its reply handler and its subscriptions just after it writes.
 * More services and verbs are answered by adding handlers with on(service, verb, handler).
 */
public class NetServer {
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 8767;
	public static final int DELAY_MS = 40;
	/** A logged-in connection gets "AE,SERVICE,KEEPALIVE" this often and is dropped if it did not ack the last. */
	public static final int KEEPALIVE_MS = 60000;

	/** Answers one request on one connection. */
	public interface Handler {
		void handle(Connection connection, Request request) throws Exception;
	}

	/** A request "Svc,Verb,inv:cid[,data]" as the client wrote it. */
	public static class Request {
		public final String text;
		public final String service;
		public final String verb;
		public final int invokeId;
		public final String data;

		Request(String text) {
			this.text = text;
			String[] head = text.split(",", 4);
			service = head[0];
			verb = head.length > 1 ? head[1] : "";
			String ids = head.length > 2 ? head[2] : "";
			int colon = ids.indexOf(':');
			String invoke = colon >= 0 ? ids.substring(0, colon) : "";
			invokeId = invoke.matches("\\d+") ? Integer.parseInt(invoke) : 0;
			data = head.length > 3 ? head[3] : "";
		}

		/** The data's comma-separated fields, "|...|" quoting kept together and its bars dropped. */
		public List<String> fields() {
			List<String> fields = new ArrayList<String>();
			StringBuilder field = new StringBuilder();
			boolean quoted = false;
			for (char ch : data.toCharArray()) {
				if (ch == '|') {
					quoted = !quoted;
				} else if (ch == ',' && !quoted) {
					fields.add(field.toString());
					field.setLength(0);
				} else {
					field.append(ch);
				}
			}
			fields.add(field.toString());
			return fields;
		}

		public String field(int index) {
			List<String> fields = fields();
			return index < fields.size() ? fields.get(index) : "";
		}
	}

	/** One client connection and what the server knows of it. */
	public class Connection implements Runnable {
		public final int clientId;
		/** The salt sent in answer to REQUESTLOGIN; "" before. */
		public volatile String salt = "";
		/** The user once the NetServer login succeeded, else null. */
		public volatile String user;
		public final Set<String> services = ConcurrentHashMap.newKeySet();
		/** The devices this connection monitors (LVL2OAI,MON). */
		public final Set<String> monitors = ConcurrentHashMap.newKeySet();
		volatile boolean keepAliveAcked = true;
		private final Socket socket;
		private final DataOutputStream out;
		private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(daemon("NetServer sender"));

		Connection(Socket socket, int clientId) throws IOException {
			this.socket = socket;
			this.clientId = clientId;
			out = new DataOutputStream(socket.getOutputStream());
		}

		/** Confirms the request: "CF,Svc,Verb,inv:cid[,data]". */
		public void confirm(Request request, String data) {
			send("CF," + request.service + "," + request.verb + "," + request.invokeId + ":" + clientId
					+ (data.isEmpty() ? "" : "," + data));
		}

		public void event(String service, String verb, String data) {
			send("AE," + service + "," + verb + ",0" + (data.isEmpty() ? "" : "," + data));
		}

		/** Sends a message DELAY_MS from now; messages go out in the order they were sent. */
		public void send(final String text) {
			if (!sender.isShutdown()) {
				sender.schedule(() -> write(text), DELAY_MS, TimeUnit.MILLISECONDS);
			}
		}

		private void write(String text) {
			try {
				byte[] body = text.getBytes(StandardCharsets.US_ASCII);
				out.write(BitConverter.toByteArray(body.length));
				out.write(body);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		public void close() {
			if (connections.remove(this)) {
				log("closed connection " + clientId + (user != null ? " of " + user : ""));
			}
			user = null;
			services.clear();
			monitors.clear();
			sender.shutdownNow();
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void keepAlive() {
			if (user == null) {
				return;
			}
			if (!keepAliveAcked) {
				log("no keep-alive ack from " + user);
				close();
				return;
			}
			keepAliveAcked = false;
			event("SERVICE", "KEEPALIVE", "");
		}

		@Override
		public void run() {
			sender.scheduleAtFixedRate(this::keepAlive, KEEPALIVE_MS, KEEPALIVE_MS, TimeUnit.MILLISECONDS);
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] length = new byte[4];
				while (true) {
					in.readFully(length);
					int n = BitConverter.fromByteArray(length);
					if (n <= 0) {
						continue;
					}
					byte[] body = new byte[n];
					in.readFully(body);
					dispatch(this, new Request(new String(body, StandardCharsets.US_ASCII)));
				}
			} catch (IOException e) {
				close();
			}
		}
	}

	/** Users and their passwords; NEWUSER adds to it. */
	public final Map<String, String> users = new ConcurrentHashMap<String, String>();
	/** The services named in the AVAILABLE event, which clients may log in to. */
	public final List<String> services = new CopyOnWriteArrayList<String>(Arrays.asList("LVL2OAI", "DSS", "N2N", "ACD", "TKI"));
	/** This server's version, "major.minor.patch", sent in answer to CLIENT,VERSION. */
	public volatile String version = "7.2.1";
	public final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
	private final SecureRandom random = new SecureRandom();
	private ServerSocket listener;
	private int clientIds;

	public NetServer(String user, String password) {
		users.put(user, password);
		on("CLIENT", "REQUESTLOGIN", this::requestLogin);
		on("CLIENT", "LOGIN", this::login);
		on("CLIENT", "NEWUSER", this::newUser);
		on("CLIENT", "NOTIFY_AVAILABLE_SERVICES", this::notifyAvailableServices);
		on("CLIENT", "LOGOUT", this::logout);
		on("CLIENT", "CHECK", (c, r) -> c.confirm(r, "0"));
		on("CLIENT", "VERSION", (c, r) -> c.confirm(r, "0," + version.replace('.', ',')));
		on("*", "LOGIN", this::serviceLogin);
		on("*", "LOGOUT", this::serviceLogout);
		on("SERVICE", "KEEPALIVEACK", (c, r) -> c.keepAliveAcked = true);
		on("LVL2OAI", "MON", this::monitor);
	}

	/**
	 * Adds or replaces the handler of a service's verb. "*" as the service matches any service
	 * without its own handler for the verb; "*" as the verb matches any verb of the service.
	 */
	public void on(String service, String verb, Handler handler) {
		handlers.put(service + "," + verb, handler);
	}

	public synchronized NetServer start() throws IOException {
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(InetAddress.getByName(HOST), PORT));
		final ServerSocket socket = listener;
		daemon("NetServer accept").newThread(() -> {
			try {
				while (true) {
					Connection connection = new Connection(socket.accept(), ++clientIds);
					connections.add(connection);
					daemon("NetServer connection").newThread(connection).start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}).start();
		return this;
	}

	/** Closes the port and every connection. */
	public synchronized void stop() {
		try {
			if (listener != null) {
				listener.close();
			}
		} catch (IOException e) {
		}
		for (Connection connection : connections) {
			connection.close();
		}
	}

	/**
	 * Sends an event to every connection logged in to the service ("SERVICE" or "CLIENT": to every
	 * connection logged in to the NetServer); returns how many got it.
	 */
	public int event(String service, String verb, String data) {
		int sent = 0;
		for (Connection connection : connections) {
			boolean client = service.equals("SERVICE") || service.equals("CLIENT");
			if (connection.user != null && (client || connection.services.contains(service))) {
				connection.event(service, verb, data);
				sent++;
			}
		}
		return sent;
	}

	/** Whether the user is logged in on some connection (and to each service named). */
	public boolean loggedIn(String user, String... services) {
		for (Connection connection : connections) {
			if (user.equals(connection.user) && connection.services.containsAll(Arrays.asList(services))) {
				return true;
			}
		}
		return false;
	}

	void dispatch(Connection connection, Request request) {
		Handler handler = handlers.get(request.service + "," + request.verb);
		if (handler == null) {
			handler = handlers.get(request.service + ",*");
		}
		if (handler == null) {
			handler = handlers.get("*," + request.verb);
		}
		if (handler == null) {
			log("no handler for " + request.text);
			return;
		}
		try {
			handler.handle(connection, request);
		} catch (Exception e) {
			log("failed on " + request.text + ": " + e);
		}
	}

	/** REQUESTLOGIN: a fresh salt for this connection, sent in the protocol's reversible form. */
	private void requestLogin(Connection c, Request r) {
		StringBuilder salt = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			salt.append((char) ('a' + random.nextInt(26)));
		}
		c.salt = salt.toString();
		c.confirm(r, "0," + new ObfuscationHelper().ObfuscateString(c.salt));
	}

	/** LOGIN |user|,|one-way(password,salt)|,|ext|: 0, C for an unknown user, else refused. */
	private void login(Connection c, Request r) {
		String user = r.field(0);
		String sent = r.field(1);
		String password = users.get(user);
		if (password == null) {
			c.confirm(r, "C");
		} else if (c.salt.isEmpty() || sent.length() < 10 || !sameOneWay(password + "," + c.salt, sent)) {
			log("login of " + user + " refused: wrong password");
			c.confirm(r, "1,Invalid user name or password");
		} else {
			c.user = user;
			log("login of " + user + " on connection " + c.clientId);
			c.confirm(r, "0");
		}
	}

	/** The one-way form starts with its own salt (10 characters); the same text with it gives the same form. */
	private static boolean sameOneWay(String text, String sent) {
		ObfuscationHelper helper = new ObfuscationHelper();
		return helper.OneWayObfuscatedStringsAreEqual(helper.OneWayObfuscateString(text, sent.substring(0, 10)), sent);
	}

	/** NEWUSER |user|,|password| (plain): adds a user not yet known. */
	private void newUser(Connection c, Request r) {
		if (users.putIfAbsent(r.field(0), r.field(1)) == null) {
			c.confirm(r, "0");
		} else {
			c.confirm(r, "1,User exists");
		}
	}

	/** Confirms, then names the available services in an AVAILABLE event. */
	private void notifyAvailableServices(Connection c, Request r) {
		if (c.user == null) {
			c.confirm(r, "1,Not logged in");
			return;
		}
		c.confirm(r, "0");
		c.event("SERVICE", "AVAILABLE", String.join(",", services));
	}

	private void logout(Connection c, Request r) {
		c.user = null;
		c.services.clear();
		c.monitors.clear();
		if (r.invokeId > 0) {
			c.confirm(r, "0");
		}
	}

	/** A service's LOGIN: needs the NetServer login and an available service. */
	private void serviceLogin(Connection c, Request r) {
		if (c.user == null) {
			c.confirm(r, "1,Not logged in");
		} else if (!services.contains(r.service)) {
			c.confirm(r, "1,Service not available");
		} else {
			c.services.add(r.service);
			c.confirm(r, "0");
		}
	}

	/** LVL2OAI,MON,inv:,device: monitors the device (any device; NetServerLine's handler replaces this one). */
	private void monitor(Connection c, Request r) {
		if (c.services.contains("LVL2OAI") && !r.field(0).isEmpty()) {
			c.monitors.add(r.field(0));
			c.confirm(r, "0");
		} else {
			c.confirm(r, "1,Not logged in to LVL2OAI");
		}
	}

	/** A service's LOGOUT (sent without invoke id when the client drops the subscription). */
	private void serviceLogout(Connection c, Request r) {
		c.services.remove(r.service);
		if (r.invokeId > 0) {
			c.confirm(r, "0");
		}
	}

	static void log(String text) {
		System.out.println("NetServer: " + text);
		System.out.flush();
	}

	private static ThreadFactory daemon(final String name) {
		return runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		};
	}
}

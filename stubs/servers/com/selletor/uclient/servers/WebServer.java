package com.selletor.uclient.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the web servers the app POSTs to through SSLRequestPlugin.sendSSLRequest: the
 * voicemail-box server's "/putFile" call, which takes VoicemailUpload's chunks, and any other URL.
 * Serves plain HTTP and HTTPS on 127.0.0.1. The HTTPS certificate is self-signed, made once per JVM
 * by the JDK's keytool, and becomes the JVM's trusted one (default SSLContext), as a device trusts
 * its mailbox server. Every request is stored. "/putFile" reads the mailbox, password, file name
 * (param1), base64 chunk (param2) and chunk mark (param3: file_begin, file_chunk&lt;n&gt;, file_end, or
 * empty for a file of one chunk), reassembles the file and answers "OK" ("ERR" to a mailbox it does not serve or
 * a wrong password); any other path answers with the body it was sent.
 */
public final class WebServer {
	public static final class Request {
		public final String scheme, method, path, body;

		Request(String scheme, String method, String path, String body) {
			this.scheme = scheme;
			this.method = method;
			this.path = path;
			this.body = body;
		}
	}

	private static SSLContext context;

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** The reassembled files by "mailbox/param1". */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, ByteArrayOutputStream> parts = new HashMap<String, ByteArrayOutputStream>();
	/** The voicemail boxes it serves: mailbox to password. */
	private final Map<String, String> mailboxes = new HashMap<String, String>();
	private final HttpServer http;
	private final HttpsServer https;
	private final Consumer<String> log;

	/** Serves the voicemail boxes given as "mailbox=password". */
	public WebServer(Consumer<String> log, String... mailboxes) throws Exception {
		this.log = log;
		for (String box : mailboxes) {
			String[] pair = box.split("=", 2);
			this.mailboxes.put(pair[0], pair[1]);
		}
		InetSocketAddress any = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		http = HttpServer.create(any, 0);
		https = HttpsServer.create(any, 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context()));
		http.createContext("/", exchange -> handle("http", exchange));
		https.createContext("/", exchange -> handle("https", exchange));
		http.start();
		https.start();
	}

	@Override
	public String toString() {
		return "http 127.0.0.1:" + httpPort() + ", https 127.0.0.1:" + httpsPort() + ", voicemail boxes (mailbox=password) "
				+ mailboxes;
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** The server's TLS context; made on first use, it is also installed as the JVM's default. */
	private static synchronized SSLContext context() throws Exception {
		if (context == null) {
			File store = File.createTempFile("webserver", ".p12");
			store.delete();
			char[] pass = UUID.randomUUID().toString().toCharArray();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(pass),
					"-alias", "server", "-keyalg", "EC", "-validity", "2", "-dname", "CN=127.0.0.1",
					"-ext", "san=ip:127.0.0.1,dns:localhost").redirectErrorStream(true).start();
			String output = new String(keytool.getInputStream().readAllBytes());
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool: " + output);
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(store)) {
				keys.load(in, pass);
			}
			store.delete();
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, pass);
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			trusted.load(null, null);
			trusted.setCertificateEntry("server", keys.getCertificate("server"));
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(trusted);
			context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			SSLContext.setDefault(context);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		}
		return context;
	}

	private void handle(String scheme, HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		requests.add(new Request(scheme, exchange.getRequestMethod(), path, body));
		StringBuilder stored = new StringBuilder();
		String reply = path.equals("/putFile") ? putFile(body, stored) : body;
		log(scheme + " " + exchange.getRequestMethod() + " " + path + " (" + body.length() + " chars) -> " + reply);
		if (stored.length() > 0) {
			log(stored.toString());
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}

	private synchronized String putFile(String body, StringBuilder stored) {
		String mailbox = field(body, "mailbox"), name = field(body, "param1"), mark = field(body, "param3");
		if (!field(body, "password").equals(mailboxes.get(mailbox))) {
			return "ERR";
		}
		String key = mailbox + "/" + name;
		if (mark.isEmpty() || mark.equals("file_begin")) {
			parts.put(key, new ByteArrayOutputStream());
		}
		ByteArrayOutputStream file = parts.get(key);
		if (file == null) {
			return "no file_begin before " + mark;
		}
		file.writeBytes(Base64.getMimeDecoder().decode(field(body, "param2")));
		if (mark.isEmpty() || mark.equals("file_end")) {
			byte[] data = parts.remove(key).toByteArray();
			files.put(key, data);
			stored.append("reassembled " + key + ": " + data.length + " bytes, SHA-256 " + sha256(data));
		}
		return "OK";
	}

	private static String field(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return !m.find() ? "" : m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String sha256(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void log(String text) {
		if (log != null) {
			log.accept(text.length() > 200 ? text.substring(0, 200) + "..." : text);
		}
	}
}

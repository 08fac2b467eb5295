package com.selletor.uclient.servers;

import com.renvovia.plugins.ntsvr.ObfuscationHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the NetServer's directory services, installed on a NetServer stand-in: presence
 * (DSS and INDSS: DSSMON, DSSMONSTOP, DSSLIST, MONSTART, MONSTOP; DSSMON/INDSSMON events with an
 * extension's presence state, the INDSSNODELIST node map), N2N (GETNODELIST, GETS2SWHITELIST and
 * the NODELISTCHANGE event), the dial plan (DIALPLAN GETDIALNUM), users (CLIENT APP_EXIST,
 * USER_EXIST, USER_INFO), files (CLIENT GET_FILE, PUT_FILE) and the MSG service (CLIENTLIST,
 * SENDMSG, MESSAGE and ONESHOT events). It answers from the extensions, users and nodes it is
 * started with, the presence states it keeps, the folder it is given and the connections logged
 * in, each reply in the layout the client's Rsp* class or handler parses.
 */
public class NetServerDirectory {
	/** An extension: its number, name and DSS presence state (30 idle, 31 busy, 33 offline, ...). */
	public static class Extension {
		public final String number, name;
		public volatile String status = "30";

		Extension(String number, String name) {
			this.number = number;
			this.name = name;
		}
	}

	public final Map<String, Extension> extensions = new ConcurrentHashMap<String, Extension>();
	/** Directory users: user name to {extension, group}. */
	public final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>();
	/** N2N nodes: {id, friendly name, domain, ip address, switch address}. */
	public final List<String[]> nodes = new CopyOnWriteArrayList<String[]>();
	/** The applications APP_EXIST knows or created. */
	public final Set<String> apps = ConcurrentHashMap.newKeySet();
	public final File folder;
	private final NetServer server;
	/** Each connection's DSS monitors: extension to the service ("DSS" or "INDSS") it was started on. */
	private final Map<NetServer.Connection, Map<String, String>> monitors = new ConcurrentHashMap<>();

	public NetServerDirectory(NetServer server, File folder) {
		this.server = server;
		this.folder = folder;
		folder.mkdirs();
		server.services.add("INDSS");
		server.services.add("MSG");
		server.on("DSS", "DSSMON", (c, r) -> monitor(c, r, "0"));
		server.on("INDSS", "MONSTART", (c, r) -> monitor(c, r, "0," + r.field(0)));
		server.on("DSS", "DSSMONSTOP", (c, r) -> stop(c, r, "0"));
		server.on("INDSS", "MONSTOP", (c, r) -> stop(c, r, "0," + r.field(0)));
		server.on("DSS", "DSSLIST", (c, r) -> c.confirm(r, "0" + join(new TreeSet<String>(monitors(c).keySet()))));
		server.on("INDSS", "LOGIN", this::indssLogin);
		server.on("N2N", "GETNODELIST", (c, r) -> n2n(c, r, true));
		server.on("N2N", "GETS2SWHITELIST", (c, r) -> n2n(c, r, false));
		server.on("DIALPLAN", "GETDIALNUM", this::dialNumber);
		server.on("CLIENT", "APP_EXIST", this::appExist);
		server.on("CLIENT", "USER_EXIST", this::userExist);
		server.on("CLIENT", "USER_INFO", this::userInfo);
		server.on("CLIENT", "GET_FILE", this::getFile);
		server.on("CLIENT", "PUT_FILE", this::putFile);
		server.on("MSG", "CLIENTLIST", this::clientList);
		server.on("MSG", "SENDMSG", this::sendMessage);
	}

	public NetServerDirectory extension(String number, String name) {
		extensions.put(number, new Extension(number, name));
		return this;
	}

	public NetServerDirectory user(String user, String extension, String group) {
		users.put(user, new String[] { extension, group });
		return this;
	}

	/** Adds or replaces a node; N2N clients are told the node list changed, INDSS clients get the new map. */
	public NetServerDirectory node(String id, String name, String domain, String ipAddress, String switchAddress) {
		nodes.removeIf(node -> node[0].equals(id));
		nodes.add(new String[] { id, name, domain, ipAddress, switchAddress });
		server.event("N2N", "NODELISTCHANGE", "");
		server.event("INDSS", "INDSSNODELIST", nodeMap());
		return this;
	}

	/** The extension's presence changes: each connection monitoring it gets a DSSMON or INDSSMON event. */
	public void presence(String number, String status) {
		extensions.get(number).status = status;
		for (Map.Entry<NetServer.Connection, Map<String, String>> entry : monitors.entrySet()) {
			String service = entry.getValue().get(number);
			if (service != null && server.connections.contains(entry.getKey())) {
				monitorEvent(entry.getKey(), service, number);
			}
		}
	}

	/** A one-shot notice from the given sender to every client logged in to MSG. */
	public void oneShot(String from, String text) {
		for (NetServer.Connection c : msgClients()) {
			c.event("MSG", "ONESHOT", from + "," + name(c) + "," + text);
		}
	}

	@Override
	public String toString() {
		List<String> text = new ArrayList<String>();
		for (Extension e : extensions.values()) {
			text.add(e.number + " " + e.name);
		}
		for (Map.Entry<String, String[]> user : users.entrySet()) {
			text.add("user " + user.getKey() + " at " + user.getValue()[0] + " in " + user.getValue()[1]);
		}
		for (String[] node : nodes) {
			text.add("node " + String.join("/", node));
		}
		return String.join(", ", text) + "; files in " + folder;
	}

	private Map<String, String> monitors(NetServer.Connection c) {
		return monitors.computeIfAbsent(c, key -> new ConcurrentHashMap<String, String>());
	}

	/** DSSMON / MONSTART ext: a known extension is monitored and its present state sent at once. */
	private void monitor(NetServer.Connection c, NetServer.Request r, String ok) {
		String number = r.field(0);
		if (!c.services.contains(r.service)) {
			c.confirm(r, "1,Not logged in to " + r.service);
		} else if (!extensions.containsKey(number)) {
			c.confirm(r, "1,Unknown extension");
		} else {
			monitors(c).put(number, r.service);
			c.confirm(r, ok);
			monitorEvent(c, r.service, number);
		}
	}

	private void stop(NetServer.Connection c, NetServer.Request r, String ok) {
		c.confirm(r, monitors(c).remove(r.field(0)) != null ? ok : "1,Not monitored");
	}

	private void monitorEvent(NetServer.Connection c, String service, String number) {
		c.event(service, service.equals("INDSS") ? "INDSSMON" : "DSSMON", "MON," + number + "," + extensions.get(number).status);
	}

	/** An INDSS login, as the NetServer's service login, followed by the node map. */
	private void indssLogin(NetServer.Connection c, NetServer.Request r) {
		if (c.user == null || !server.services.contains("INDSS")) {
			c.confirm(r, "1,Service not available");
			return;
		}
		c.services.add("INDSS");
		c.confirm(r, "0");
		c.event("INDSS", "INDSSNODELIST", nodeMap());
	}

	/** "id,name,id,name...". */
	private String nodeMap() {
		List<String> map = new ArrayList<String>();
		for (String[] node : nodes) {
			map.add(node[0] + "," + node[1]);
		}
		return String.join(",", map);
	}

	/** "0,OK,count,(id,name,domain,ip,switch)*" or, for the whitelist, "0,OK,count,(name:domain)*". */
	private void n2n(NetServer.Connection c, NetServer.Request r, boolean nodeList) {
		if (!c.services.contains("N2N")) {
			c.confirm(r, "1,Not logged in to N2N");
			return;
		}
		List<String> items = new ArrayList<String>();
		for (String[] node : nodes) {
			items.add(nodeList ? String.join(",", node) : node[1] + ":" + node[2]);
		}
		c.confirm(r, "0,OK," + nodes.size() + join(items));
	}

	/**
	 * GETDIALNUM number: an extension dials as itself, a directory name as its extension, an outside
	 * number (7 or more digits) with the access code 9; "outcome,|reason|,response".
	 */
	private void dialNumber(NetServer.Connection c, NetServer.Request r) {
		String number = r.data.trim();
		String digits = number.replaceAll("[\\s()+.-]", "");
		if (extensions.containsKey(number)) {
			c.confirm(r, "0,|Extension " + extensions.get(number).name + "|," + number);
			return;
		}
		for (Extension e : extensions.values()) {
			if (e.name.equalsIgnoreCase(number)) {
				c.confirm(r, "0,|Directory " + e.name + "|," + e.number);
				return;
			}
		}
		if (digits.matches("\\d{7,}")) {
			c.confirm(r, "0,|Outside line|,9" + digits);
		} else {
			c.confirm(r, "1,|Unknown number|," + number);
		}
	}

	/** APP_EXIST |app|,|Y|: a known application, or one created when the flag is Y. */
	private void appExist(NetServer.Connection c, NetServer.Request r) {
		if (apps.contains(r.field(0)) || (r.field(1).equals("Y") && apps.add(r.field(0)))) {
			c.confirm(r, "0");
		} else {
			c.confirm(r, "1,Unknown application");
		}
	}

	/** USER_EXIST |app|,|user|: 0,"group",COS,licence mode,P2,P3,P4 for a directory user of a known application. */
	private void userExist(NetServer.Connection c, NetServer.Request r) {
		String[] user = users.get(r.field(1));
		if (!apps.contains(r.field(0))) {
			c.confirm(r, "2,Unknown application " + r.field(0));
		} else if (user == null) {
			c.confirm(r, "1,Unknown user " + r.field(1));
		} else {
			c.confirm(r, "0,\"" + user[1] + "\",0,1,0,0,0");
		}
	}

	/** USER_INFO user,one-way(password): 0,cid,|user|,|*|,extension,|group|,N. */
	private void userInfo(NetServer.Connection c, NetServer.Request r) {
		String name = r.field(0);
		String sent = r.field(1);
		String password = server.users.get(name);
		String[] user = users.get(name);
		ObfuscationHelper helper = new ObfuscationHelper();
		if (password == null || user == null || sent.length() < 10
				|| !helper.OneWayObfuscatedStringsAreEqual(helper.OneWayObfuscateString(password, sent.substring(0, 10)), sent)) {
			c.confirm(r, "1,Invalid user name or password");
		} else {
			c.confirm(r, "0," + c.clientId + ",|" + name + "|,|*|," + user[0] + ",|" + user[1] + "|,N");
		}
	}

	/** The folder's file |dir|,|name|; null outside the folder. */
	private File file(NetServer.Request r) throws IOException {
		File file = new File(new File(folder, r.field(0)), r.field(1)).getCanonicalFile();
		return file.toPath().startsWith(folder.getCanonicalFile().toPath()) ? file : null;
	}

	/** GET_FILE |dir|,|name|: "0,content" or "1,File not found". */
	private void getFile(NetServer.Connection c, NetServer.Request r) throws IOException {
		File file = file(r);
		if (file != null && file.isFile()) {
			c.confirm(r, "0," + new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
		} else {
			c.confirm(r, "1,File not found");
		}
	}

	/**
	 * PUT_FILE |dir|,|name|: the request carries no content, so the named file is made in an existing
	 * folder (empty; a file already there is kept); "0", else "1,No such folder".
	 */
	private void putFile(NetServer.Connection c, NetServer.Request r) throws IOException {
		File file = file(r);
		if (file != null && !r.field(1).isEmpty() && file.getParentFile().isDirectory()) {
			file.createNewFile();
			c.confirm(r, "0");
		} else {
			c.confirm(r, "1,No such folder");
		}
	}

	private List<NetServer.Connection> msgClients() {
		List<NetServer.Connection> clients = new ArrayList<NetServer.Connection>();
		for (NetServer.Connection c : server.connections) {
			if (c.user != null && c.services.contains("MSG")) {
				clients.add(c);
			}
		}
		return clients;
	}

	/** A MSG client is named by its user's extension, else by the user name. */
	private String name(NetServer.Connection c) {
		String[] user = users.get(c.user);
		return user != null ? user[0] : c.user;
	}

	/** CLIENTLIST: "0,name,name..." of the clients logged in to MSG. */
	private void clientList(NetServer.Connection c, NetServer.Request r) {
		List<String> names = new ArrayList<String>();
		for (NetServer.Connection client : msgClients()) {
			names.add(name(client));
		}
		c.confirm(r, "0" + join(names));
	}

	/**
	 * SENDMSG dest,text: a MESSAGE event "from,dest,text" to each client named dest, or back to the
	 * sender when it is the only client and dest a directory extension; else "1,...".
	 */
	private void sendMessage(NetServer.Connection c, NetServer.Request r) {
		String[] parts = r.data.split(",", 2);
		String dest = parts[0];
		List<NetServer.Connection> to = new ArrayList<NetServer.Connection>();
		for (NetServer.Connection client : msgClients()) {
			if (name(client).equals(dest)) {
				to.add(client);
			}
		}
		if (to.isEmpty() && extensions.containsKey(dest) && msgClients().equals(Collections.singletonList(c))) {
			to.add(c);
		}
		if (!c.services.contains("MSG") || to.isEmpty()) {
			c.confirm(r, "1,Unknown client " + dest);
			return;
		}
		c.confirm(r, "0");
		for (NetServer.Connection client : to) {
			client.event("MSG", "MESSAGE", name(c) + "," + dest + "," + (parts.length > 1 ? parts[1] : ""));
		}
	}

	/** ",a,b,c" (empty for no items). */
	private static String join(Iterable<String> items) {
		StringBuilder text = new StringBuilder();
		for (String item : items) {
			text.append(',').append(item);
		}
		return text.toString();
	}
}

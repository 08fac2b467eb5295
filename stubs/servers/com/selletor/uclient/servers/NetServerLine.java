package com.selletor.uclient.servers;

import com.renvovia.plugins.ntsvr.ObfuscationHelper;
import com.selletor.uclient.servers.NetServer.Connection;
import com.selletor.uclient.servers.NetServer.Request;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the PBX line model behind the NetServer's LVL2OAI (CTI level 2) service, which
 * cannot be had here; it installs its handlers on a NetServer. The model: the extensions it is
 * started with ("2001=Ann Lee"), which a connection monitors with LVL2OAI MON / STOPMON; calls with
 * the ids it allocates (from 1001) and each party's connection state (A alerting, C connected,
 * H held, F failed); forwarding and do-not-disturb per extension; recordings per call. A number that
 * is not an extension is an outside number, reached over the trunk, that answers at once; a call
 * to an extension with forwarding set (any type but 0) is diverted to the forward destination, one
 * with do-not-disturb fails.
 * Each RAWCMD command "type,inv,device,args..." is carried out on the model and confirmed as
 * "CF,LVL2OAI,RAWCMD,inv:cid,type,inv,status[,fields]": status 0, or non-zero for an unknown call
 * (or one the device is not in), device, number or command, or a party in the wrong state. Then
 * go the RAWCMD events a PBX sends for the change, "AE,LVL2OAI,RAWCMD,0,seq,type,fields", to each
 * connection monitoring one of the parties, with that party's state as the local connection state.
 * Recording requests (LVL2OAI,SPCLCALL) are confirmed and reported as SPCLCALL events; call info
 * (GETCALLINFO) and device configuration (DEVICEQUERY,UCCONFIGINFO) are read from the model.
 */
public class NetServerLine {
	static final String UNKNOWN_CALL = "1", UNKNOWN_DEVICE = "2", WRONG_STATE = "3", BAD_NUMBER = "4", UNKNOWN_COMMAND = "5";
	/** Event causes, as the client's table numbers them. */
	static final int BUSY = 3, FORWARDED = 6, DND = 14, KEY_OPERATION = 17, NEW_CALL = 22, REDIRECTED = 28,
			TRANSFER = 32, MAKE_CALL = 44, NORMAL_CLEARING = 48;
	public static final String TRUNK = "801", TRUNK_NAME = "PSTN", VOICEMAIL = "7000", NODE = "1";
	private static final String LOCAL = "\u0001";

	static class Device {
		final String name, password;
		boolean dnd;
		String fwdType = "0", fwdDest = "";

		Device(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	static class Party {
		final String device;
		String state;

		Party(String device, String state) {
			this.device = device;
			this.state = state;
		}
	}

	static class Call {
		final String id, calling, called;
		final List<Party> parties = new ArrayList<Party>();
		String digits = "";

		Call(String id, String calling, String called) {
			this.id = id;
			this.calling = calling;
			this.called = called;
		}
	}

	static class Recording {
		final String file, start;
		String stop, notes;

		Recording(String file, String start) {
			this.file = file;
			this.start = start;
		}
	}

	/** A command refused with a non-zero status. */
	public static class Refused extends Exception {
		final String status;

		Refused(String status) {
			super(status);
			this.status = status;
		}
	}

	final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	final Map<String, Call> calls = new LinkedHashMap<String, Call>();
	private final Map<String, Recording> recordings = new HashMap<String, Recording>();
	private final List<Runnable> pending = new ArrayList<Runnable>();
	private final NetServer server;
	private int nextCall = 1001, recordingCount, seq;

	public NetServerLine(NetServer server, String... extensions) {
		this.server = server;
		SecureRandom random = new SecureRandom();
		for (String spec : extensions) {
			String[] parts = spec.split("=", 2);
			devices.put(parts[0], new Device(parts.length > 1 ? parts[1] : "", Long.toString(random.nextLong() >>> 1, 36)));
		}
		server.on("LVL2OAI", "MON", (c, r) -> monitor(c, r, true));
		server.on("LVL2OAI", "STOPMON", (c, r) -> monitor(c, r, false));
		server.on("LVL2OAI", "RAWCMD", this::rawCommand);
		server.on("LVL2OAI", "GETCALLINFO", this::callInfo);
		server.on("LVL2OAI", "SPCLCALL", this::special);
		server.on("DEVICEQUERY", "UCCONFIGINFO", this::configInfo);
	}

	/** The far end: from (an extension or outside number) dials to; returns the call id. */
	public synchronized String dial(String from, String to) throws Refused {
		try {
			return makeCall(from, to).id;
		} finally {
			flush();
		}
	}

	/** MON / STOPMON ext, answered as RAWCMD _MS. */
	private synchronized void monitor(Connection c, Request r, boolean start) {
		String ext = ext(r.field(0));
		String status = "0";
		if (!c.services.contains("LVL2OAI") || !devices.containsKey(ext)) {
			status = UNKNOWN_DEVICE;
		} else if (start) {
			c.monitors.add(ext);
		} else if (!c.monitors.remove(ext)) {
			status = WRONG_STATE;
		}
		raw(c, r, join("_MS", r.invokeId, status, ext));
	}

	private void raw(Connection c, Request r, String data) {
		c.send("CF,LVL2OAI,RAWCMD," + r.invokeId + ":" + c.clientId + "," + data);
	}

	private synchronized void rawCommand(Connection c, Request r) {
		List<String> f = r.fields();
		String type = f.get(0);
		String reply;
		try {
			switch (type) {
				case "_MC": reply = makeCall(device(f), arg(f, 3)).id + "," + f.get(2); break;
				case "_AC": reply = answer(device(f), arg(f, 3)); break;
				case "_CX": reply = clear(device(f), arg(f, 3)); break;
				case "_HC": reply = hold(device(f), arg(f, 3)); break;
				case "_RV": reply = retrieve(device(f), arg(f, 3)); break;
				case "_TR": reply = transfer(device(f), arg(f, 3), arg(f, 4)); break;
				case "_TO": reply = blindTransfer(device(f), arg(f, 3), arg(f, 4)); break;
				case "_CS": reply = consult(device(f), arg(f, 3), arg(f, 4)); break;
				case "_CN": reply = conference(device(f), arg(f, 3), arg(f, 4)); break;
				case "_DF": reply = deflect(device(f), arg(f, 3), arg(f, 4)); break;
				case "_EF": reply = digits(device(f), arg(f, 3), arg(f, 4)); break;
				case "_SF": reply = forward(device(f), arg(f, 3), arg(f, 4)); break;
				case "_SD": reply = doNotDisturb(device(f), arg(f, 3).equals("1")); break;
				case "_QI": reply = queryDevice(device(f)); break;
				case "_QF": reply = queryForward(device(f)); break;
				case "!nSP": reply = deviceSnapshot(device(f)); break;
				case "!nSC": reply = callSnapshot(call(arg(f, 2))); break;
				case "_UQC": reply = join(1, NODE, 1, NODE); break;
				default: throw new Refused(UNKNOWN_COMMAND);
			}
			raw(c, r, join(type, arg(f, 1), 0) + (reply.isEmpty() ? "" : "," + reply));
		} catch (Refused e) {
			pending.clear();
			raw(c, r, join(type, arg(f, 1), e.status));
		}
		flush();
	}

	private Call makeCall(String from, String to) throws Refused {
		if (!to.matches("[0-9*#]+")) {
			throw new Refused(BAD_NUMBER);
		}
		Call call = new Call(String.valueOf(nextCall++), from, to);
		calls.put(call.id, call);
		call.parties.add(new Party(from, "C"));
		if (isExtension(from)) {
			event("OR", states(call), join(call.id, from, "", "station", to, LOCAL, MAKE_CALL));
		}
		deliver(call, from, to, "", NEW_CALL);
		return call;
	}

	/** Offers the call from caller to dest: diverted by forwarding, refused by DND, ringing, or answered outside. */
	private void deliver(Call call, String caller, String dest, String redirectedFrom, int cause) {
		Device device = devices.get(ext(dest));
		boolean outside = !isExtension(caller);
		if (device == null) {
			call.parties.add(new Party(dest, "C"));
			event("NT", states(call), join(call.id, TRUNK, dest, LOCAL, cause));
			event("ES", states(call), join(call.id, dest, dest, "trunk", caller, caller, outside ? TRUNK : "",
					type(caller), dest, redirectedFrom, LOCAL, cause));
		} else if (!device.fwdType.equals("0") && !device.fwdDest.isEmpty() && redirectedFrom.isEmpty()) {
			event("DI", with(states(call), dest, "N"), join(call.id, dest, device.fwdDest,
					isExtension(device.fwdDest) ? "" : device.fwdDest, FORWARDED));
			deliver(call, caller, device.fwdDest, dest, FORWARDED);
		} else if (device.dnd || busy(dest)) {
			call.parties.get(0).state = "F";
			event("FA", states(call), join(call.id, dest, dest, LOCAL, device.dnd ? DND : BUSY));
		} else {
			call.parties.add(new Party(dest, "A"));
			event("DE", states(call), join(call.id, dest, "", "station", caller, name(caller), caller,
					outside ? TRUNK_NAME : "", outside ? TRUNK : "", type(caller), redirectedFrom.isEmpty() ? dest : redirectedFrom,
					redirectedFrom, "", LOCAL, cause));
		}
	}

	private String answer(String device, String callId) throws Refused {
		Call call = call(callId);
		party(call, device, "A").state = "C";
		String caller = call.parties.get(0).device;
		event("ES", states(call), join(call.id, device, "", "station", caller, caller, isExtension(caller) ? "" : TRUNK,
				type(caller), call.called, call.called.equals(device) ? "" : call.called, LOCAL, NEW_CALL));
		return call.id;
	}

	private String clear(String device, String callId) throws Refused {
		Call call = call(callId);
		Party party = party(call, device, "A", "C", "H", "F");
		call.parties.remove(party);
		event("XC", with(states(call), party.device, "N"), join(call.id, party.device, party.device, LOCAL, NORMAL_CLEARING));
		if (call.parties.size() < 2) {
			calls.remove(call.id);
			for (Party left : call.parties) {
				event("CC", with(new LinkedHashMap<String, String>(), left.device, "N"), join(call.id, left.device, device));
			}
		}
		return call.id;
	}

	private String hold(String device, String callId) throws Refused {
		Call call = call(callId);
		party(call, device, "C").state = "H";
		event("HE", states(call), join(call.id, device, LOCAL, KEY_OPERATION));
		return call.id;
	}

	private String retrieve(String device, String callId) throws Refused {
		Call call = call(callId);
		party(call, device, "H").state = "C";
		event("RE", states(call), join(call.id, device, LOCAL, KEY_OPERATION, device, outsideParty(call), "", "station"));
		return call.id;
	}

	/** The held call's and the active call's other parties are joined in a new call; the device leaves. */
	private String transfer(String device, String heldId, String activeId) throws Refused {
		Call held = call(heldId), active = call(activeId);
		Party mine = party(held, device, "H"), consulting = party(active, device, "C");
		if (held.parties.size() < 2 || active.parties.size() < 2 || held == active) {
			throw new Refused(WRONG_STATE);
		}
		held.parties.remove(mine);
		active.parties.remove(consulting);
		String transferred = held.parties.get(0).device, receiving = active.parties.get(0).device;
		Call call = new Call(String.valueOf(nextCall++), transferred, receiving);
		call.parties.addAll(held.parties);
		call.parties.addAll(active.parties);
		calls.remove(heldId);
		calls.remove(activeId);
		calls.put(call.id, call);
		boolean outside = !outsideParty(call).isEmpty();
		event("TR", with(states(call), device, "N"), join(call.id, device, transferred, activeId, receiving,
				name(transferred), transferred));
		return join(call.id, receiving, transferred, name(transferred), transferred, outside ? TRUNK_NAME : "", outside ? TRUNK : "");
	}

	private String blindTransfer(String device, String callId, String dest) throws Refused {
		Call call = call(callId);
		Party mine = party(call, device, "C");
		if (call.parties.size() < 2 || !dest.matches("[0-9*#]+")) {
			throw new Refused(call.parties.size() < 2 ? WRONG_STATE : BAD_NUMBER);
		}
		call.parties.remove(mine);
		String transferred = call.parties.get(0).device;
		event("TR", with(states(call), device, "N"), join(call.id, device, transferred, "", dest, name(transferred), transferred));
		deliver(call, transferred, dest, device, TRANSFER);
		return call.id;
	}

	/** Holds the call and dials dest from the device: the consultation call's id. */
	private String consult(String device, String callId, String dest) throws Refused {
		if (!dest.matches("[0-9*#]+")) {
			throw new Refused(BAD_NUMBER);
		}
		hold(device, callId);
		return join(makeCall(device, dest).id, device);
	}

	/** The active call's other parties join the held call, which the device retrieves. */
	private String conference(String device, String heldId, String activeId) throws Refused {
		Call held = call(heldId), active = call(activeId);
		Party mine = party(held, device, "H");
		party(active, device, "C");
		if (held == active) {
			throw new Refused(WRONG_STATE);
		}
		mine.state = "C";
		for (Party party : active.parties) {
			if (!ext(party.device).equals(ext(device))) {
				held.parties.add(party);
			}
		}
		calls.remove(activeId);
		StringBuilder parties = new StringBuilder();
		for (Party party : held.parties) {
			parties.append(',').append(party.device).append(',').append(party.state);
		}
		String conference = join(device, heldId, activeId, device, held.parties.size()) + parties;
		event("CO", states(held), conference + "," + LOCAL);
		return conference;
	}

	private String deflect(String device, String callId, String dest) throws Refused {
		Call call = call(callId);
		Party mine = party(call, device, "A");
		if (!dest.matches("[0-9*#]+")) {
			throw new Refused(BAD_NUMBER);
		}
		call.parties.remove(mine);
		event("DI", with(states(call), device, "N"), join(call.id, device, dest, isExtension(dest) ? "" : dest, REDIRECTED));
		deliver(call, call.parties.get(0).device, dest, device, REDIRECTED);
		return call.id;
	}

	private String digits(String device, String callId, String digits) throws Refused {
		Call call = call(callId);
		party(call, device, "C");
		if (!digits.matches("[0-9*#]+")) {
			throw new Refused(BAD_NUMBER);
		}
		call.digits += digits;
		return call.id;
	}

	private String forward(String device, String type, String dest) {
		Device d = devices.get(ext(device));
		d.fwdType = type;
		d.fwdDest = dest;
		event("FW", with(new LinkedHashMap<String, String>(), device, ""), join(device, dest, type.equals("0") ? 0 : 1, type));
		return join(device, type, dest);
	}

	private String doNotDisturb(String device, boolean on) {
		devices.get(ext(device)).dnd = on;
		event("DND", with(new LinkedHashMap<String, String>(), device, ""), join(device, on ? 1 : 0));
		return join(device, on ? 1 : 0);
	}

	private String queryForward(String device) {
		Device d = devices.get(ext(device));
		return join(d.fwdType, d.fwdDest);
	}

	private String queryDevice(String device) {
		return join(device, "station", "voice", "Extension " + ext(device), devices.get(ext(device)).name);
	}

	private String deviceSnapshot(String device) {
		StringBuilder entries = new StringBuilder();
		int count = 0;
		for (Call call : calls.values()) {
			for (Party party : call.parties) {
				if (ext(party.device).equals(ext(device))) {
					entries.append(',').append(join(call.id, party.device, party.state));
					count++;
				}
			}
		}
		return join(device, count) + entries;
	}

	private String callSnapshot(Call call) {
		StringBuilder parties = new StringBuilder(join(call.id, call.parties.size()));
		for (Party party : call.parties) {
			parties.append(',').append(join(party.device, party.state));
		}
		return parties.toString();
	}

	/** GETCALLINFO callId: "0,key=value\tkey=value..." */
	private synchronized void callInfo(Connection c, Request r) {
		Call call = calls.get(r.field(0));
		if (call == null) {
			c.confirm(r, UNKNOWN_CALL + ",Unknown call");
			return;
		}
		StringBuilder parties = new StringBuilder();
		for (Party party : call.parties) {
			parties.append(parties.length() > 0 ? ";" : "").append(party.device).append(' ').append(party.state);
		}
		Recording recording = recordings.get(call.id);
		c.confirm(r, "0,CallID=" + call.id + "\tCalling=" + call.calling + "\tCalled=" + call.called + "\tParties=" + parties
				+ (call.digits.isEmpty() ? "" : "\tDigits=" + call.digits)
				+ (recording == null ? "" : "\tRecording=" + recording.file));
	}

	/** SPCLCALL callId,source,request,deviceId[,notes | email,subject]: recording events. */
	private synchronized void special(Connection c, Request r) {
		List<String> f = r.fields();
		String callId = f.get(0), source = arg(f, 1), request = arg(f, 2), device = arg(f, 3);
		Call call = calls.get(callId);
		Recording recording = recordings.get(callId);
		boolean recordingNow = recording != null && recording.stop == null;
		String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		Map<String, String> to = with(call != null ? states(call) : new LinkedHashMap<String, String>(), device, "");
		String status = "0";
		if (request.equals("REQ_RE_START") && call != null && !recordingNow) {
			recording = new Recording("rec" + callId + "-" + ++recordingCount + ".wav", stamp);
			recordings.put(callId, recording);
			event("SPCLCALL", to, join(callId, source, "RE_START", recording.file, recordingCount, stamp, device, "requested"));
		} else if (request.equals("REQ_RE_STOP") && recordingNow) {
			recording.stop = stamp;
			recording.notes = arg(f, 4);
			event("SPCLCALL", to, join(callId, source, "RE_STOP", recording.file, "", recording.start, stamp, device));
		} else if (request.equals("REQ_RE_BKMARK") && recordingNow) {
			event("SPCLCALL", to, join("Bookmark " + stamp + " in " + recording.file + ": " + arg(f, 4)));
		} else if (request.equals("REQ_RCDEMAIL") && recording != null) {
			boolean sent = !recordingNow && arg(f, 4).contains("@");
			event("SPCLCALL", to, join(callId, source, "REQ_RCDEMAIL_R", device, sent ? "S" : "F",
					sent ? recording.file : recordingNow ? "Recording not stopped" : "No address"));
		} else {
			status = call == null && recording == null ? UNKNOWN_CALL : WRONG_STATE;
		}
		c.confirm(r, status);
		flush();
	}

	/** DEVICEQUERY,UCCONFIGINFO ext: the extension's configuration. */
	private void configInfo(Connection c, Request r) {
		String ext = ext(r.field(0));
		Device device = devices.get(ext);
		c.confirm(r, device == null ? UNKNOWN_DEVICE + ",Unknown device" : join(0, "PBX", "softphone", "", VOICEMAIL, ext,
				NetServer.HOST, "", new ObfuscationHelper().ObfuscateString(device.password), ext + "@pbx.test"));
	}

	/** Queues a RAWCMD event for the connections monitoring one of the devices (device to local state). */
	private void event(String type, Map<String, String> states, String fields) {
		pending.add(() -> {
			for (Connection c : server.connections) {
				for (Map.Entry<String, String> device : states.entrySet()) {
					if (c.services.contains("LVL2OAI") && c.monitors.contains(ext(device.getKey()))) {
						c.event("LVL2OAI", "RAWCMD", ++seq + "," + type + "," + fields.replace(LOCAL, device.getValue()));
						break;
					}
				}
			}
		});
	}

	/** Sends the events queued by a command, after its reply. */
	private void flush() {
		for (Iterator<Runnable> i = pending.iterator(); i.hasNext(); ) {
			i.next().run();
			i.remove();
		}
	}

	private Map<String, String> states(Call call) {
		Map<String, String> states = new LinkedHashMap<String, String>();
		for (Party party : call.parties) {
			states.put(party.device, party.state);
		}
		return states;
	}

	private static Map<String, String> with(Map<String, String> states, String device, String state) {
		states.put(device, state);
		return states;
	}

	private Call call(String id) throws Refused {
		Call call = calls.get(id);
		if (call == null) {
			throw new Refused(UNKNOWN_CALL);
		}
		return call;
	}

	/** The device's party in the call, which must be in one of the states. */
	private Party party(Call call, String device, String... states) throws Refused {
		for (Party party : call.parties) {
			if (ext(party.device).equals(ext(device))) {
				if (!String.join("", states).contains(party.state)) {
					throw new Refused(WRONG_STATE);
				}
				return party;
			}
		}
		throw new Refused(UNKNOWN_CALL);
	}

	/** The command's device (field 2), which must be an extension. */
	private String device(List<String> f) throws Refused {
		String device = arg(f, 2);
		if (!isExtension(device)) {
			throw new Refused(UNKNOWN_DEVICE);
		}
		return device;
	}

	private boolean busy(String device) {
		for (Call call : calls.values()) {
			for (Party party : call.parties) {
				if (ext(party.device).equals(ext(device)) && !party.state.equals("H")) {
					return true;
				}
			}
		}
		return false;
	}

	private String outsideParty(Call call) {
		for (Party party : call.parties) {
			if (!isExtension(party.device)) {
				return party.device;
			}
		}
		return "";
	}

	private boolean isExtension(String device) {
		return devices.containsKey(ext(device));
	}

	private String type(String device) {
		return isExtension(device) ? "station" : "trunk";
	}

	private String name(String device) {
		return isExtension(device) ? devices.get(ext(device)).name : "";
	}

	/** A device "ext" or "ext:line" names the extension ext. */
	private static String ext(String device) {
		int colon = device.indexOf(':');
		return colon < 0 ? device : device.substring(0, colon);
	}

	private static String arg(List<String> f, int index) {
		return index < f.size() ? f.get(index) : "";
	}

	/** Comma-joined fields; one holding a comma is quoted "|...|". */
	private static String join(Object... fields) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			String value = String.valueOf(fields[i]);
			text.append(i > 0 ? "," : "").append(value.indexOf(',') >= 0 ? "|" + value + "|" : value);
		}
		return text.toString();
	}
}

package com.selletor.uclient.servers;

import com.renvovia.plugins.ntsvr.ObfuscationHelper;
import com.selletor.uclient.servers.NetServer.Connection;
import com.selletor.uclient.servers.NetServer.Request;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for three NetServer services that NTServerPlugin uses and that cannot be had here,
 * installed on the NetServer stand-in (NetServer.java):
 * <ul>
 * <li>ACD, the PBX's call-centre service: the queues, agents and unavailable codes it is started
 * with. Agents start logged in to their queues, not ready. "ACD,ACDCMD,inv:,CMD,inv,..." commands
 * change and report their state; the reply is "CF,ACD,ACDCMD,inv:cid,ACD,CMD,inv,status,f0,..."
 * (status 0 or the reason of a refusal; a field holding commas in [..]); agent commands answer
 * f0-f3 = AGENT, device, name, state, then the agent and the command's values from f4. Changes go
 * as "AE,ACD,ACDCMD,0,seq,type,f0,..." (a field holding commas in |..|) to every connection logged
 * in to ACD; agent events carry AGENT, agent, device, agent, ... A monitor start resynchronises.
 * <li>TKI, the supervisors' tool kit: LOGIN of a known agent, agent monitoring (AGT_MONITOR_STATUS
 * events), help requests (an INFO_MSG and a PROMPT to every TKI connection) and prompt answers.
 * <li>COPYKEY, the licence server. It holds no licence and always refuses: the date keys E_EXP and
 * E_MAN report that the licence ended the day before this stand-in started, every other key and
 * every USE_KEY is answered "K,No key". A request is read, and the reply written, in the
 * protocol's own encoding (ObfuscationHelper); the reply carries the request's invoke id.
 * </ul>
 */
public class NetServerAgent {
	public static class Agent {
		public final String id, name, password;
		/** The device the agent works at, "pdn[:sub]"; AGTLOGINX sets it. */
		public volatile String device;
		/** LOGGEDOUT, NOTREADY, READY or WRAPUP. */
		public volatile String state = "NOTREADY";
		/** The agent's queues and whether it takes calls there; loggedIn: those it is logged in to. */
		public final Map<String, String> takeCalls = new LinkedHashMap<String, String>();
		public final Set<String> loggedIn = new LinkedHashSet<String>();
		public volatile String workUnits = "", call = "";

		Agent(String id, String name, String password, String device) {
			this.id = id;
			this.name = name;
			this.password = password;
			this.device = device;
		}
	}

	public static class Queue {
		public final String id, name;
		public volatile String enableType = "Y";
		public final Deque<String> calls = new ArrayDeque<String>();

		Queue(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public final Map<String, Agent> agents = new LinkedHashMap<String, Agent>();
	public final Map<String, Queue> queues = new LinkedHashMap<String, Queue>();
	public final Map<String, String> unavailCodes = new LinkedHashMap<String, String>();
	/** TKI: each agent's monitor status; the agent of each open prompt. */
	public final Map<String, String> monitors = new LinkedHashMap<String, String>();
	public final Map<String, String> prompts = new LinkedHashMap<String, String>();
	/** The day the (absent) licence ended. */
	public final LocalDate licenceEnded = LocalDate.now().minusDays(1);
	private final NetServer server;
	private int seq, promptIds;

	public NetServerAgent(NetServer server) {
		this.server = server;
		server.on("ACD", "ACDCMD", this::acd);
		server.on("TKI", "LOGIN", this::tkiLogin);
		server.on("TKI", "AGT_MONITOR", this::tkiMonitor);
		server.on("TKI", "HELP_REQUEST", this::tkiHelp);
		server.on("TKI", "PROMPT", this::tkiPrompt);
		server.on("COPYKEY", "*", this::copyKey);
	}

	public synchronized NetServerAgent queue(String id, String name) {
		queues.put(id, new Queue(id, name));
		return this;
	}

	/** An agent at its extension, logged in to (and taking calls from) the queues named. */
	public synchronized NetServerAgent agent(String id, String name, String password, String extension, String... queueIds) {
		Agent agent = new Agent(id, name, password, extension);
		for (String queue : queueIds) {
			agent.takeCalls.put(queue, "Y");
			agent.loggedIn.add(queue);
		}
		agents.put(id, agent);
		return this;
	}

	public synchronized NetServerAgent unavailable(String code, String text) {
		unavailCodes.put(code, text);
		return this;
	}

	/** A call waits in the queue (CALLPICKUP takes it): NEWCALL and WAITING events. */
	public synchronized NetServerAgent queueCall(String queueId, String callId) {
		Queue queue = queues.get(queueId);
		queue.calls.add(callId);
		acdEvent(null, "NEWCALL", callId, queueId);
		acdEvent(null, "WAITING", callId, queueId, "" + queue.calls.size());
		return this;
	}

	@Override
	public synchronized String toString() {
		StringBuilder text = new StringBuilder("queues");
		queues.values().forEach(q -> text.append(' ').append(q.id).append(' ').append(q.name).append(" (calls ").append(q.calls).append(')'));
		text.append("; agents");
		agents.values().forEach(a -> text.append(' ').append(a.id).append(' ').append(a.name).append(" (password ")
				.append(a.password).append(", ").append(a.device).append(", queues ").append(a.loggedIn).append(')'));
		text.append("; unavailable codes ").append(unavailCodes);
		return text.append("; licence: none (ended ").append(licenceEnded).append(')').toString();
	}

	/** ACD,ACDCMD,inv:,CMD,inv,arguments. */
	private synchronized void acd(Connection c, Request r) {
		List<String> f = r.fields();
		String cmd = f.get(0);
		Agent agent = agents.get(r.field(2));
		if (!c.services.contains("ACD")) {
			reply(c, r, "Not logged in to ACD");
		} else if (cmd.equals("VAGTPSWRD")) {
			reply(c, r, "0", r.field(2), agent != null ? agent.name : "", agent != null && agent.password.equals(r.field(3)) ? "Y" : "N");
		} else if (cmd.equals("MONITOR")) {
			monitor(c, r, r.field(2), r.field(3), r.field(4));
		} else if (cmd.equals("GROUPENABLE")) {
			Queue queue = queues.get(r.field(2));
			if (queue == null) {
				reply(c, r, "Unknown group " + r.field(2));
				return;
			}
			queue.enableType = r.field(3);
			reply(c, r, "0", "GROUP", "", "|" + queue.name + "|", "", queue.id, queue.enableType);
			acdEvent(null, "GRP_ENABLE", queue.id, queue.enableType, "");
		} else if (cmd.equals("QUERY")) {
			query(c, r, r.field(2), r.field(3));
		} else if (agent == null) {
			reply(c, r, "Unknown agent " + r.field(2));
		} else if (cmd.equals("AGTLOGINX")) {
			String queue = r.field(4);
			if (!queues.containsKey(queue)) {
				reply(c, r, "Unknown group " + queue);
				return;
			}
			agent.device = r.field(3);
			agent.takeCalls.put(queue, r.field(5));
			agent.loggedIn.add(queue);
			if (agent.state.equals("LOGGEDOUT")) {
				agent.state = "NOTREADY";
			}
			reply(c, r, "0", agent.id, agent.device.split(":")[0], queue, r.field(5));
			acdEvent(null, "LN", "AGENT", agent.id, agent.device, agent.id, agent.name, queue, r.field(5));
		} else if (cmd.equals("AGTLOGOUTX")) {
			String queue = r.field(3);
			if (!agent.loggedIn.remove(queue)) {
				reply(c, r, "Agent not logged in to group " + queue);
				return;
			}
			if (agent.loggedIn.isEmpty()) {
				agent.state = "LOGGEDOUT";
			}
			reply(c, r, "0", agent.id);
			acdEvent(null, "LF", "AGENT", agent.id, agent.device, agent.id, agent.name, queue);
		} else if (agent.loggedIn.isEmpty()) {
			reply(c, r, "Agent not logged in");
		} else if (cmd.equals("SETAVAIL")) {
			agent.state = "READY";
			agentReply(c, r, agent);
			acdEvent(null, "RY", "AGENT", agent.id, agent.device, agent.id);
		} else if (cmd.equals("SETUNAVAIL")) {
			String text = unavailCodes.get(r.field(3));
			if (text == null) {
				reply(c, r, "Unknown unavailable code " + r.field(3));
				return;
			}
			String supp = String.join(",", f.subList(Math.min(4, f.size()), f.size()));
			agent.state = "NOTREADY";
			agentReply(c, r, agent, r.field(3), supp);
			acdEvent(null, "NRY", "AGENT", agent.id, agent.device, agent.id, "U", r.field(3), text, supp);
		} else if (cmd.equals("SETWNR")) {
			agent.state = "WRAPUP";
			agentReply(c, r, agent, r.field(3));
			acdEvent(null, "WNR", "AGENT", agent.id, agent.device, agent.id, r.field(3));
		} else if (cmd.equals("SETWORKUNITS")) {
			agent.workUnits = r.field(3);
			agentReply(c, r, agent, agent.workUnits, agent.call);
		} else if (cmd.equals("CALLPICKUP")) {
			for (String queueId : agent.loggedIn) {
				String call = queues.get(queueId).calls.poll();
				if (call != null) {
					agent.call = call;
					agentReply(c, r, agent);
					acdEvent(null, "REMOVECALL", call, queueId);
					return;
				}
			}
			reply(c, r, "No call waiting");
		} else {
			reply(c, r, "Unknown command " + cmd);
		}
	}

	/** MONITOR,inv,START|STOP,AGENT|GROUP,id; a start resynchronises that connection. */
	private void monitor(Connection c, Request r, String action, String type, String id) {
		Agent agent = agents.get(id);
		Queue queue = queues.get(id);
		if (type.equals("AGENT") ? agent == null : !type.equals("GROUP") || queue == null) {
			reply(c, r, "Unknown " + type + " " + id);
			return;
		}
		reply(c, r, "0", action, type, id);
		if (!action.equals("START")) {
			return;
		}
		if (queue != null && type.equals("GROUP")) {
			int members = 0, in = 0, ready = 0, notReady = 0, wrapUp = 0, onCall = 0;
			for (Agent a : agents.values()) {
				if (a.takeCalls.containsKey(id)) {
					members++;
					if (a.loggedIn.contains(id)) {
						in++;
						ready += a.state.equals("READY") ? 1 : 0;
						notReady += a.state.equals("NOTREADY") ? 1 : 0;
						wrapUp += a.state.equals("WRAPUP") ? 1 : 0;
						onCall += a.call.isEmpty() ? 0 : 1;
					}
				}
			}
			acdEvent(c, "GRP_AGT_SUMMARY", id, "" + members, "" + in, "" + (members - in), "" + ready, "" + notReady,
					"" + wrapUp, "" + onCall, "0", "0");
		} else if (agent != null && type.equals("AGENT")) {
			String event = agent.state.equals("READY") ? "RY" : agent.state.equals("LOGGEDOUT") ? "LF" : "NRY";
			acdEvent(c, event, "AGENT", agent.id, agent.device, agent.id);
		}
		acdEvent(c, "ENDRESYNCH");
	}

	/** QUERY,inv,AGENT|GROUP|UNAVAIL,id,level: the agent (all when not one), the agent's groups (all), the codes. */
	private void query(Connection c, Request r, String type, String id) {
		List<String> fields = new ArrayList<String>();
		int count = 0;
		if (type.equals("AGENT")) {
			for (Agent a : agents.values()) {
				if (!agents.containsKey(id) || a.id.equals(id)) {
					count++;
					fields.addAll(List.of(a.id, a.device, "" + a.takeCalls.size()));
					for (String q : a.takeCalls.keySet()) {
						fields.add(q + "," + (a.loggedIn.contains(q) ? "Y" : "N") + "," + a.takeCalls.get(q));
					}
				}
			}
		} else if (type.equals("GROUP")) {
			for (Queue q : queues.values()) {
				if (!agents.containsKey(id) || agents.get(id).takeCalls.containsKey(q.id)) {
					count++;
					List<String> members = new ArrayList<String>();
					for (Agent a : agents.values()) {
						if (a.takeCalls.containsKey(q.id)) {
							members.add(a.id + "," + (a.loggedIn.contains(q.id) ? "Y" : "N") + "," + a.takeCalls.get(q.id));
						}
					}
					fields.addAll(List.of(q.id, "" + members.size()));
					fields.addAll(members);
					fields.addAll(List.of("|" + q.name + "|", q.enableType, "Y"));
				}
			}
		} else if (type.equals("UNAVAIL")) {
			for (String code : unavailCodes.keySet()) {
				count++;
				fields.addAll(List.of(code, "|" + unavailCodes.get(code) + "|"));
			}
		} else {
			reply(c, r, "Unknown query " + type);
			return;
		}
		fields.addAll(0, List.of(type, id, r.field(4), "", "" + count));
		reply(c, r, "0", fields.toArray(new String[0]));
	}

	private void agentReply(Connection c, Request r, Agent agent, String... more) {
		List<String> fields = new ArrayList<String>(List.of("AGENT", agent.device, agent.name, agent.state, agent.id));
		fields.addAll(List.of(more));
		reply(c, r, "0", fields.toArray(new String[0]));
	}

	/** "ACD,CMD,inv,status,f0,...": the request's command and inner invoke id, a field holding commas in [..]. */
	private static void reply(Connection c, Request r, String status, String... fields) {
		StringBuilder data = new StringBuilder("ACD," + r.field(0) + "," + r.field(1) + "," + status);
		for (String field : fields) {
			data.append(',').append(field.contains(",") ? "[" + field + "]" : field);
		}
		c.confirm(r, data.toString());
	}

	/** "seq,type,f0,...", a field holding commas in |..|, to the connection or to all on ACD. */
	private void acdEvent(Connection only, String type, String... fields) {
		StringBuilder data = new StringBuilder(++seq + "," + type);
		for (String field : fields) {
			data.append(',').append(field.contains(",") ? "|" + field + "|" : field);
		}
		if (only != null) {
			only.event("ACD", "ACDCMD", data.toString());
		} else {
			server.event("ACD", "ACDCMD", data.toString());
		}
	}

	/** TKI,LOGIN,inv:,agent. */
	private synchronized void tkiLogin(Connection c, Request r) {
		if (c.user == null || !server.services.contains("TKI")) {
			c.confirm(r, "1,Service not available");
		} else if (!agents.containsKey(r.field(0))) {
			c.confirm(r, "1,Unknown agent ID " + r.field(0));
		} else {
			c.services.add("TKI");
			c.confirm(r, "0");
		}
	}

	/** TKI,AGT_MONITOR,inv:,inv,supervisor,agent,N|F|Y|?: start, stop, join or query, and the status. */
	private synchronized void tkiMonitor(Connection c, Request r) {
		Agent agent = agents.get(r.field(2));
		String status = Map.of("N", "MONITORING", "F", "IDLE", "Y", "JOINED").get(r.field(3));
		if (!c.services.contains("TKI")) {
			c.confirm(r, r.field(0) + ",Not logged in to TKI");
		} else if (agent == null) {
			c.confirm(r, r.field(0) + ",Unknown agent " + r.field(2));
		} else if (status == null && !r.field(3).equals("?")) {
			c.confirm(r, r.field(0) + ",Unknown action " + r.field(3));
		} else {
			if (status != null) {
				monitors.put(agent.id, status);
			}
			c.confirm(r, r.field(0) + ",0");
			c.event("TKI", "AGT_MONITOR_STATUS", ++seq + "," + agent.id + "," + agent.device + ","
					+ monitors.getOrDefault(agent.id, "IDLE"));
		}
	}

	/** TKI,HELP_REQUEST,inv:,0,agent: an INFO_MSG and a PROMPT (id, text, buttons, seconds) to the supervisors. */
	private synchronized void tkiHelp(Connection c, Request r) {
		Agent agent = agents.get(r.field(1));
		if (!c.services.contains("TKI")) {
			c.confirm(r, r.field(0) + ",Not logged in to TKI");
		} else if (agent == null) {
			c.confirm(r, r.field(0) + ",Unknown agent " + r.field(1));
		} else {
			c.confirm(r, r.field(0) + ",0");
			int message = ++seq, prompt = ++promptIds;
			prompts.put("" + prompt, agent.id);
			server.event("TKI", "INFO_MSG", message + "," + message + ",|Agent " + agent.id + " (" + agent.name + ") asks for help|");
			server.event("TKI", "PROMPT", prompt + ",|Help agent " + agent.id + " (" + agent.name + ")?|,YES_NO,30");
		}
	}

	/** TKI,PROMPT,inv:,prompt,0,answer (no reply): YES joins the supervisor to the agent's call. */
	private synchronized void tkiPrompt(Connection c, Request r) {
		Agent agent = agents.get(prompts.remove(r.field(0)));
		if (agent == null || !c.services.contains("TKI")) {
			NetServer.log("TKI prompt " + r.field(0) + " is not open");
		} else if (r.field(2).equalsIgnoreCase("YES")) {
			monitors.put(agent.id, "JOINED");
			c.event("TKI", "AGT_MONITOR_STATUS", ++seq + "," + agent.id + "," + agent.device + ",JOINED");
		} else {
			int message = ++seq;
			c.event("TKI", "INFO_MSG", message + "," + message + ",|Help request of agent " + agent.id + " declined|");
		}
	}

	/** COPYKEY,&lt;encoded "VERB,key,app,count,invoke"&gt;: refused, answered in the same encoding. */
	private void copyKey(Connection c, Request r) {
		ObfuscationHelper helper = new ObfuscationHelper();
		String[] f = helper.DeObfuscateString(r.verb).split(",", -1);
		if (f.length < 5) {
			NetServer.log("COPYKEY request not understood: " + r.text);
			return;
		}
		String answer = f[0].equals("CK_KEY") && (f[1].equals("E_EXP") || f[1].equals("E_MAN"))
				? "0," + licenceEnded.format(DateTimeFormatter.ofPattern("MMddyy")) : "K,No key";
		NetServer.log("licence: " + f[0] + " " + f[1] + " refused: " + (answer.startsWith("K") ? "no key" : "licence ended " + licenceEnded));
		c.send("CF,COPYKEY," + helper.ObfuscateString(f[0] + "," + answer + "," + f[4]));
	}
}

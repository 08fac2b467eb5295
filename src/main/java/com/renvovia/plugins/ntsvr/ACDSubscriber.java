/*
 * Bridges app calls to the ACD service on the inherited `ns` server connection, and turns pushed
 * ACD events into app notifications. Each request method moves onto the Cordova thread pool,
 * builds a comma-separated command, and sends it. Its reply handler then answers the caller
 * through NTServerPlugin.notifyCallback with code 0 and JSON on success, -1 and the server status
 * on failure, or -2 on a wait timeout. Pushed ACDCMD events arrive in OnMessageReceived, which
 * copies selected event fields into a JSON object chosen by event type and forwards it with one of
 * the numeric event codes. setExecutionContext must run before any request method, and
 * registerMonitor connects the event path.
 */
package com.renvovia.plugins.ntsvr;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays two roles: it issues ACD requests, and it is itself the IMessageHandler for pushed ACD
 * events. The `ns` connection and the `strService` name it uses are inherited from SvcSubscriber,
 * since neither is declared here.
 */
public class ACDSubscriber extends SvcSubscriber implements IMessageHandler{
    /**
     * Static, so one logger serves every instance. It is used only in OnMessageReceived, to log
     * non-event messages as errors and failed event conversions as warnings.
     */
    private static Logger log = Logger.getLogger(ACDSubscriber.class);
    //Event type
    public final int ACD_EVENT_AGTLOGON = 61;
    /**
     * Like the logon code above, each of these numbers is the first argument OnMessageReceived
     * passes to NTServerPlugin.AcdNotifyEvent, so whoever receives the notification depends on
     * these exact values.
     */
    public final int ACD_EVENT_AGTLOGOFF = 62;
    public final int ACD_EVENT_AGTREADY = 63;
    public final int ACD_EVENT_AGTNOTREADY = 64;
    public final int ACD_EVENT_AGTWRAPUP = 66;
    public final int ACD_EVENT_CALLABANDON = 67;
    public final int ACD_EVENT_CALLWAITING = 68;
    public final int ACD_EVENT_NEWCALL = 69;
    public final int ACD_EVENT_CALLREMOVED = 70;
    public final int ACD_EVENT_GROUPSTATUSCHANGE = 71;
    public final int ACD_EVENT_GRPCALLSUMMARY = 72;
    public final int ACD_EVENT_GRPAGTSUMMARY = 73;
    public final int ACD_EVENT_ENDRESYNCH = 74;
    public final int ACD_EVENT_CALLBACKPENDING = 75;
    public final int ACD_EVENT_CALLBACKNOTIFY = 76;
    public final int ACD_EVENT_CALLBACKINPROGRESS = 77;
    public final int ACD_EVENT_DISPMSG = 78;
    public final int ACD_EVENT_CLEARMSG = 79;
    public final int ACD_EVENT_CHANGE = 80;
    /**
     * Supplies the thread pool that every request method dispatches to. It stays null until
     * setExecutionContext is called, so that call must come before any request, or the first
     * `cordova.getThreadPool()` throws a NullPointerException.
     */
    CordovaInterface cordova;

    /**
     * Sets the inherited service name to "ACD". login and logout pass it into their client login
     * and logout requests, so those requests address this service and not another one.
     */
    public ACDSubscriber(){
        super();
        strService = "ACD";
    }

    /**
     * Stores the Cordova interface used only for its thread pool. The context is kept as given,
     * and a later call replaces it for all requests issued after that point.
     */
    public void setExecutionContext(CordovaInterface ctx){
        cordova = ctx;
    }
    /**
     * Routes messages tagged "ACDCMD" from the connection to the given handler. Passing this
     * instance makes OnMessageReceived below the receiver of pushed agent, call and group events.
     */
    public void registerMonitor(IMessageHandler handler){
        ns.RegisterEventHandler("ACDCMD", handler);
    }
    /**
     * Logs the client into the ACD service and reports the outcome string to the app. The client
     * instance is told of the result on both success and failure.
     */
    public void login(final CallbackContext callbackId){
        // ACDCMD events already reach this subscriber: loginNetServer registers it on each client.
        // Requests run on the Cordova thread pool so the blocking send does not hold the WebView
        // thread; results return through the callback context.
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                // Built from strService, so the request carries the "ACD" name set by the
                // constructor. It has no invoke ID, unlike the ACD commands below.
                ReqClientLogin req = new ReqClientLogin(strService);
                // Sent without an invoke ID. The ACD command methods pass their own ID to the
                // two-argument overload of SendRequest, but this request does not.
                ns.SendRequest(req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        // A wait timeout comes back through the same handler as an
                        // RspNsWaitTimeout instead of a reply. It is answered with code -2 and the
                        // text "command timeout", and it is not passed on to the client instance.
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout",callbackId);
                        }
                        else {
                            RspClientLogin rsp = (RspClientLogin) msg;
                            // Success means the outcome string begins with the character "0", so
                            // an outcome of exactly "0" and any longer outcome starting with it
                            // both take this branch.
                            if (rsp.getOutcome().indexOf("0") == 0) {
                                // The app is answered with the outcome exactly as received, and
                                // only afterwards is the outcome overwritten with "0". The
                                // callback therefore keeps the full text, while the client
                                // instance below sees a plain "0". Swapping these two lines would
                                // change what the app receives.
                                NTServerPlugin.notifyCallback(0, "", rsp.getOutcome(),callbackId);
                                rsp.setOutcome("0");
                                NTServerPlugin.getNsClientInstance().OnClientLoginRsp(msg);
                            }
                            else{
                                // On failure the app gets code -1 with the outcome text, and the
                                // same reply still goes to the client instance with its outcome
                                // untouched.
                                NTServerPlugin.notifyCallback(-1, "", rsp.getOutcome(),callbackId);
                                NTServerPlugin.getNsClientInstance().OnClientLoginRsp(msg);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Logs the client out of the ACD service. Unlike login, every reply other than a timeout
     * counts as success, and no outcome field is examined.
     */
    public void logout(final CallbackContext callbackId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                ReqClientLogout req = new ReqClientLogout(strService);
                ns.SendRequest(req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout",callbackId);
                        }
                        else {
                            // The app is answered first. Then the client instance receives the
                            // reply as a logout event, and only then does the inherited
                            // unsubscribe run.
                            NTServerPlugin.notifyCallback(0, "", "", callbackId);
                            NTServerPlugin.getNsClientInstance().OnServiceLogoutEvent(msg);
                            unsubscribe();
                        }
                    }
                });
            }
        });
    }
    /**
     * Checks an agent's passcode. For example, invoke ID 12, agent "1001" and passcode "4321" give
     * the command "VAGTPSWRD,12,1001,4321". A successful reply is reduced to the agent ID and the
     * validity field.
     */
    public void validateAgent(final String agentId, final String passcode, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                // A fresh invoke ID is taken for each call and used three times: in the request
                // object, inside the command text, and as the first argument to SendRequest.
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0,String.format("VAGTPSWRD,%d,%s,%s", iInvokeID, agentId, passcode));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout",cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            // As with login, success means the status string begins with "0".
                            // Reply field 0 becomes agentId and field 2 becomes valid; field 1 is
                            // not read.
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONObject value = new JSONObject();
                                    value.put("agentId",rsp.getField(0));
                                    value.put("valid",rsp.getField(2));
                                    NTServerPlugin.notifyCallback(0, "", value, cbId);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(),cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Logs an agent into a group queue. The primary and phantom DNs are joined by a colon into one
     * field: invoke ID 12, agent "1001", DNs "2000" and "2001", group "5" and takeCalls "Y" give
     * "AGTLOGINX,12,1001,2000:2001,5,Y".
     */
    public void loginQueue(final String agentId, final String primaryDN, final String phantomDN, final String group, final String takeCalls, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0, String.format("AGTLOGINX,%d,%s,%s:%s,%s,%s", iInvokeID, agentId,primaryDN, phantomDN, group, takeCalls));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            // On success, reply fields 0 to 3 map in order to agentId, extension,
                            // groupId and takeCall. They are passed through as strings with no
                            // splitting or parsing.
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONObject value = new JSONObject();
                                    value.put("agentId",rsp.getField(0));
                                    value.put("extension",rsp.getField(1));
                                    value.put("groupId",rsp.getField(2));
                                    value.put("takeCall",rsp.getField(3));
                                    NTServerPlugin.notifyCallback(0, "", value, cbId);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(), cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Logs an agent out of one group queue. Invoke ID 13, agent "1001" and group "5" give
     * "AGTLOGOUTX,13,1001,5". Only the agent ID from reply field 0 is returned.
     */
    public void logoutQueue(final String agentId, final String group, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0, String.format("AGTLOGOUTX,%d,%s,%s", iInvokeID, agentId, group));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONObject value = new JSONObject();
                                    value.put("agentId",rsp.getField(0));
                                    NTServerPlugin.notifyCallback(0, "", value, cbId);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(), cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Starts or stops monitoring of one agent. A start value of exactly 1 sends START and any
     * other integer sends STOP, so invoke ID 7, start 0 and agent "1001" give
     * "MONITOR,7,STOP,AGENT,1001".
     */
    public void monitorAgent(final String agentId, final int start, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0,String.format("MONITOR,%d,%s,AGENT,%s", iInvokeID, start==1?"START":"STOP", agentId));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONObject value = new JSONObject();
                                    // The only value returned is reply field 2, under the key
                                    // grpagtId. Fields 0 and 1 of the reply are not read.
                                    value.put("grpagtId",rsp.getField(2));
                                    NTServerPlugin.notifyCallback(0, "", value, cbId);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(), cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Same command shape as monitorAgent but with GROUP as the target type. Invoke ID 8, start 1
     * and group "10" give "MONITOR,8,START,GROUP,10", and the reply is reduced the same way, to
     * field 2 as grpagtId.
     */
    public void monitorGroup(final String groupId, final int start, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0,String.format("MONITOR,%d,%s,GROUP,%s", iInvokeID, start==1?"START":"STOP", groupId));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONObject value = new JSONObject();
                                    value.put("grpagtId", rsp.getField(2));
                                    NTServerPlugin.notifyCallback(0, "", value, cbId);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(), cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Marks an agent available with "SETAVAIL,<id>,<agent>". Here the echoed agent ID is read from
     * reply field 4, while the queue commands above read it from field 0.
     */
    public void setAgentReady(final String agentId, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0,String.format("SETAVAIL,%d,%s", iInvokeID, agentId));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONObject value = new JSONObject();
                                    value.put("agentId",rsp.getField(4));
                                    NTServerPlugin.notifyCallback(0, "", value, cbId);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(), cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Marks an agent unavailable. The reason code is formatted with %d and the supplementary text
     * is inserted as given: invoke ID 20, agent "1001", code 3 and text "Lunch" give
     * "SETUNAVAIL,20,1001,3,Lunch".
     */
    public void setAgentNotReady(final String agentId, final int reasonCode, final String suppText, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0,String.format("SETUNAVAIL,%d,%s,%d,%s", iInvokeID, agentId, reasonCode, suppText));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONObject value = new JSONObject();
                                    // Reply fields 4, 5 and 6 map to agentId, unavailCode and
                                    // suppText, so the app sees the code and text as the server
                                    // echoed them, not as sent.
                                    value.put("agentId",rsp.getField(4));
                                    value.put("unavailCode",rsp.getField(5));
                                    value.put("suppText",rsp.getField(6));
                                    NTServerPlugin.notifyCallback(0, "", value, cbId);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(), cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Sends "GROUPENABLE,<id>,<group>,<type>" with enableType inserted unchanged. On success,
     * reply field 4 becomes groupId and field 5 becomes status.
     */
    public void enableGroup(final String groupId, final String enableType, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0,String.format("GROUPENABLE,%d,%s,%s", iInvokeID, groupId, enableType));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONObject value = new JSONObject();
                                    value.put("groupId",rsp.getField(4));
                                    value.put("status",rsp.getField(5));
                                    NTServerPlugin.notifyCallback(0, "", value, cbId);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(), cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Lists agents and their group memberships as a JSON array. The agent ID fills the slot after
     * AGENT, and the trailing 3 is sent unchanged on every call.
     */
    public void queryAgents(final String AgentId, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0,String.format("QUERY,%d,AGENT,%s,3", iInvokeID, AgentId));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONArray details = new JSONArray();
                                    // The reply is a flat field list. Field 4 holds the agent
                                    // count, and records start at field 5, with fieldIdx advanced
                                    // once per field read. Each agent therefore uses 3 +
                                    // groupCount fields. For example, fields 4 to 9 of
                                    // "1","1001","2000","2","G:10,1,Y","11,0,N" yield one agent,
                                    // 1001, on extension 2000, with groups "10" and "11".
                                    int agentCount = Integer.parseInt(rsp.getField(4));
                                    int fieldIdx = 5;
                                    // An agent count of 0 skips the loop and answers the app with
                                    // an empty array and code 0. A non-numeric count throws
                                    // NumberFormatException, which the catch below turns into a
                                    // failure.
                                    for (int j = 0; j < agentCount; j++) {
                                        JSONObject agent = new JSONObject();
                                        agent.put("agentId", rsp.getField(fieldIdx++));
                                        agent.put("extension", rsp.getField(fieldIdx++));
                                        int groupCount = Integer.parseInt(rsp.getField(fieldIdx++));
                                        JSONArray groups = new JSONArray();
                                        for (int i = 0; i < groupCount; i++) {
                                            JSONObject group = new JSONObject();
                                            // Each group record is one field holding
                                            // "group,loggedIn,takeCalls" joined by commas; a
                                            // record with fewer than three parts throws
                                            // ArrayIndexOutOfBoundsException, which the catch
                                            // below answers as a failure.
                                            String[] fields = rsp.getField(fieldIdx++).split(",");
                                            // When the group value contains a colon, only the part
                                            // after the first colon is kept, so "G:10" gives "10"
                                            // and "A:B:C" gives "B". With no colon, the whole
                                            // value is kept.
                                            String[] groupIds = fields[0].split(":");
                                            group.put("groupId", (groupIds.length >= 2)? groupIds[1]:groupIds[0]);
                                            group.put("loggedIn", fields[1]);
                                            group.put("takeCalls", fields[2]);
                                            groups.put(group);
                                        }
                                        agent.put("groups", groups);
                                        details.put(agent);
                                    }
                                    NTServerPlugin.notifyCallback(0, "", details, cbId);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    NTServerPlugin.notifyCallback(-1, "", "command failed", cbId);
                                }
                            }
                            else {
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(),cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Lists unavailability reason codes. The input fills the slot after UNAVAIL and the trailing 1
     * is sent unchanged. Each code uses two reply fields after the count in field 4: fields 4 to 8
     * of "2","3","[Meeting]","4","[Break]" give codes 3 and 4 with descriptions "Meeting" and
     * "Break".
     */
    public void queryUnavailCodes(final String input, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0,String.format("QUERY,%d,UNAVAIL,%s,1", iInvokeID, input));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONArray details = new JSONArray();
                                    // A count of 0 sends back an empty array with code 0. A count
                                    // larger than the records present fails inside the loop and is
                                    // reported through the catch below.
                                    int codeCount = Integer.parseInt(rsp.getField(4));
                                    int fieldIdx = 5;
                                    for (int j = 0; j < codeCount; j++) {
                                        JSONObject code = new JSONObject();
                                        code.put("reason", rsp.getField(fieldIdx++));
                                        String data = rsp.getField(fieldIdx++);
                                        // The first and last characters of the description are
                                        // dropped, so a field of "[Lunch]" becomes "Lunch"; a
                                        // description shorter than two characters throws
                                        // StringIndexOutOfBoundsException, which the catch
                                        // answers as a failure.
                                        code.put("description",data.substring(1,data.length() - 1));
                                        details.put(code);
                                    }
                                    NTServerPlugin.notifyCallback(0, "", details, cbId);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    NTServerPlugin.notifyCallback(-1, "", "command failed", cbId);
                                }
                            }
                            else {
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(),cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Sends "SETWORKUNITS,<id>,<agent>,<units>" with workUnits inserted as given. Reply fields 4,
     * 5 and 6 become agentId, workUnits and callId.
     */
    public void setAgentWorkUnits(final String agentId, final String workUnits, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0,String.format("SETWORKUNITS,%d,%s,%s", iInvokeID, agentId, workUnits));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONObject value = new JSONObject();
                                    value.put("agentId",rsp.getField(4));
                                    value.put("workUnits",rsp.getField(5));
                                    value.put("callId",rsp.getField(6));
                                    NTServerPlugin.notifyCallback(0, "", value, cbId);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(), cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Sends "CALLPICKUP,<id>,<agent>". On success, only the agent ID echoed in reply field 4 is
     * returned.
     */
    public void callPickUp(final String agentId, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0,String.format("CALLPICKUP,%d,%s", iInvokeID, agentId));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONObject value = new JSONObject();
                                    value.put("agentId",rsp.getField(4));
                                    NTServerPlugin.notifyCallback(0, "", value, cbId);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(), cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Puts an agent into wrap-up. The interval is formatted with %d, so invoke ID 15, agent "1001"
     * and interval 30 give "SETWNR,15,1001,30". Reply fields 4 and 5 become agentId and duration.
     */
    public void setAgentWrapup(final String agentId, final int interval, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0,String.format("SETWNR,%d,%s,%d", iInvokeID, agentId, interval));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONObject value = new JSONObject();
                                    value.put("agentId",rsp.getField(4));
                                    value.put("duration",rsp.getField(5));
                                    NTServerPlugin.notifyCallback(0, "", value, cbId);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(), cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Lists groups with their agent members. The AgentId argument fills the slot after GROUP, and
     * the trailing 33 is sent unchanged on every call.
     */
    public void queryGroups(final String AgentId, final CallbackContext cbId){
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                int iInvokeID = NsClient.nextInvokeID();
                ReqAcdCmd req = new ReqAcdCmd(iInvokeID, 0,String.format("QUERY,%d,GROUP,%s,33", iInvokeID, AgentId));
                ns.SendRequest(iInvokeID,req, new IMessageHandler() {
                    @Override
                    public void OnMessageReceived(NsMessage msg) {
                        if (msg instanceof RspNsWaitTimeout) {
                            NTServerPlugin.notifyCallback(-2, "", "command timeout", cbId);
                        }
                        else {
                            RspAcdCmd rsp = (RspAcdCmd) msg;
                            if (rsp.getStatus().indexOf("0") == 0) {
                                try {
                                    JSONArray details = new JSONArray();
                                    // Each group record is groupId, agentCount, agentCount agent
                                    // fields, then name, enable type and a validity field, so it
                                    // uses 5 + agentCount fields. Fields 4 to 10 of
                                    // "1","10","1","1001,1,Y","|Sales|","E","1" give group "10"
                                    // with agent 1001 and name "Sales".
                                    int groupCount = Integer.parseInt(rsp.getField(4));
                                    int fieldIdx = 5;
                                    for (int j = 0; j < groupCount; j++) {
                                        JSONObject group = new JSONObject();
                                        group.put("groupId", rsp.getField(fieldIdx++));
                                        int agentCount = Integer.parseInt(rsp.getField(fieldIdx++));
                                        JSONArray agents = new JSONArray();
                                        for (int i = 0; i < agentCount; i++) {
                                            JSONObject agent = new JSONObject();
                                            // Each agent record is one field split on commas into
                                            // agentId, loggedIn and takeCalls. Unlike queryAgents,
                                            // the first part is kept whole, with no colon
                                            // handling.
                                            String[] fields = rsp.getField(fieldIdx++).split(",");
                                            agent.put("agentId",fields[0]);
                                            agent.put("loggedIn",fields[1]);
                                            agent.put("takeCalls",fields[2]);
                                            agents.put(agent);
                                        }
                                        group.put("agents",agents);
                                        // The three trailing fields are read only after the agent
                                        // loop. An agent count that does not match the records
                                        // shifts every later field onto the wrong key. replace
                                        // removes every '|' in the name, wherever it appears, not
                                        // only at the ends.
                                        group.put("groupName",rsp.getField(fieldIdx++).replace("|",""));
                                        group.put("enableType",rsp.getField(fieldIdx++));
                                        group.put("ssValid",rsp.getField(fieldIdx++));
                                        details.put(group);
                                    }
                                    NTServerPlugin.notifyCallback(0, "", details, cbId);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                NTServerPlugin.notifyCallback(-1, "", rsp.getStatus(), cbId);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Handles pushed ACD events by comparing the event type with exact, case-sensitive strings. A
     * type that matches no branch is dropped without any log entry or notification.
     */
    @Override
    public void OnMessageReceived(NsMessage msg) {
        // push EVT. notify app
        try {
            // Anything other than an EvtAcdCmd is logged as an error and ignored, so the casts
            // below only see event objects.
            if (!(msg instanceof EvtAcdCmd)) {
                log.error(String.format("Msg not an instance of EvtAcdCmd"));
                return;
            }
            EvtAcdCmd actEvt = (EvtAcdCmd) msg;
            // Agent logon. Field 2 is passed through the plugin's getSubDN and getPDN helpers to
            // fill extension and pdn. groupId keeps the text before the first colon, so "A:B"
            // gives "A", the opposite of the after-colon rule in queryAgents.
            if(actEvt.getEventType().equals("LN")) {
                JSONObject info = new JSONObject();
                info.put("extension", NTServerPlugin.getSubDN(actEvt.getField(2)));
                info.put("pdn", NTServerPlugin.getPDN(actEvt.getField(2)));
                info.put("agentId", actEvt.getField(3));
                info.put("agentName", actEvt.getField(4));
                info.put("groupId", actEvt.getField(5).split(":")[0]);
                info.put("receiveCalls", actEvt.getField(6));
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_AGTLOGON, "", info);
            }
            else if(actEvt.getEventType().equals("LF")) {
                JSONObject info = new JSONObject();
                info.put("extension", NTServerPlugin.getSubDN(actEvt.getField(2)));
                info.put("pdn", NTServerPlugin.getPDN(actEvt.getField(2)));
                info.put("agentId", actEvt.getField(3));
                info.put("agentName", actEvt.getField(4));
                info.put("groupId", actEvt.getField(5).split(":")[0]);
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_AGTLOGOFF, "", info);
            }
            else if(actEvt.getEventType().equals("RY")) {
                JSONObject info = new JSONObject();
                info.put("extension", NTServerPlugin.getSubDN(actEvt.getField(2)));
                info.put("pdn", NTServerPlugin.getPDN(actEvt.getField(2)));
                info.put("agentId", actEvt.getField(3));
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_AGTREADY, "", info);
            }
            else if(actEvt.getEventType().equals("NRY")) {
                JSONObject info = new JSONObject();
                info.put("extension", NTServerPlugin.getSubDN(actEvt.getField(2)));
                info.put("pdn", NTServerPlugin.getPDN(actEvt.getField(2)));
                info.put("agentId", actEvt.getField(3));
                info.put("reason", actEvt.getField(4));
                if(actEvt.getField(4).equals("U")){
                    info.put("unavailCode", actEvt.getField(5));
                    info.put("unavailText", actEvt.getField(6));
                    info.put("unavailSuppText", actEvt.getField(7));
                }
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_AGTNOTREADY, "", info);
            }
            else if(actEvt.getEventType().equals("WNR")) {
                JSONObject info = new JSONObject();
                info.put("extension", NTServerPlugin.getSubDN(actEvt.getField(2)));
                info.put("pdn", NTServerPlugin.getPDN(actEvt.getField(2)));
                info.put("agentId", actEvt.getField(3));
                info.put("duration", actEvt.getField(4));
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_AGTWRAPUP, "", info);
            }
            else if(actEvt.getEventType().equals("ABANDON")) {
                JSONObject info = new JSONObject();
                info.put("callId", actEvt.getField(0));
                info.put("groupId", actEvt.getField(1).split(":")[0]);
                info.put("duration", actEvt.getField(2));
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_CALLABANDON, "", info);
            }
            else if(actEvt.getEventType().equals("WAITING")) {
                JSONObject info = new JSONObject();
                info.put("callId", actEvt.getField(0));
                info.put("groupId", NTServerPlugin.getSubDN(actEvt.getField(1)));
                info.put("waiting", actEvt.getField(2));
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_CALLWAITING, "", info);
            }
            else if(actEvt.getEventType().equals("NEWCALL")) {
                JSONObject info = new JSONObject();
                info.put("callId", actEvt.getField(0));
                info.put("groupId", actEvt.getField(1));
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_NEWCALL, "", info);
            }
            else if(actEvt.getEventType().equals("REMOVECALL")) {
                JSONObject info = new JSONObject();
                info.put("callId", actEvt.getField(0));
                info.put("groupId", actEvt.getField(1));
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_CALLREMOVED, "", info);
            }
            else if(actEvt.getEventType().equals("CALLBACK_PENDING")) {
                JSONObject info = new JSONObject();
                info.put("callId", actEvt.getField(0));
                info.put("groupId", actEvt.getField(1));
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_CALLBACKPENDING, "", info);
            }
            else if(actEvt.getEventType().equals("CALLBACK_NOTIFY")) {
                JSONObject info = new JSONObject();
                info.put("callbackId", actEvt.getField(0));
                info.put("callId", actEvt.getField(1));
                info.put("groupId", actEvt.getField(2));
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_CALLBACKNOTIFY, "", info);
            }
            else if(actEvt.getEventType().equals("CALLBACK_IN_PROGRESS")) {
                JSONObject info = new JSONObject();
                info.put("callbackId", actEvt.getField(0));
                info.put("callId", actEvt.getField(1));
                info.put("groupId", actEvt.getField(2));
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_CALLBACKINPROGRESS, "", info);
            }
            else if(actEvt.getEventType().equals("GRP_ENABLE")) {
                JSONObject info = new JSONObject();
                info.put("groupId", actEvt.getField(0));
                info.put("enabled", actEvt.getField(1));
                if (3 <= actEvt.getFieldsCount())
                    info.put("schedule",actEvt.getField(2));
                else
                    info.put("schedule","");
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_GROUPSTATUSCHANGE, "", info);
            }
            else if(actEvt.getEventType().equals("GRP_CALL_SUMMARY")) {
                JSONObject info = new JSONObject();
                info.put("groupId", actEvt.getField(0).split(":")[0]);
                info.put("totalCalls", actEvt.getField(1));
                info.put("waiting", actEvt.getField(2));
                info.put("nonWaiting", actEvt.getField(3));
                info.put("lcwSeconds", actEvt.getField(4));
                info.put("inQueue", actEvt.getField(5));
                info.put("announcing", actEvt.getField(6));
                info.put("alerting", actEvt.getField(7));
                info.put("nonAcd", actEvt.getField(8));
                info.put("callback", actEvt.getField(9));
                info.put("inProgress", actEvt.getField(10));
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_GRPCALLSUMMARY, "", info);
            }
            else if(actEvt.getEventType().equals("GRP_AGT_SUMMARY")) {
                JSONObject info = new JSONObject();
                info.put("groupId", actEvt.getField(0).split(":")[0]);
                info.put("totalAgents", actEvt.getField(1));
                info.put("login", actEvt.getField(2));
                info.put("logoff", actEvt.getField(3));
                info.put("ready", actEvt.getField(4));
                info.put("unavailable", actEvt.getField(5));
                info.put("wrapup", actEvt.getField(6));
                info.put("ACD", actEvt.getField(7));
                info.put("nonAcd", actEvt.getField(8));
                info.put("offline", actEvt.getField(9));
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_GRPAGTSUMMARY, "", info);
            }
            else if(actEvt.getEventType().equals("ENDRESYNCH")) {
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_ENDRESYNCH, "", "");
            }
            else if(actEvt.getEventType().equals("CHANGE")) {
                // Change event. Fields 0 to 2 always give changeType, idType and id, with id
                // keeping the text after the first colon when one is present. idTypeIdx is fixed
                // at 1 before fieldIdx advances, so the branch below can read the type again.
                JSONObject info = new JSONObject();
                int fieldIdx = 0;
                int idTypeIdx = fieldIdx + 1;
                info.put("changeType",actEvt.getField(fieldIdx++));
                info.put("idType",actEvt.getField(fieldIdx++));
                String[] groupIds = actEvt.getField(fieldIdx++).split(":");
                info.put("id",(groupIds.length >= 2)? groupIds[1]:groupIds[0]);

                //Modify
                if(true ==  actEvt.getField(0).equals("MODIFY")){
                    // Only MODIFY changes reach here. Other change types forward just the three
                    // keys above. dataTypeIdx captures index 3 before the increment.
                    int dataTypeIdx = fieldIdx;
                    info.put("dataType",actEvt.getField(fieldIdx++));

                    // A group's agent list arrives as a count in field 4 followed by one triple
                    // per agent. The fields "[1001","1","Y]" become agentId "1001", loggedIn "1"
                    // and takeCall "Y", because '[' is removed from the first field of each triple
                    // and ']' from the last.
                    if((true == actEvt.getField(idTypeIdx).equals("GROUP")) &&
                       (true == actEvt.getField(dataTypeIdx).equals("AGTLIST")))
                    {
                        int dataCount = Integer.parseInt(actEvt.getField(fieldIdx++));
                        JSONArray groups = new JSONArray();
                        for (int i = 0; i < dataCount; i++) {
                            JSONObject group = new JSONObject();
                            group.put("agentId",actEvt.getField(fieldIdx++).replace("[",""));
                            group.put("loggedIn",actEvt.getField(fieldIdx++));
                            group.put("takeCall",actEvt.getField(fieldIdx++).replace("]",""));
                            groups.put(group);
                        }
                        info.put("data",groups);
                    }
                    else{
                        // Every other MODIFY data type forwards exactly one field as data, even
                        // when the event holds more.
                        info.put("data",actEvt.getField(fieldIdx++));
                    }
                }
                NTServerPlugin.AcdNotifyEvent(ACD_EVENT_CHANGE, "", info);
            }
        }
        catch(Exception ex){
            // Any failure while reading fields logs a warning with the exception message and drops
            // the event. The partly built object is not sent.
            log.warn(String.format("Exception in handling EvtAcdCmd:%s",ex.getMessage()));
        }

    }
}

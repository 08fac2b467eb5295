/*
 * Sends requests to the LVL2OAI service through the inherited `ns` client and routes the replies
 * back to the app. Most call-control methods share the `hdlRspMC` handler, which branches on the
 * raw command type and reports through the NTServerPlugin.notifyCallback overload that takes no
 * CallbackContext. Other methods attach a handler bound to the caller's CallbackContext, or pass
 * the caller's own handler straight through. A reply is either an RspNsWaitTimeout, reported as
 * code -2, or an RspLvl2RawCmd whose status "0" maps to code 0 and any other status to -1. The
 * recording and mail requests use empty handlers, so their replies are dropped.
 */
package com.renvovia.plugins.ntsvr;

import org.apache.cordova.CallbackContext;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Lvl2Subscriber extends SvcSubscriber {
	private static Logger log = Logger.getLogger(Lvl2Subscriber.class);

	public Lvl2Subscriber() {
		super();
		// unsubscribe passes strService to ns.RemoveSubscription, so it must name the same service
		// as the "LVL2OAI" strings passed to ReqGeneric below.
		strService = "LVL2OAI";
	}
	
	public void registerMonitor(final IMessageHandler handler)
	{
		// Only registers the handler for events named RAWCMD and sends nothing; startMonitor is
		// what sends a request for an extension.
		ns.RegisterEventHandler("RAWCMD", handler);
	}
	
	
	public void startMonitor(String ext, final IMessageHandler handler)
	{
		// stopMonitor sends the same request type with false, so this boolean alone decides
		// whether monitoring starts or stops.
		ns.SendRequest(new ReqLvl2Monitor(ext, true), handler);
	}
	
	public void stopMonitor(String ext, final IMessageHandler handler)
	{
		ns.SendRequest(new ReqLvl2Monitor(ext, false), handler);		
	}
	
	public void queryDevice(String ext, final IMessageHandler handler)
	{
		ns.SendRequest(new ReqDeviceQuery(ext), handler);
	}
	
	/**
	 * Sends ReqLvl2ClearCall with true, where clearConnection sends false; the reply handling is
	 * identical, but this method discards SendRequest's return value.
	 */
	public void clearCall(String strExt, String strCallID, final CallbackContext cbId)
	{
		ns.SendRequest(new ReqLvl2ClearCall(strExt, strCallID, true), new IMessageHandler() {
			
			@Override
			public void OnMessageReceived(NsMessage msg) {
				try{
					if (msg instanceof RspNsWaitTimeout)
					{
						NTServerPlugin.notifyCallback(-2, "command timeout", "", cbId);
					}
					else
					{
						RspLvl2RawCmd rawcmd = (RspLvl2RawCmd)msg;
						// A reply of any other type is ignored without calling back, so cbId stays
						// unanswered until a "_CX" reply or a timeout arrives.
						if (!rawcmd.getRawCmdType().equals("_CX"))
						{
							return;
						}
						if (rawcmd.getStatus().equals("0"))
						{
							NTServerPlugin.notifyCallback(0, "", "", cbId);
						}
						else
						{
							NTServerPlugin.notifyCallback(-1, "command rejected", "", cbId);
						}
					}
				}
				catch(Exception e){
					// A reply that is neither a timeout nor an RspLvl2RawCmd fails the cast above
					// and is reported here as -1 "command failed".
					e.printStackTrace();
					NTServerPlugin.notifyCallback(-1, "command failed", "", cbId);
				}
			}
		});
	}
	
	public boolean clearConnection(String strExt, String strCallID, final CallbackContext cbId)
	{
		// Returns whatever ns.SendRequest returns, so the caller can see whether the request was
		// handed off.
		return ns.SendRequest(new ReqLvl2ClearCall(strExt, strCallID, false), new IMessageHandler() {
			
			@Override
			public void OnMessageReceived(NsMessage msg) {
				try{
					if (msg instanceof RspNsWaitTimeout)
					{
						NTServerPlugin.notifyCallback(-2, "command timeout", "", cbId);
					}
					else
					{
						RspLvl2RawCmd rawcmd = (RspLvl2RawCmd)msg;
						if (!rawcmd.getRawCmdType().equals("_CX"))
						{
							return;
						}
						if (rawcmd.getStatus().equals("0"))
						{
							NTServerPlugin.notifyCallback(0, "", "", cbId);
						}
						else
						{
							NTServerPlugin.notifyCallback(-1, "command rejected", "", cbId);
						}
					}
				}
				catch(Exception e){
					e.printStackTrace();
					NTServerPlugin.notifyCallback(-1, "command failed", "", cbId);
				}
			}
		});
	}	

	public void makeCall(String strOnExt, String strDial)
	{
		// Like the other calls using hdlRspMC, this one has no callback parameter, so its result
		// reaches the app only through the context-free notifyCallback in that handler.
		ns.SendRequest(new ReqLvl2MakeCall(strOnExt, strDial), hdlRspMC);
	}

	public void holdCall(String strOnExt, String callID)
	{
		ns.SendRequest(new ReqLvl2HoldCall(strOnExt, callID), hdlRspMC);
	}
	
	public void retrieveCall(String strOnExt, String heldID)
	{
		ns.SendRequest(new ReqLvl2RetrieveCall(strOnExt, heldID), hdlRspMC);
	}
	
	public void transferCall(String strOnExt, String heldID, String callID)
	{
		ns.SendRequest(new ReqLvl2XferCall(strOnExt, heldID, callID), hdlRspMC);
	}
	
	public void btransferCall(String strOnExt, String heldID, String dest)
	{
		ns.SendRequest(new ReqLvl2BXferCall(strOnExt, heldID, dest), hdlRspMC);
	}
	public void csCall(String strOnExt, String callID, String strDial)
	{
		ns.SendRequest(new ReqLvl2CSCall(strOnExt, callID, strDial), hdlRspMC);
	}
	
	public void answerCall(String strOnExt, String strCallID)
	{
		ns.SendRequest(new ReqLvl2AnswerCall(strOnExt, strCallID), hdlRspMC);		
	}
	
	public void joinConf(String strOnExt, String strHeldID, String strCallID) {
		ns.SendRequest(new ReqLvl2ConfCall(strOnExt, strHeldID, strCallID), hdlRspMC);
	}
	
	public void divertCall(String strOnExt, String strCallID, String strDest) {
		ns.SendRequest(new ReqLvl2DeflectCall(strOnExt, strCallID, strDest), hdlRspMC);
	}
	public void dialDigits(String strOnExt, String strCallID, String strDest) {
		ns.SendRequest(new ReqLvl2DialDigits(strOnExt, strCallID, strDest), hdlRspMC);
	}
	
	public void getFwdInfo(String strOnExt, final CallbackContext cbId) {
		// The raw command is built as text; for extension "201" the payload is "_QF,0,201".
		ns.SendRequest(new ReqGeneric("LVL2OAI", "RAWCMD", "_QF,0," + strOnExt), new IMessageHandler() {
			
			@Override
			public void OnMessageReceived(NsMessage msg) {
				try
				{
					if (msg instanceof RspNsWaitTimeout)
					{
						NTServerPlugin.notifyCallback(-2, "command timeout", "", cbId);
					}
					else
					{
						RspLvl2RawCmd rawcmd = (RspLvl2RawCmd)msg;
						// A rejection still goes to cbId.success, with error -1 in the JSON, so
						// the app must check the error field instead of expecting the error
						// callback.
						if (!rawcmd.getStatus().equals("0"))
						{
							JSONObject ack = new JSONObject();
							ack.put("error", -1);
							cbId.success(ack);
						}
						else
						{
							JSONObject details = new JSONObject();
							
							// On success, field 0 is the forward type and field 1 the destination,
							// taken as given without checking.
							details.put("ForwardType", rawcmd.getField(0));
							details.put("ForwardDest", rawcmd.getField(1));

							JSONObject ack = new JSONObject();
							ack.put("error", 0);
							ack.put("details", details);

							cbId.success(ack);
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					NTServerPlugin.notifyCallback(-1, "command failed", "", cbId);
				}
			}
		});		
	}
	
	public void getDevSnapshot(String strOnExt, final CallbackContext cbId)
	{
		ns.SendRequest(new ReqLvl2DevSnapshot(strOnExt), new IMessageHandler() {

			@Override
			
			public void OnMessageReceived(NsMessage msg) {
				if (msg instanceof RspNsWaitTimeout)
				{
					log.warn(String.format("Response TimeOut getDevSnapshot cbid=" + String.valueOf(cbId)));
					NTServerPlugin.notifyCallback(-2, "command timeout", "", cbId);
					return;
				}
				// A reply of any other type is only logged and gets no callback.
				if( !(msg instanceof RspLvl2RawCmd) ) {
					log.warn(String.format("Response NOT for getDevSnapshot RawCmd cbid=" + String.valueOf(cbId)));
					return;
				}
				RspLvl2RawCmd rawcmd = (RspLvl2RawCmd)msg;
				try {
					JSONObject ack;
					// Replies of any type other than "!nSP" fall through with no callback and no
					// log entry.
					if (rawcmd.getRawCmdType().equals("!nSP")) {
						if (rawcmd.getStatus().equals("0")) {
							if ( rawcmd.getField(0) != null ) {
								JSONArray p = new JSONArray();
	                    		// The layout is field 0 = device ID, field 1 = count, then one
	                    		// triple per call starting at field 2; 2+i+i+i equals 2+3i, so for
	                    		// count 2 the calls sit at fields 2,3,4 and 5,6,7.
	                    		int count = Integer.parseInt(rawcmd.getField(1));
	                    		for(int i=0; i<count; ++i)
	                    		{
	                    			JSONObject state = new JSONObject();
	                    			state.put("callID", rawcmd.getField(2+i+i+i));
	                    			state.put("deviceID", rawcmd.getField(3+i+i+i));
	                    			state.put("connection", rawcmd.getField(4+i+i+i));
	                    			p.put(state);
	                    		}
	                    		ack = new JSONObject();
	                    		ack.put("error", 0);
	                    		ack.put("deviceID", rawcmd.getField(0));
	                    		ack.put("count", count);
	                    		// With a count of zero, "details" is an empty string rather than
	                    		// an empty array, so the app has to handle both types.
	                    		if ( count > 0 )
	                        		ack.put("details", p);
	                    		else
	                        		ack.put("details", "");
	
	                    		cbId.success(ack);
							} else {
								log.warn(String.format("rawcmd.getField(0) is null" + String.valueOf(cbId)));
								NTServerPlugin.notifyCallback(-1, "command failed", "", cbId);
							}
						} else {
							log.warn(String.format("Cmd Rejected getDevSnapshot cbid=" + String.valueOf(cbId)));
							NTServerPlugin.notifyCallback(-1, "command rejected", "", cbId);
						}
					}
				}
				catch (Exception e) {
					log.warn(String.format("Cmd Exception getDevSnapshot cbid=" + String.valueOf(cbId)));
					NTServerPlugin.notifyCallback(-1, "Internal error", "", cbId);
				}
			}
			
		});
		
	}
	
	public void getCallInfo(String callID, final IMessageHandler handler)
	{
		// The caller's handler receives the raw reply, including any timeout message, with no
		// parsing here.
		ns.SendRequest(new ReqGeneric("LVL2OAI", "GETCALLINFO", callID), handler);		
	}

	public void getCallSnapShot(String callID, final IMessageHandler handler)
	{
		// For call ID "42" the payload is "!nSC,0,42"; the handler must parse the raw reply
		// itself.
		ns.SendRequest(new ReqGeneric("LVL2OAI", "RAWCMD", "!nSC,0," + callID), handler);		
	}
	
	public void startRecording(String callID, String source, String deviceID)
	{
		// With callID "C1", source "S" and deviceID "D", the command is "C1,S,REQ_RE_START,D",
		// sent as a SPCLCALL request.
		String startRecordCmd = String.format("%s,%s,REQ_RE_START,%s", callID, source,deviceID);
		// The handler is empty, so no result or timeout reaches the caller; the same holds for
		// stopRecording, setBookmark and receivedMail.
		ns.SendRequest(new ReqGeneric("LVL2OAI", "SPCLCALL", startRecordCmd), new IMessageHandler() {
			
			@Override
			public void OnMessageReceived(NsMessage msg) {
			}
		});
	}
	
	public void stopRecording(String callID, String source, String deviceID, String notes)
	{
		// Same layout as startRecording, with REQ_RE_STOP and the notes appended as a fifth field.
		String stopRecordCmd = String.format("%s,%s,REQ_RE_STOP,%s,%s", callID, source,deviceID,notes);
		ns.SendRequest(new ReqGeneric("LVL2OAI", "SPCLCALL", stopRecordCmd), new IMessageHandler() {
			
			@Override
			public void OnMessageReceived(NsMessage msg) {
			}
		});
	}

	public void setBookmark(String callID, String source, String deviceID, String notes)
	{
		// Same layout as stopRecording, with REQ_RE_BKMARK in place of the stop keyword.
		String setBookmarkCmd = String.format("%s,%s,REQ_RE_BKMARK,%s,%s", callID, source,deviceID,notes);
		ns.SendRequest(new ReqGeneric("LVL2OAI", "SPCLCALL", setBookmarkCmd), new IMessageHandler() {
			
			@Override
			public void OnMessageReceived(NsMessage msg) {
			}
		});
	}
	
	public void receivedMail(String callID, String source, String deviceID, String destinationEmail, String subject)
	{
		// Five fields again, ending with the destination address and the subject in that order.
		String receivedMailCmd = String.format("%s,%s,REQ_RCDEMAIL,%s,%s,%s", callID, source,deviceID,destinationEmail, subject);
		ns.SendRequest(new ReqGeneric("LVL2OAI", "SPCLCALL", receivedMailCmd), new IMessageHandler() {
			
			@Override
			public void OnMessageReceived(NsMessage msg) {
			}
		});
	}	
	
	public void getUnifierList(final CallbackContext cbId)
	{
		// The invoke ID is taken first so that the same number goes into the command text and into
		// SendRequest; for ID 7 the payload is "_UQC,7".
		int iInvokeID = NsClient.nextInvokeID();
		String unifierListCmd = String.format("%s,%d", "_UQC", iInvokeID);
		ns.SendRequest(iInvokeID, new ReqGeneric("LVL2OAI", "RAWCMD", unifierListCmd), new IMessageHandler() {
			
			@Override
			public void OnMessageReceived(NsMessage msg) {
				try {
					if (msg instanceof RspNsWaitTimeout)
					{
						log.warn(String.format("Response Time-out getUnifierList"));

						NTServerPlugin.notifyCallback(-2, "command timeout", "", cbId);
					}
					else
					{
						RspLvl2RawCmd rawcmd = (RspLvl2RawCmd)msg;
						// Replies of any other type are ignored, leaving cbId unanswered until a
						// matching reply or a timeout arrives.
						if (rawcmd.getRawCmdType().equals("_UQC")) {
							// A non-zero status reports -1 with the status as data, and no list
							// is parsed.
							if (!rawcmd.getStatus().equals("0")) {
								log.warn(String.format("3 Response getUnifierList cbid=" + String.valueOf(cbId)));
								NTServerPlugin.notifyCallback(-1, "", rawcmd.getStatus(), cbId);
							}
							else if ( rawcmd.getField(0) != null ) {
								// Field 0 is the count, followed by one triple per node starting
								// at field 1; entry i reads fields 1+3i to 3+3i, so entry 1 uses
								// fields 4, 5 and 6.
								int count = Integer.parseInt(rawcmd.getField(0));
								JSONArray p = new JSONArray();
								for(int i=0; i<count; ++i)
								{
									JSONObject state = new JSONObject();
									state.put("nodeId", rawcmd.getField(1+i*3));
									state.put("status", rawcmd.getField(2+i*3));
									state.put("nodeId1", rawcmd.getField(3+i*3));
									p.put(state);
								}
								// The array itself is passed as the data argument, so the app
								// receives a list rather than an object.
								NTServerPlugin.notifyCallback(0, "", p, cbId);
							} else {
								log.warn(String.format("rawcmd.getField(0) is null" + String.valueOf(cbId)));
								NTServerPlugin.notifyCallback(-1, "command failed", "", cbId);
							}
						}
					}
				
				} catch (Exception e) {
					log.warn(String.format("Exception in getUnifierList"));
					e.printStackTrace();
					NTServerPlugin.notifyCallback(-1, "command failed", "", cbId);
				}
			}
		});
	}
	
	public void setCallFwd(String strOnExt, String type, String dest) {
		// The reply is handled by hdlRspMC, whose "_SD"/"_SF" branch reports only success or
		// rejection.
		ns.SendRequest(new ReqLvl2SetCallFwd(strOnExt, type, dest), hdlRspMC);
	}

	public void setDND(String strOnExt, String OnOff) {
		ns.SendRequest(new ReqLvl2SetDND(strOnExt, OnOff), hdlRspMC);
	}
	
	public void getDNDList(final IMessageHandler handler)
	{
		// Like getCallInfo, this leaves all parsing of the reply, including timeouts, to the
		// caller's handler.
		ns.SendRequest(new ReqLvl2DNDList(), handler);
	}
	
	public void unsubscribe(final  IClientConnectionListener handler)
	{
		ns.RemoveSubscription(strService, handler);
	}
	
	/**
	 * One shared instance serves every request sent with it; because the notifyCallback overload
	 * used here has no CallbackContext, nothing in this handler ties a result to the request that
	 * caused it.
	 */
	private IMessageHandler hdlRspMC = new IMessageHandler() {
		
		@Override
		public void OnMessageReceived(NsMessage msg) {
			try
			{
				// Timeouts return at once, so the casts below only ever see RspLvl2RawCmd replies.
				if (msg instanceof RspNsWaitTimeout) {
					log.warn(String.format("Cmd Timeout RawCmd Response:" + msg));
					NTServerPlugin.notifyCallback(-2, "command timeout", "");
					return;
				} else if( !(msg instanceof RspLvl2RawCmd) ) {
					log.warn(String.format("Not a RawCmd Response:" + msg));
					return;
				}
				
				// A type that matches none of the branches below falls through with no
				// notification at all.
				RspLvl2RawCmd rawcmd = (RspLvl2RawCmd)msg;
				
				// Make Call Asynchronous Response
				if (rawcmd.getRawCmdType().equals("_MC"))
				{
					JSONObject info;
					if (rawcmd.getStatus().equals("0"))
					{
						info = new JSONObject();
						// Field 0 becomes the handle, and field 1 is cut at its first colon, so
						// "201:5" gives DeviceID "201"; a null field 1 throws and lands in the
						// catch below.
						info.put("handle", rawcmd.getField(0));
						info.put("DeviceID", rawcmd.getField(1).split(":")[0]);
						NTServerPlugin.notifyCallback(0, "", info);
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_AC"))
				{
					// This branch and the "_HC", "_DF", "_RV", "_CS", "_CC", "_CX", "_TO", "_EF",
					// "_SD"/"_SF" and "_CN" branches only turn the status into 0 or -1 "command
					// rejected", with empty data.
					if (rawcmd.getStatus().equals("0"))
					{
						NTServerPlugin.notifyCallback(0, "", "");
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_HC"))
				{
					if (rawcmd.getStatus().equals("0"))
					{
						NTServerPlugin.notifyCallback(0, "", "");
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_DF"))
				{
					if (rawcmd.getStatus().equals("0"))
					{
						NTServerPlugin.notifyCallback(0, "", "");
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_RV"))
				{
					if (rawcmd.getStatus().equals("0"))
					{
						NTServerPlugin.notifyCallback(0, "", "");
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_CS"))
				{
					if (rawcmd.getStatus().equals("0"))
					{
						NTServerPlugin.notifyCallback(0, "", "");
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_CC"))
				{
					if (rawcmd.getStatus().equals("0"))
					{
						NTServerPlugin.notifyCallback(0, "", "");
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_CX"))
				{
					if (rawcmd.getStatus().equals("0"))
					{
						NTServerPlugin.notifyCallback(0, "", "");
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_TO"))
				{
					if (rawcmd.getStatus().equals("0"))
					{
						NTServerPlugin.notifyCallback(0, "", "");
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_TR"))
				{
					if (rawcmd.getStatus().equals("0"))
					{
						JSONObject info = new JSONObject();
						// A "_TR" reply carries seven fields; fields 1 and 2 are cut at the first
						// colon like the "_MC" device ID, and the rest are copied as they are.
						info.put("NewCallID", rawcmd.getField(0));
						info.put("DestinationDeviceID", rawcmd.getField(1).split(":")[0]);
						info.put("TransferredDeviceID", rawcmd.getField(2).split(":")[0]);
						info.put("CallerName", rawcmd.getField(3));
						info.put("CallerNumber", rawcmd.getField(4));
						info.put("TrunkName", rawcmd.getField(5));
						info.put("TrunkNumber", rawcmd.getField(6));
						NTServerPlugin.notifyCallback(0, "", info);
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_EF"))
				{
					if (rawcmd.getStatus().equals("0"))
					{
						NTServerPlugin.notifyCallback(0, "", "");
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_SD") || rawcmd.getRawCmdType().equals("_SF"))
				{
					// Both type codes share one branch, so the app cannot tell from the result
					// which of the two commands replied.
					if (rawcmd.getStatus().equals("0"))
					{
						NTServerPlugin.notifyCallback(0, "", "");
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_CN"))
				{
					if (rawcmd.getStatus().equals("0"))
					{
						NTServerPlugin.notifyCallback(0, "", "");
					}
					else
					{
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}
				else if (rawcmd.getRawCmdType().equals("_SP")) {
					if (rawcmd.getStatus().equals("0")) {
						// A missing count field leaves count at 0, so the app gets an empty array
						// instead of an error.
						int count = 0;
						if(rawcmd.getField(0) != null) {
							count = Integer.parseInt(rawcmd.getField(0));
						}
						JSONArray p = new JSONArray();
						for(int i=0; i<count; ++i) {
							JSONObject state = new JSONObject();
							// Calls come in pairs starting at field 1; for count 2 they read
							// fields 1,2 and 3,4.
							state.put("callID", rawcmd.getField(1+i*2));
							state.put("connection", rawcmd.getField(2+i*2));
							p.put(state);
						}
						NTServerPlugin.notifyCallback(0, "", p);
					} else {
						NTServerPlugin.notifyCallback(-1, "command rejected", "");
					}
				}				
			}
			catch (Exception ex)
			{
				// Exceptions are only logged here and never passed to notifyCallback, so the app
				// receives no result for such a reply.
				log.warn(String.format("Exception in RawCmd Response:" + msg));
				System.err.printf("%s", ex.getMessage());
			}
		}
	};
}

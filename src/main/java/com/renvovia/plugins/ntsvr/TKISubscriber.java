/*
 * Connects Cordova plugin calls to the TKI service of an NsClient. Each command builds a ReqTkiCmd
 * on Cordova's thread pool and sends it, and the reply handler reports through
 * NTServerPlugin.notifyCallback with the result codes noted above login. Unsolicited
 * monitor-status, info-message and prompt events arrive in OnMessageReceived and are forwarded as
 * JSON with codes 81 to 83. Both subscribe and setExecutionContext must run before any command
 * method, since each one uses ns and cordova's thread pool.
 */
package com.renvovia.plugins.ntsvr;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class TKISubscriber extends SvcSubscriber implements IMessageHandler{
	private static Logger log = Logger.getLogger("TKISubscriber");
	CordovaInterface cordova;
	
	/**
	 * These are the event codes passed to NTServerPlugin.TkiNotifyEvent, telling the listener
	 * which kind of event the JSON carries.
	 */
	public final int TKI_EVENT_AGT_MONITOR_STATUS = 81;
	public final int TKI_EVENT_AGT_INFO_MSG = 82;
	public final int TKI_EVENT_AGT_PROMPT = 83;
	
	public TKISubscriber(){
		strService = "TKI";
	}
	
	public void setExecutionContext(CordovaInterface cordova){
		this.cordova = cordova;
	}
	
	/**
	 * Routes the three unsolicited TKI event verbs to the given handler; ns must already be set by
	 * subscribe.
	 */
	public void registerMonitor(IMessageHandler handler){
		ns.RegisterEventHandler("AGT_MONITOR_STATUS", handler);
		ns.RegisterEventHandler("INFO_MSG", handler);
		ns.RegisterEventHandler("PROMPT", handler);
	}
	
	// Callback result codes: 0 = success, -1 = failure, -2 = response wait timeout
	public void login(final String agentId, final CallbackContext callbackId){
		
		// Registers this object for LOGIN events before the request is sent; the reply itself goes
		// to the anonymous handler below.
		ns.RegisterEventHandler("LOGIN", this);	//get login response
		
		cordova.getThreadPool().execute(new Runnable() 
        {
            public void run() 
            {     	
            	// The invoke and client ids are 0, and the data is just the agent id.
            	ReqTkiCmd req = new ReqTkiCmd("LOGIN", 0, 0, agentId);
            	
            	ns.SendRequest
            	(
            		req,
            		new IMessageHandler()
					{

						public void OnMessageReceived(NsMessage msg) 
						{
							if(msg instanceof RspNsWaitTimeout){
								NTServerPlugin.notifyCallback(-2, "" , "command timeout", callbackId);
							}else{
								// Any reply other than a timeout is cast to RspClientLogin.
								// RspServiceLogin.Builder produces that type for a service such as
								// TKI that is neither CLIENT nor SERVICE.
								RspClientLogin rsp = (RspClientLogin)msg;
								
								// indexOf("0") == 0 means the outcome starts with 0. The original
								// outcome goes to the callback first; it is then set to exactly
								// "0" before the NsClient sees the reply and the TKI state becomes
								// ready.
								if(rsp.getOutcome().indexOf("0") == 0){
									//success
									NTServerPlugin.notifyCallback(0, "" , rsp.getOutcome(), callbackId);
									
	                            	rsp.setOutcome("0");
									NTServerPlugin.getNsClientInstance().OnClientLoginRsp(msg);
	                                ns.setTkiConnState(NsClient.eSvcConnState.eServiceReady.ordinal());
	                                
								}else{
									//fail
									NTServerPlugin.notifyCallback(-1, "" , rsp.getOutcome(), callbackId);
									NTServerPlugin.getNsClientInstance().OnClientLoginRsp(msg);
								}
							}							
						}		
					}
            	);
            }
        }); 
	}
	
	public void logout(final CallbackContext callbackId){
		
		cordova.getThreadPool().execute(new Runnable() 
        {
            public void run() 
            {
            	// The logout is a generic client logout for this subscriber's service name, "TKI".
            	ReqClientLogout req = new ReqClientLogout(strService);
            	ns.SendRequest(req, new IMessageHandler(){

					public void OnMessageReceived(NsMessage msg) {
						if(msg instanceof RspNsWaitTimeout){
							NTServerPlugin.notifyCallback(-2, "" , "command timeout", callbackId);                            
                        }
                        else{
                            NTServerPlugin.getNsClientInstance().OnServiceLogoutEvent(msg);
                            // The service answered, so it stays up (1) for the next login, though
                            // the logout event marked it down (0).
                            ns.setTkiConnState(NsClient.eSvcConnState.eServiceUp.ordinal());

                            //success callback
                            NTServerPlugin.notifyCallback(0, "" , "", callbackId);

                            // Only a real reply unsubscribes; on timeout the subscription and
                            // connection state are left as they were.
                            unsubscribe();
                        }
					}
            	});			
            }
        }); 
	}
	
	/**
	 * Sends an AGT_MONITOR command for the given supervisor and agent.
	 * 
	 * @param action
	 * 	"N" - start monitoring the agent
	 * 	"F" - stop monitoring the agent
	 * 	"Y" - join the monitored agent
	 * 	"?" - query the monitoring state
	 */
	public void tkiMonitoringAgent(final String supervisorId, final String agentId, final String action, final CallbackContext cbId){
		//Call tkimonitoring agent
		cordova.getThreadPool().execute(new Runnable() 
        {
            public void run() 
            {            	
            	//Request
            	int iInvokeID;
        		// One invoke id is used three times: in the request header, as the first data
        		// field, and as the first argument to SendRequest. For example, id 7 with
        		// supervisor S1, agent A2 and action N sends the data "7,S1,A2,N".
        		iInvokeID = NsClient.nextInvokeID();
            	ReqTkiCmd req = 
            			new ReqTkiCmd("AGT_MONITOR", 
            					iInvokeID, 
            					0, 
            					String.format("%d,%s,%s,%s",
            								  iInvokeID,
            								  supervisorId,
            								  agentId,
            								  action));
            	
            	TKISubscriber.this.ns.SendRequest(iInvokeID, 
            			req, new IMessageHandler(){
						public void OnMessageReceived(NsMessage msg) {	
							if(msg instanceof RspNsWaitTimeout){
								NTServerPlugin.notifyCallback(-2, "" , "command timeout", cbId);
	                        }else{
		                        RspGeneric rsp = (RspGeneric)msg;
		                       
		                        // The reply data must hold at least two comma fields, the second
		                        // being the status. A status beginning with '0' counts as success,
		                        // so "7,0" succeeds and "7,3" fails with "3" as the message.
		                        String[] fields = rsp.getData().split(",");
		                        
		                        if(fields[1].charAt(0) == '0'){
		                        	try{
		                        		// On success the callback gets the supervisor and agent
		                        		// ids as JSON rather than the reply text. If building the
		                        		// JSON fails, the error is only printed and the callback
		                        		// is not called.
		                        		JSONObject value= new JSONObject();   		
			                        	value.put("supervisorId", supervisorId);
			                        	value.put("agentId", agentId);
			                        	
		                        		//success
		                        		NTServerPlugin.notifyCallback(0, "" , value, cbId);                        	              		
		                        	}catch(Exception e){
		                        		e.printStackTrace();
		                        	}
		            	        	                        	
		                        }else{
		                        	NTServerPlugin.notifyCallback(-1, "" , fields[1], cbId);	//failure description
		                        	
		                        }		                        
	                        }				
						}
                	}
            	);
            }
        });
	}
	
	/**
	 * The four wrappers below differ only in the action letter they pass on.
	 */
	public void StartMonitoringAgent(String supervisorId, String agentId, final CallbackContext cbId){
		tkiMonitoringAgent(supervisorId, agentId, "N", cbId);
	}
	
	public void StopMonitoringAgent(String supervisorId, String agentId, final CallbackContext cbId){
		tkiMonitoringAgent(supervisorId, agentId, "F", cbId);
	}
	
	public void JoinMonitoringAgent(String supervisorId, String agentId, final CallbackContext cbId){
		tkiMonitoringAgent(supervisorId, agentId, "Y", cbId);
	}
	
	public void QueryMonitoringAgent(String supervisorId, String agentId, final CallbackContext cbId){
		tkiMonitoringAgent(supervisorId, agentId, "?", cbId);
	}
	
	public void requestSupervisorHelp(final String agentId, final CallbackContext cbId){
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				// The data is "0,<agent id>", with invoke and client ids of 0.
				ReqTkiCmd req = new ReqTkiCmd("HELP_REQUEST", 0, 0, String.format("0,%s", agentId));
				
				TKISubscriber.this.ns.SendRequest(req, new IMessageHandler(){

					public void OnMessageReceived(NsMessage msg) {
						if(msg instanceof RspNsWaitTimeout){
							NTServerPlugin.notifyCallback(-2, "" , "command timeout", cbId);
	                    }else{							
	                        RspGeneric rsp = (RspGeneric)msg;
	                        
	                        String[] fields = rsp.getData().split(",");
	                        // The status rule is the same as for the monitor reply, but on success
	                        // the status field itself is passed back.
	                        if(fields[1].charAt(0) == '0'){
	                        	try{
	                        		//success
	                        		NTServerPlugin.notifyCallback(0, "" , fields[1], cbId);                        	              		
	                        	}catch(Exception e){
	                        		e.printStackTrace();
	                        	}
	                        	                        	
	                        }else{
	                        	NTServerPlugin.notifyCallback(-1, "" , fields[1], cbId);	
	                        }
	            		}
					}											
				});
			}
		});
	}
	
	public void promptResponse(final String promptId, final String promptResponse, final CallbackContext cbId){
		cordova.getThreadPool().execute(new Runnable(){
			@Override
			public void run() {
				ReqTkiCmd req = 
            			new ReqTkiCmd("PROMPT", 
            					0, 
            					0, 
            					String.format("%s,0,%s",
            								  promptId,
            								  promptResponse));
				
				// No reply handler is given, so the callback reports only whether SendRequest
				// returned true, not any answer from the server. For example, prompt 12 answered
				// with OK sends the data "12,0,OK".
				boolean ret = TKISubscriber.this.ns.SendRequest(req, null);		
				if (true == ret)
					NTServerPlugin.notifyCallback(0, "" , "", cbId);
				else
					NTServerPlugin.notifyCallback(-1, "" , "", cbId);
			}		
		});
	}
	
	public void OnMessageReceived(NsMessage msg) {
		try{					
			// Any message that is not an EvtTkiCmd is only logged at debug level.
			if(!(msg instanceof EvtTkiCmd))
			{										
				log.debug(String.format("TKI OnMessageReceived() Event Fired Failed: %s", msg.toString()));
			}	
			else
			{
				EvtTkiCmd actEvt = (EvtTkiCmd)msg;
				if (actEvt.getVerb().equals("AGT_MONITOR_STATUS")) {
					JSONObject info= new JSONObject();
					// Monitor status reads fields 1 to 3, whereas PROMPT below reads fields 0 to
					// 3.
					info.put("agentId", actEvt.getField(1));
					info.put("agentExtension", NTServerPlugin.getPDN(actEvt.getField(2)));
					info.put("status", actEvt.getField(3));
					NTServerPlugin.TkiNotifyEvent(TKI_EVENT_AGT_MONITOR_STATUS, "", info);
				}
				else if (actEvt.getVerb().equals("INFO_MSG")) {
					System.err.printf("Evt Received : %s", actEvt.getVerb());
					JSONObject info= new JSONObject();
					info.put("msgId", actEvt.getField(1));
					info.put("msgData", actEvt.getField(2));
					NTServerPlugin.TkiNotifyEvent(TKI_EVENT_AGT_INFO_MSG, "", info);
				}
				else if (actEvt.getVerb().equals("PROMPT")) {
					System.err.printf("Evt Received : %s", actEvt.getVerb());
					JSONObject info= new JSONObject();
					info.put("promptId", actEvt.getField(0));
					info.put("text", actEvt.getField(1));
					info.put("button", actEvt.getField(2));
					info.put("timeout", actEvt.getField(3));
					NTServerPlugin.TkiNotifyEvent(TKI_EVENT_AGT_PROMPT, "", info);
				}
			}
		}catch(Exception ex){
			// Any exception, such as a JSONException from put, is printed to stderr and dropped,
			// so a failing event does not reach the caller.
			System.err.printf("%s", ex.getMessage());
		}
	}
}

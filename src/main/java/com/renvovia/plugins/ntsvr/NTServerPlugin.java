/*
 * Bridges a Cordova app's JavaScript calls to a server connection held in a static NsClient.
 * execute dispatches each action name either to one of the shared subscriber objects (lvl2, dss,
 * acd, tki, msgs, license, dplan, n2n) or to a request sent directly, and answers through the
 * Cordova callback saved for that action. Login runs loginNetServer, which builds a fresh
 * NsClient, binds every subscriber and monitor to it, and registers this class for connection,
 * login-result and timeout callbacks that then report status as LEVEL2_RECONNECT events.
 * Unsolicited server events arrive in handlers such as hdlLvl2Mon, hdlDssMon and hdlMsg, which
 * reshape raw fields into JSON and push them as kept results on listener callbacks registered
 * earlier by the reg*listener actions. The current extension and line, the last call and held
 * handles, the credentials and the most recent reply callback in myCallbackId are all static
 * fields shared by every call.
 */
package com.renvovia.plugins.ntsvr;

import android.os.Handler;
import android.os.Message;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the four listener interfaces so that one instance can be handed to NsClient for
 * socket connection changes, per-service connection changes and login results, and to NsTimer for
 * the login timeout. All of these callbacks report to the app through the same static callbacks
 * that execute stores.
 */
public class NTServerPlugin extends CordovaPlugin 
                      implements IClientConnectionListener, IConnectionListener, INsLoginListener, ITimeoutListener {
	
    /**
     * Event type codes for incoming text messages; hdlMsg picks MSG_ONESHOT when the event verb is
     * ONESHOT and MSG_CHAT for any other verb.
     */
    public static final int MSG_CHAT    = 100;
    public static final int MSG_ONESHOT = 101;
    
    /**
     * Event type codes for recording actions carried in a SPCLCALL event. hdlLvl2Mon chooses one
     * from the action name in the event's third field (RE_START, RE_STOP, RE_DELETE, RE_PAUSE,
     * RE_RESUME, REQ_RCDEMAIL_R).
     */
    public static final int SPCLCALL_RE_START        = 102;
    public static final int SPCLCALL_RE_STOP         = 103;
    public static final int SPCLCALL_RE_DELETE       = 104;
    public static final int SPCLCALL_RE_PAUSE        = 105;
    public static final int SPCLCALL_RE_RESUME       = 106;
    public static final int SPCLCALL_REQ_RCDEMAIL_R  = 107;

	 
   /**
    * Values sent as the "type" field of events on the call listener through notifyEvent.
    * hdlLvl2Mon chooses one per raw event type, and every connection or login status change uses
    * LEVEL2_RECONNECT with a details object naming the service.
    */
   public static final int LEVEL2_FAILED 			= 1;
   public static final int LEVEL2_RING				= 2;
   public static final int LEVEL2_HANGUP  			= 3;
   public static final int LEVEL2_WAITING_CALL 		= 4;
   public static final int LEVEL2_CALL_TERMINATED   = 5;
   public static final int LEVEL2_CALL_ANSWERED 	= 6;
   public static final int LEVEL2_CALL_HELD     	= 7;
   public static final int LEVEL2_CALL_RETRIEVED    = 8; 
   public static final int LEVEL2_CALL_XFER			= 9;
   public static final int LEVEL2_CALL_DIVERTED		= 10;
   public static final int LEVEL2_CALL_CONF			= 11;
   public static final int LEVEL2_SVCINIT			= 12;
   public static final int LEVEL2_RECONNECT  		= 13;
   public static final int LEVEL2_ANNOUNCE  		= 14;
   public static final int LEVEL2_NTWKREACHED       = 15;
   public static final int LEVEL2_ORINATING         = 16;
   public static final int LEVEL2_CALLQUEUED        = 17;
   public static final int LEVEL2_CALLINFO          = 18;
   public static final int LEVEL2_SPCLCALL          = 20;
   public static final int LEVEL2_SPCLEXT           = 21;
   public static final int LEVEL2_BUTTONPRESS       = 22;
   public static final int LEVEL2_COMMAND           = 23;
   
   
   /**
    * Type codes for the presence listener (DSS_MON for a device status change, DSS_NODELIST for a
    * node list) and for the notification callback (N2N_NODELISTCHANGED).
    */
   public static final int DSS_MON                  = 50;
   public static final int DSS_NODELIST             = 51;
   public static final int N2N_NODELISTCHANGED      = 52;
   
  /**
   * Device monitor status values. hdlDssMon does not compare against these; it forwards the status
   * string from the event unchanged.
   */
  public static final int DSS_MON_IDLE             = 30;
  public static final int DSS_MON_BUSY             = 31;
  public static final int DSS_MON_ALERTING         = 34;
  public static final int DSS_MON_OFFLINE          = 33;
  public static final int DSS_MON_DND_OFF          = 35;
  public static final int DSS_MON_DND_ON           = 37;
  public static final int DSS_MON_CAMPON           = 41;
  
  /**
   * Reply target for every action that answers through the three-argument notifyCallback or
   * through notifyError. Many actions overwrite it on entry, so a reply that arrives later goes to
   * whichever action assigned it last; handlers that must answer one specific call capture their
   * own callback in a final local instead.
   */
  private static CallbackContext myCallbackId = null;
  /**
   * Assigned only by the login action and read back through getLoginCallbackId.
   */
  private static CallbackContext loginCallbackId = null;
  private static CallbackContext dndCallback = null;
  /**
   * Long-lived listener callbacks set by the reg*listener and notification actions. Events are
   * sent on them with keepCallback true so the JavaScript side keeps receiving. Each stays null
   * until its register action runs; the notify helpers catch the exception raised by sending on
   * null.
   */
  private static CallbackContext lvl2DispatchId = null;
  private static CallbackContext notification = null;
  private static CallbackContext prsDispatchId = null;
  private static CallbackContext licDispatchId = null;
  private static CallbackContext acdDispatchId = null;
  private static CallbackContext tkiDispatchId = null;
  /**
   * Only written to the trace log by the constructor.
   */
  private static String version = "2.0.1";
  private static NTServerPlugin instance = null;  
  private static Logger log = Logger.getLogger(NTServerPlugin.class);
  /**
   * Handed to the NsLicense constructor when the class loads.
   */
  private static Calendar releasedDt = Calendar.getInstance();
  /**
   * Replaced on every loginNetServer call and null until the first one. Actions that use it
   * directly on the calling thread before login throw, and execute answers them with the exception
   * message.
   */
  private static NsClient nsClient;
  /**
   * Subscriber objects are created once per class load and reused across logins; loginNetServer
   * subscribes each to the current NsClient.
   */
  private static DssSubscriber dss = new DssSubscriber(false);
  private static N2NSubscriber n2n = new N2NSubscriber();
  private static Lvl2Subscriber lvl2 = new Lvl2Subscriber(); 
  private static DialPlanSubscriber dplan = new DialPlanSubscriber();
  private static ACDSubscriber acd = new ACDSubscriber();
  private static TKISubscriber tki = new TKISubscriber();
  private static MsgSubscriber msgs = new MsgSubscriber();
  private static NsLicense license = new NsLicense(releasedDt);
  /**
   * Handle of the current call. Call actions set it from their arguments, and ring, announce and
   * conference events from hdlLvl2Mon overwrite it.
   */
  private static String strCallID;
  /**
   * Handle of the held call, set by the retrieve, transfer and conference actions.
   */
  private static String strHeldID;
  /**
   * Extension of the paired device. Empty means no device: most call actions then reply with error
   * -4 "No source device" without sending anything.
   */
  private static String myExt = "";
  /**
   * Device string passed to lvl2 call commands. It equals myExt after login, pair or getfwdinfo,
   * and becomes myExt plus ":" plus the suffix after selectline, e.g. myExt "2001" and selectline
   * "1" give "2001:1".
   */
  private static String line = "";
  /**
   * Connection details saved by login. The NsConnectInfo built in loginNetServer reads these
   * static fields each time its getters are called, so a later change such as updatepw is seen by
   * later reads.
   */
  private static String netserverName = "";
  private static String netserverUsername = "";
  private static String netserverPassword = "";
  /**
   * Set by OnNetServerLoginResult and cleared by logout and by a socket disconnect. The login and
   * loginWithExt actions do nothing while it is true.
   */
  private static boolean authenticated = false;
  /**
   * Shared Timer used by hdlDssMon to send node list events 3000 ms after they arrive.
   */
  private static Timer timer = new Timer();
  /**
   * Parts of the last text message received, written by hdlMsg just before the event is sent.
   */
  public String fromExt;
  public String message;
  public String toExt;
  public int type;
  /**
   * Latest DSS node list as a JSON object of node key to value. hdlDssMon replaces it on each node
   * list event, and the delayed timer task reads it when it runs.
   */
  private JSONObject dssnodes = new JSONObject();
  /**
   * Maps the numeric cause code in call events to a name. Indexes with no entry hold null, and
   * codes outside 0 to 63 throw; the lookups in hdlLvl2Mon sit inside try blocks. Codes 36 and 48
   * both map to "normalClearing".
   */
  private static String[] eventCauses = new String[64];

  static {
    eventCauses[1] = "activeMonitor";
    eventCauses[2] = "alternate";
    eventCauses[35] = "blocked";
    eventCauses[3] = "busy";
    eventCauses[4] = "callBack";
    eventCauses[5] = "callCancelled";
    eventCauses[6] = "callForwardImmediate";
    eventCauses[7] = "callForwardBusy";
    eventCauses[8] = "callForwardNoAnswer";
    eventCauses[9] = "callForward";
    eventCauses[10] = "callNotAnswered";
    eventCauses[11] = "callPickup";
    eventCauses[12] = "campOn";
    eventCauses[36] = "normalClearing";
    eventCauses[13] = "destNotObtainable";
    eventCauses[38] = "distributed";
    eventCauses[14] = "doNotDisturb";
    eventCauses[39] = "dtmfToneDetected";
    eventCauses[40] = "consultation";
    eventCauses[41] = "endOfDataDetected";
    eventCauses[42] = "enteringDistribution";
    eventCauses[43] = "forcedPause";
    eventCauses[15] = "incompatibleDestination";
    eventCauses[16] = "invalidAccountCode";
    eventCauses[17] = "keyOperation";
    eventCauses[18] = "lockout";
    eventCauses[19] = "maintenance";
    eventCauses[44] = "makeCall";
    eventCauses[45] = "messageSizeExceeded";
    eventCauses[20] = "networkCongestion";
    eventCauses[21] = "networkNotObtainable";
    eventCauses[46] = "networkSignal";
    eventCauses[22] = "newCall";
    eventCauses[47] = "nextMessage";
    eventCauses[23] = "noAvailableAgents";
    eventCauses[48] = "normalClearing";
    eventCauses[49] = "noSpeechDetected";
    eventCauses[50] = "numberChanged";
    eventCauses[24] = "override";
    eventCauses[25] = "park";
    eventCauses[26] = "overflow";
    eventCauses[27] = "recall";
    eventCauses[28] = "redirected";
    eventCauses[29] = "reorderTone";
    eventCauses[30] = "resourcesNotAvailable";
    eventCauses[31] = "silentMonitor";
    eventCauses[51] = "singleStepConference";
    eventCauses[53] = "singleStepTransfer";
    eventCauses[54] = "switchTerminated";
    eventCauses[55] = "terminationCharacterReceived";
    eventCauses[56] = "timeout";
    eventCauses[32] = "transfer";
    eventCauses[33] = "trunksBusy";
    eventCauses[34] = "voiceUnitInitiator";
    eventCauses[57] = "copyKeyChanged";
  }

  /**
   * Cordova creates the plugin through this constructor, and the static instance is what
   * getInstance returns to other classes.
   */
  public NTServerPlugin() {
	  instance = this;
	  if (log.isTraceEnabled()) {
		  log.trace(String.format("NSClient version %s %d", version, 0));
	  }
  }
  
  public CallbackContext getLoginCallbackId() {
	  return loginCallbackId;
  }
  
  public static NTServerPlugin getInstance() {
	  return(instance);
  }

  public static NsClient getNsClientInstance() {
	  return(nsClient);
  }
  
  /**
   * Dispatches on the action name and returns false for unknown actions. Requests that wait on the
   * network run on Cordova's thread pool, so this method returns before they finish and replies
   * arrive later through the given callback or myCallbackId. Any exception thrown on the calling
   * thread, such as a missing or mistyped argument in args, is sent as an error with its message;
   * exceptions inside pool tasks are not caught here.
   */
  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackId) {
    
    try {
      // Both myCallbackId and loginCallbackId take this callback, and the final outcome arrives on
      // myCallbackId: success when the LVL2OAI service connects, -10 when the server rejects the
      // login, -15 on timeout, or -1 with the client's last error when the socket cannot open.
      if (action.equals("login")) {
        myCallbackId = callbackId;
        loginCallbackId = callbackId;
	    final String user = args.getString(0);
	    final String pwd = args.getString(1);
	    final String svr = args.getString(2);
        // Arms timer id -5 for 30000 ms. If neither the LVL2OAI connect nor a failed login removes
        // it first, OnTimeout closes the client and reports error -15 on the login callback.
	    if (authenticated == false) {  
        NsTimer.getInstance().addTimer(NsTimer.LOGIN_TIMEOUT, 30000, "login timer", this);
	    // Runs on the pool because loginNetServer may sleep 2000 ms and opens a socket.
	    cordova.getThreadPool().execute(new Runnable() {
            public void run() {
              login(user, pwd, "", svr);
            }
          });
	    }
      } else if (action.equals("loginWithExt")) {
    	myCallbackId = callbackId;
  	    final String user = args.getString(0);
  	    final String pwd = args.getString(1);
  	    final String svr = args.getString(2);
  	    final String ext = args.getString(3);
  	    if (authenticated == false) {  
            cordova.getThreadPool().execute(new Runnable() {
              public void run() {
                login(user, pwd, ext, svr);
              }
            });
  	    }       	  
      } else if (action.equals("notification")) {
        // Stores the callback for N2N_NODELISTCHANGED events, sent by the n2n monitor installed in
        // loginNetServer.
        notification = callbackId;
      } else if (action.equals("regcalllistener")) {
        // The register actions below only store their callback; nothing is sent until a matching
        // event arrives.
        lvl2DispatchId = callbackId;
      }
      else if (action.equals("regacdlistener")) {
          acdDispatchId = callbackId;
      }
      else if (action.equals("reglicenselistener")) {
          licDispatchId = callbackId;
      }
      else if (action.equals("regpresencelistener")) {
        prsDispatchId = callbackId;
      }
      else if (action.equals("regtkilistener")) {
          tkiDispatchId = callbackId;
        }      
      else if (action.equals("getmsgclients")) {
        // msgs answers through hdlMsg, which sends the client list on myCallbackId.
        myCallbackId = callbackId;
        msgs.getClientList(hdlMsg);
      } else if (action.equals("getversion")) {
        // Keeps its own callback in the closure, so an action that changes myCallbackId meanwhile
        // does not redirect this reply.
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            final CallbackContext cb = callbackId;
            nsClient.SendRequest(new ReqGeneric("CLIENT", "VERSION"), new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
                if (msg instanceof RspNsWaitTimeout) {
                  notifyCallback(-2, "command timeout", "", cb);
                } else {
                  RspGeneric rsp = (RspGeneric)msg;
                  // A reply of "0,major,minor,patch" is reported as success. Any other reply is
                  // rejected.
                  String[] fields = rsp.getData().split(",");
                  // A reply with fewer than four fields throws inside the handler and sends
                  // nothing.
                  if (fields[0].equals("0")) {
                    try {
                      JSONObject ack = new JSONObject();
                      ack.put("major", fields[1]);
                      ack.put("minor", fields[2]);
                      ack.put("patch", fields[3]);
                      notifyCallback(0, "", ack, cb);
                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                  } else {
                    notifyCallback(-1, "command rejected", "", cb);
                  }
                }
              }
            });
          }
        });
      } else if (action.equals("sendmessage")) {
        myCallbackId = callbackId;
        msgs.sendMessage(args.getString(0), args.getString(1), hdlMsg);
      } else if (action.equals("dialnumber")) {
        // Dials from line, so for a multi-line device selectline must have run to pick the line
        // first.
        myCallbackId = callbackId;
        if (myExt.isEmpty()) {
          notifyError(-4, "No source device", "");
          return(true);
        }
        final String dest = args.getString(0);
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            lvl2.makeCall(line, dest);
          }
        });
      } else if (action.equals("setAutoRelogin")) {
        final String login = args.getString(0);
        // The string "0" turns automatic re-login off and any other string turns it on; no reply
        // is sent.
        if (login.equals("0")) {
        	nsClient.setRelogin(false);
        } else {
        	nsClient.setRelogin(true);
        }
      } else if (action.equals("getdialnumber")) {
        // hdlRspDP answers on myCallbackId with the dial plan outcome, reason and response.
        myCallbackId = callbackId;
        dplan.getDialNumber(args.getString(0), hdlRspDP);
      } else if (action.equals("selectline")) {
        // Built from myExt, not from the current line, so a second selectline replaces the suffix:
        // "2001:1" followed by selectline "2" gives "2001:2".
        line = myExt + ":" + args.getString(0);
        notifyCallback(0, "", "", callbackId);
      } else if (action.equals("pickupcall")) {
        // Each call action checks myExt first and otherwise replies with -4 through notifyError on
        // the callback just stored.
        myCallbackId = callbackId;
        if (myExt.isEmpty()) {
          notifyError(-4, "No source device", "");
          return(true);
        }        
        // strCallID is updated at once so later actions see the handle; the task uses a final copy
        // because the static field may change before run executes.
        strCallID = args.getString(0);
        final String callId = strCallID;
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            lvl2.answerCall(line, callId);
          }
        });
      } else if (action.equals("hangupcall")) {
        myCallbackId = callbackId;
        // Here lvl2 receives the callback itself; a false return from clearConnection is reported
        // as -6 "connection down" on myCallbackId.
        final CallbackContext cbId = callbackId;
        if (myExt.isEmpty()) {
            notifyError(-4, "No source device", "");
            return(true);
        }        
        strCallID = args.getString(0);
        final String callId = strCallID;
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            if(!lvl2.clearConnection(line, callId, cbId)) {
              notifyCallback(-6, "connection down", "");
            }
          }
        });
      } else if (action.equals("getfile")) {
        // Does not touch myCallbackId: the reply goes only to this action's callback. Outcome "0"
        // is success with the server data; any other outcome is -18, also carrying the data.
        final CallbackContext cbId = callbackId;
        final String dir = args.getString(0);
        final String filename = args.getString(1);
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            ReqGetFile req = new ReqGetFile(dir, filename);
            nsClient.SendRequest(req, new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
                if (msg instanceof RspNsWaitTimeout) {
                  notifyCallback(-2, "command timeout", "", cbId);
                } else {
                  String outcome, data;
                  RspGetFile rsp = (RspGetFile)msg;
                  outcome = rsp.getOutcome();
                  data = rsp.getData();
                  if (outcome.equals("0")) {
                    notifyCallback(0, "", data, cbId);
                  } else {
                    notifyCallback(-18, "", data, cbId);
                  }
                }
              }
            });
          }
        });
      } else if (action.equals("putfile")) {
        // Reports only the outcome: "0" gives success with empty details, anything else -18.
        myCallbackId = callbackId;
        final CallbackContext cbId = callbackId;
        final String dir = args.getString(0);
        final String filename = args.getString(1);
        cordova.getThreadPool().execute(new Runnable()  {
          
          @Override
          public void run() {
            ReqPutFile req = new ReqPutFile(dir, filename);
            nsClient.SendRequest(req,  new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
                if (msg instanceof RspNsWaitTimeout) {
                  notifyCallback(-2, "command timeout", "", cbId);
                } else {
                  RspPutFile rsp = (RspPutFile)msg;
                  if (rsp.getOutcome().equals("0")) {
                    notifyCallback(0, "", "", cbId);
                  } else {
                    notifyCallback(-18, "", "", cbId);
                  }
                }                
              }
            });
          }
        });
      } else if (action.equals("releasedate")) {
        myCallbackId = callbackId;
        String date = args.getString(0);
        // Splits on '-' or '/', so "2024-3-5" and "2024/3/5" both give year, month and day.
        String[] fields = date.split("[-/]");
        // No reply is sent; a date with fewer than three parts or a non-numeric part throws here
        // and execute answers with the exception message.
        int year = Integer.parseInt(fields[0]);
        int month = Integer.parseInt(fields[1]);
        int day = Integer.parseInt(fields[2]);
        // Calendar months are zero-based.
        license.m_dtReleaseDate.set(year, month - 1, day);
      } else if (action.equals("holdcall")) {
        myCallbackId = callbackId;
        if (myExt.isEmpty()) {
          notifyError(-4, "No source device", "");
          return(true);
        }        
        // Only strCallID is set; the held handle for the later retrieve comes from the
        // retrievecall argument.
        strCallID = args.getString(0);
        final String callId = strCallID;
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            lvl2.holdCall(line, callId);
          }
        });
      } else if (action.equals("retrievecall")) {
        myCallbackId = callbackId;
        if (myExt.isEmpty()) {
          notifyError(-4, "No source device", "");
          return(true);
        }        
        strHeldID = args.getString(0);
        final String heldId = strHeldID;
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            lvl2.retrieveCall(line, heldId);
          }
        });
        // strCallID is updated here right away, before the retrieve is sent.
        strCallID = strHeldID;
      } else if (action.equals("transfercall")) { // consultative transfer
        myCallbackId = callbackId;
        if (myExt.isEmpty()) {
          notifyError(-4, "No source device", "");
          return(true);
        }        
        strHeldID = args.getString(0);
        strCallID = args.getString(1);
        lvl2.transferCall(line, strHeldID, strCallID);
      } else if (action.equals("btransfercall")) { // blind transfer
        // Same argument order as transfercall, but the request is sent from the thread pool.
        myCallbackId = callbackId;
        if (myExt.isEmpty()) {
          notifyError(-4, "No source device", "");
          return(true);
        }        
        strHeldID = args.getString(0);
        strCallID = args.getString(1);
        final String heldId = strHeldID, callId = strCallID;
        cordova.getThreadPool().execute(new Runnable()  {
          public void run() {
            lvl2.btransferCall(line, heldId, callId);
          }
        });
      } else if (action.equals("cscall")) {
        myCallbackId = callbackId;
        if (myExt.isEmpty()) {
          notifyError(-4, "No source device", "");
          return(true);
        }        
        strCallID = args.getString(0);
        final String callId = strCallID;
        final String dest = args.getString(1);
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            lvl2.csCall(line, callId, dest);
          }
        });
      } else if (action.equals("joinconf")) {
        // Takes the held and active handles in the same order as the transfer actions.
        myCallbackId = callbackId;
        if (myExt.isEmpty()) {
          notifyError(-4, "No source device", "");
          return(true);
        }        
        strHeldID = args.getString(0);
        strCallID = args.getString(1);
        final String heldId = strHeldID, callId = strCallID;
        cordova.getThreadPool().execute(new Runnable()  {
          public void run() {
            lvl2.joinConf(line, heldId, callId);
          }
        });
      } else if (action.equals("checkconnection")) {
        // A false return from SendRequest means the request was not sent and gives -6. Otherwise
        // any reply other than a timeout counts as "available", whatever it contains.
        cordova.getThreadPool().execute(new Runnable()  {
          public void run() {
            final CallbackContext cbId = callbackId;
            NsMessage req = new NsMessage("CLIENT", "CHECK", 0, 0);
            if (!nsClient.SendRequest(req, new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
                if (msg instanceof RspNsWaitTimeout) {
                  notifyCallback(-2, "command timeout", "", callbackId);
                } else {                
                  notifyCallback(0, "available", "", callbackId);
                }
              }
            })) {
              notifyCallback(-6, "connection down", "", cbId);
            }            
          }
        });
      } else if (action.equals("divert")) {
        myCallbackId = callbackId;
        if (myExt.isEmpty()) {
          notifyError(-4, "No source device", "");
          return(true);
        }        
        strCallID = args.getString(0);
        final String callId = strCallID;
        final String dest = args.getString(1);
        
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            lvl2.divertCall(line, callId, dest);
          }
        });
      } else if (action.equals("checkkey")) {
        // Only acknowledges that the license read started; license updates are pushed by
        // hdlLicense, registered on license in loginNetServer, to the license listener.
        myCallbackId = callbackId;
        license.ReadLicenses();
        notifyCallback(0, "License monitor started", "");
      } else if (action.equals("stopRetry")) {
        // Unlike logout, this leaves authenticated, myExt and the timers as they are.
        myCallbackId = callbackId;
        nsClient.setRelogin(false);
        nsClient.Close();
        notifyCallback(0, "Auto re-login stopped", "");
      } else if (action.equals("getfwdinfo")) {
        // Also points myExt and line at the given extension, so later call actions act on it.
        myExt = line = args.getString(0);
        myCallbackId = callbackId;
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            final CallbackContext cbId = callbackId;
            lvl2.getFwdInfo(myExt, cbId);
          }
        });
      } else if (action.equals("pair")) {
        myExt = args.getString(0);
        line = myExt;
        myCallbackId = callbackId;
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            final CallbackContext cbId = callbackId;
            // Success is recognised in two reply shapes: a generic reply with verb MON, or a raw
            // _MS reply whose status is "0". Other reply types send nothing.
            lvl2.startMonitor(myExt, new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
                if (msg instanceof RspNsWaitTimeout) {
                  notifyCallback(-2, "command timeout", "", cbId);
                } else {
                  if (msg instanceof RspGeneric) {
                    if (msg.getVerb().equals("MON")) {
                      notifyCallback(0, "Pairing established", "", cbId);
                    }
                  } else if (msg instanceof RspLvl2RawCmd) {
                    RspLvl2RawCmd rawcmd = (RspLvl2RawCmd)msg;
                    if (rawcmd.getRawCmdType().equals("_MS")) {
                      if (rawcmd.getStatus().equals("0")) {
                        notifyCallback(0, "Pairing established", "", cbId);
                      } else {
                        notifyCallback(-1, "Pairing established", "failed pairing", cbId);
                      }
                    }
                  }
                }
              }
            });
          }
        });
      }
      else if (action.equals("querydevice")) {
        myCallbackId = callbackId;
          cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            final CallbackContext cbId = callbackId;
            // Queries the current line. A successful _QI reply maps fields 1 to 4 to DeviceType,
            // DeviceClass, Description and UserName; exceptions while reading fields are caught
            // and send nothing.
            lvl2.queryDevice(line, new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
                if (msg instanceof RspNsWaitTimeout) {
                  notifyCallback(-2, "command timeout", "", cbId);
                } else {
                  try {
                    if (msg instanceof RspLvl2RawCmd) {
                      RspLvl2RawCmd rawcmd = (RspLvl2RawCmd)msg;
                      if (rawcmd.getRawCmdType().equals("_QI")) {
                        if (rawcmd.getStatus().equals("0")) {
                          JSONObject details = new JSONObject();
                          details.put("DeviceType", rawcmd.getField(1));
                          details.put("DeviceClass", rawcmd.getField(2));
                          details.put("Description", rawcmd.getField(3));
                          details.put("UserName", rawcmd.getField(4));
                          notifyCallback(0, "Pairing established", details, cbId);
                        } else {
                          notifyCallback(-1, "command rejected", "Device not connected/error", cbId);                 
                        }
                      }
                    }  
                  } catch (Exception ex) {
                  }
                }
              }
            });
          }
        });
      } 
      else if (action.equals("deviceQuery"))
      {
          final CallbackContext cbId = callbackId;
          // An empty argument falls back to the paired extension myExt.
          final String extension = args.getString(0).isEmpty()?myExt:args.getString(0);
          
          cordova.getThreadPool().execute(new Runnable() {
            public void run() {
            	
             ReqGeneric reqCallInfo = new ReqGeneric("DEVICEQUERY", "UCCONFIGINFO", extension);
             nsClient.SendRequest(reqCallInfo, new IMessageHandler() {
                public void OnMessageReceived(NsMessage msg) {  	
                	try
                	{                		
                		if (msg instanceof RspNsWaitTimeout) {
                          notifyCallback(-2, "command timeout", "", cbId);
                        } else {
                          RspGeneric rspCallInfo = (RspGeneric)msg;
                          // The reply is "outcome,f1,...,f9"; fields 1 to 9 map in order to the
                          // keys in the switch below, and fields past 9 are ignored.
                          String[] fields = rspCallInfo.getData().split(",");
                          if (fields[0].equals("0"))
                          {
                            JSONObject details = new JSONObject();
                            for(int i=1; i<fields.length; i++)
                            {
	                            // Each non-empty field loses one leading and one trailing "|",
	                            // e.g. "|PBX|" becomes "PBX" and "|" becomes "".
	                            if(!fields[i].isEmpty()){
	                            	if(fields[i].startsWith("|"))
	                            	{
	                            		fields[i]  = fields[i].substring(1, fields[i].length());
	                            	}
	                            	if(fields[i].endsWith("|")){
	                            		fields[i]  = fields[i].substring(0, fields[i].length()-1);
	                            	}
	                            }
                              // A reply with fewer fields leaves the later keys out of details
                              // instead of setting them to "".
                              switch(i)
                              {
                                case 1:
                                    details.put("SwitchType", !fields[i].isEmpty()?fields[i]:"");                                         
                                break;
                                case 2:
                                    details.put("StationType", !fields[i].isEmpty()?fields[i]:"");                                         
                                break;
                                case 3:
                                    details.put("CallThruDID", !fields[i].isEmpty()?fields[i]:"");                                         
                                 break;
                                 case 4:
                                     details.put("VMPilotDN", !fields[i].isEmpty()?fields[i]:"");                                         
                                  break;
                                  case 5:
                                      details.put("VmId", !fields[i].isEmpty()?fields[i]:"");                                         
                                   break;
                                   case 6:
                                   	details.put("PrimaryVoip", !fields[i].isEmpty()?fields[i]:"");
                                   	break;
                                   case 7:
                                	details.put("SecondaryVoip", !fields[i].isEmpty()?fields[i]:"");
                                   	
                                	break;
                                   case 8:
                                   	if(!fields[i].isEmpty())
                                   	{
                                   		ObfuscationHelper cipher = new ObfuscationHelper();
                                   		String passCode = cipher.DeObfuscateString(fields[i]);
                                   		details.put("SoftphonePassword", passCode);                                            	 
                                   	}
                                   	else
                                   	{
                                   		details.put("SoftphonePassword", "");                                             		 
                                   	}
                                   break;
                                   case 9:
                                       details.put("EmailAddress", !fields[i].isEmpty()?fields[i]:"");                                         
                                        break;
                               }
                             }
                            // Both success and a rejected outcome go through success(), so the
                            // caller must read the error field; only an exception gives an error
                            // result.
                            JSONObject ack = new JSONObject();
                            ack.put("error", 0);
                            ack.put("details", details);
                            cbId.success(ack);
                          }
                          else
                          {
                              JSONObject ack = new JSONObject();
                              ack.put("error", -1);
                              cbId.success(ack);
                          }
                        }
                	}
                	catch(Exception ex)
                	{
                	    log.info(String.format("Exception UCCONFIGINFO Response status:"+ex));
               	    	ex.printStackTrace();
               	    	notifyCallback(-1, "command failed", "", cbId);
                	}
                }
              });
            }
          });
      }
      else if (action.equals("unpair")) {
        myCallbackId = callbackId;
        if (myExt.isEmpty()) {
          notifyError(-4, "No source device", "");
          return(false);
        }        
        // Sent on the calling thread. Success is accepted from a raw reply with status "0" or from
        // a generic reply whose data starts with "0,"; replies go to myCallbackId.
        lvl2.stopMonitor(myExt, new IMessageHandler() {
          public void OnMessageReceived(NsMessage msg) {
            if (msg instanceof RspNsWaitTimeout) {
              notifyCallback(-2, "command timeout", "", myCallbackId);
            } else {
              if (msg instanceof RspLvl2RawCmd ? ((RspLvl2RawCmd)msg).getStatus().equals("0")
                  : msg instanceof RspGeneric && ((RspGeneric)msg).getData().split(",")[0].equals("0")) {
                notifyCallback(0, "Pairing stopped", "");
              } else {
                notifyCallback(-1, "command rejected", "");
              }
            }
          }
        });
      }
      else if (action.equals("dialdigits")) {
        myCallbackId = callbackId;
        if (myExt.isEmpty()) {
          notifyError(-4, "No source device", "");
          return(true);
        }        
        // Digits are sent on the call identified by the first argument, from the current line.
        strCallID = args.getString(0);
        final String callId = strCallID;
        final String digits = args.getString(1);
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            lvl2.dialDigits(line, callId, digits);
          }
        });
      }
      else if (action.equals("dialdnd")) {
        myCallbackId = callbackId;
        if (myExt.isEmpty()) {
          notifyError(-4, "No source device", "");
          return(true);
        }
        // Unlike dialdigits, the digits go to myExt rather than line, and the request is sent on
        // the calling thread.
        strCallID = args.getString(0);
        String digits = args.getString(1);
        lvl2.dialDigits(myExt, strCallID, digits);
      }
      else if (action.equals("listdn")) { // get a list of DNs being monitored by this user
        // hdlRspDSS answers on myCallbackId, which is assigned right after the request.
        dss.getDssList(hdlRspDSS);  // response handled by hdlRspDSS
        myCallbackId = callbackId;
      }
      else if (action.equals("startmonitor")) { // monitor an additional DN
        myCallbackId = callbackId;
        final String strOnExt = args.getString(0);
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            final CallbackContext cbId = callbackId;
            // A MONSTART reply succeeds when the text before its first comma is "0"; a DSSMON
            // reply only when the whole data is "0". Stop verbs arriving here send nothing.
            dss.monitorExt(strOnExt, new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
                if (msg instanceof RspNsWaitTimeout) {
                  notifyCallback(-2, "command timeout", "", cbId);
                } else {
                  if (msg instanceof RspGeneric) {
                    RspGeneric cmd = (RspGeneric)msg;              
                    if (cmd.getVerb().equals("MONSTOP") || cmd.getVerb().equals("MONSTART") || cmd.getVerb().equals("DSSMON") || cmd.getVerb().equals("DSSMONSTOP")) {
                      String data = cmd.getData();              
                      if (cmd.getVerb().equals("MONSTART")) {
                        int pos = data.indexOf(",");              
                        if (pos >= 0 && data.substring(0, pos).equals("0")) {
                          notifyCallback(0, "", "", cbId);
                        } else {
                          notifyCallback(-1, "command rejected", "", cbId);
                        }
                      } else if (cmd.getVerb().equals("DSSMON")) {
                        if (data.equals("0")) {
                          notifyCallback(0, "", "", cbId);
                        } else {
                          notifyCallback(-1, "command rejected", "", cbId);
                        }
                      }
                    }
                  }
                }
              }
            });
          }
        });
      }
      else if (action.equals("stopmonitor")) {
        myCallbackId = callbackId;
        final String strOnExt = args.getString(0);
        cordova.getThreadPool().execute(new Runnable()  {
          public void run() {
            final CallbackContext cbId = callbackId;
            dss.stopMonitorExt(strOnExt, new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
                if (msg instanceof RspNsWaitTimeout) {
                  notifyCallback(-2, "command timeout", "", cbId);
                } else {
                  if (msg instanceof RspGeneric) {
                    RspGeneric cmd = (RspGeneric)msg;              
                    if (cmd.getVerb().equals("MONSTOP") || cmd.getVerb().equals("MONSTART") || cmd.getVerb().equals("DSSMON") || cmd.getVerb().equals("DSSMONSTOP")) {
                      String data = cmd.getData();              
                      // A stop is accepted as either DSSMONSTOP or MONSTOP, with "outcome[,...]"
                      // data.
                      if (cmd.getVerb().equals("DSSMONSTOP") || cmd.getVerb().equals("MONSTOP")) {
                        int pos = data.indexOf(",");              
                        // Data without a comma is compared whole, so "0" and "0,ok" both succeed
                        // while "1,busy" is rejected.
                        if ((pos >= 0 ? data.substring(0, pos) : data).equals("0")) {
                          notifyCallback(0, "", "", cbId);
                        } else {
                          notifyCallback(-1, "command rejected", "", cbId);
                        }
                      }
                    }
                  }
                }
              }
            });
          }
        });
      }
      else if (action.equals("setcallfwd")) {
        // Sent on the calling thread with the line and both arguments in order; myCallbackId is
        // set after the request is made.
        lvl2.setCallFwd(line, args.getString(0), args.getString(1));
        myCallbackId = callbackId;
      }      
      else if (action.equals("getdevsnapshot")) {
        final String strOnExt = args.getString(0);
        final CallbackContext cbId = callbackId;
        cordova.getThreadPool().execute(new Runnable()  {
          public void run() {
            // The device is built from myExt, not line: myExt "2001" and argument "3" give
            // "2001:3".
            lvl2.getDevSnapshot(myExt + ":" + strOnExt, cbId);
          }
        });
      }
      else if (action.equals("getunifiernodes")) {
    	  cordova.getThreadPool().execute(new Runnable()  {
    		  public void run() {
    			  final CallbackContext cbId = callbackId;
    			  // lvl2 receives the callback directly and answers on it.
    			  lvl2.getUnifierList(cbId);
    		  }
    	  });
      }
      else if (action.equals("getcallinfo")) {
          myCallbackId = callbackId;
          final String callId = args.getString(0);
          cordova.getThreadPool().execute(new Runnable() {
            public void run() {
              final CallbackContext cbId = callbackId;
              lvl2.getCallInfo(callId, new IMessageHandler() {
                public void OnMessageReceived(NsMessage msg) {
                  try
                  {
                	  if (msg instanceof RspNsWaitTimeout) {
                          notifyCallback(-2, "command timeout", "", cbId);
                      } else {
	                	  RspGeneric rspCallInfo = (RspGeneric)msg;
	                      // Data is "outcome,key=value<TAB>key=value..." and each pair becomes a
	                      // property of details, e.g. "0,a=1\tb=2" gives {"a":"1","b":"2"}. A pair
	                      // without "=" throws and is reported as -1 "command failed".
	                      String[] fields = rspCallInfo.getData().split(",");
	                      // A non-zero outcome is still delivered through success(), with error
	                      // -1.
	                      if (!fields[0].equals("0"))
	                      {
	                          JSONObject ack = new JSONObject();
	                          ack.put("error", -1);
	                          cbId.success(ack);
	                      }
	                      else
	                      {
	                          JSONObject p = new JSONObject();   
	                          String[] keypairs = fields[1].split("\t");
	                          for(int i = 0; i < keypairs.length; i++)
	                          {   
	                            String[] keyvalues = keypairs[i].split("=");
	                            p.put(keyvalues[0], keyvalues[1]);
	                          }  
	                          JSONObject ack = new JSONObject();
	                          ack.put("error", 0);
	                          ack.put("details", p);
	                          cbId.success(ack);
	                      }
                      }
                  	}
                  	catch(Exception ex)
                  	{
                  	    log.info(String.format("Exception CallInfo Response status:"+ex));
                	    ex.printStackTrace();
                    	notifyCallback(-1, "command failed", "", cbId);
                  	}
                }
              });
            }
          });              	      
      }
      else if (action.equals("getcallsnapshot")) {
          myCallbackId = callbackId;
          final String callId = args.getString(0);
          cordova.getThreadPool().execute(new Runnable() {
            public void run() {
              final CallbackContext cbId = callbackId;
              lvl2.getCallSnapShot(callId, new IMessageHandler() {
                public void OnMessageReceived(NsMessage msg) {
                  try
                  {
                	  if (msg instanceof RspNsWaitTimeout) {
                        notifyCallback(-2, "command timeout", "", cbId);
                      } else {
	                	  RspLvl2RawCmd rawcmd = (RspLvl2RawCmd)msg;
	                      if (!rawcmd.getStatus().equals("0"))
	                      {
	                          JSONObject ack = new JSONObject();
	                          ack.put("error", -1);
	                          cbId.success(ack);
	                      }
	                      else
	                      {
	                          // Field 1 is the party count and each party takes two fields after
	                          // it, so party i is field 2i+2 and its connection state 2i+3; a
	                          // count of 2 reads fields 2 and 3, then 4 and 5.
	                          int count = Integer.parseInt(rawcmd.getField(1));
	                          JSONArray p = new JSONArray();
	                          for(int i=0; i < count; i++)
	                          {
	                            JSONObject state = new JSONObject();
	                            state.put("party", rawcmd.getField(i*2+2));
	                            state.put("connection", rawcmd.getField(i*2+3));
	                            p.put(state);
	                          }
	                          JSONObject ack = new JSONObject();
	                          ack.put("error", 0);
	                          ack.put("details", p);
	                          cbId.success(ack);
	                      }
                      }
                  	}
                  	catch(Exception ex)
                  	{
                  		ex.printStackTrace();
                    	notifyCallback(-1, "command failed", "", cbId);
                  	}
                }
              });
            }
          });                           	      
      }
      else if (action.equals("setdnd")) {
        // Sent on the calling thread to myExt, not to the selected line.
        lvl2.setDND(myExt, args.getString(0));
        myCallbackId = callbackId;
      }
      else if (action.equals("appexist")) {
        myCallbackId = callbackId;
        // The app name is wrapped in pipes with a fixed Y flag: "App" gives "|App|,|Y|". Any reply
        // other than a timeout is reported as success without reading its contents.
        String createApp = String.format("|%s|,|Y|", args.getString(0));
        nsClient.SendRequest(new ReqGeneric("CLIENT", "APP_EXIST", createApp), new IMessageHandler() {
          public void OnMessageReceived(NsMessage msg) {
            try
            {
          	  if (msg instanceof RspNsWaitTimeout) {
                  notifyCallback(-2, "command timeout", "", myCallbackId);
                } else {
                    JSONObject ack = new JSONObject();
                    ack.put("error", 0);
                    myCallbackId.success(ack);
                }
            }
            catch(Exception ex)
            {
            }

          }
        });	      
      }
      else if (action.equals("userexist")) {
        final CallbackContext cbId = callbackId;
    	final String appname = args.getString(0);
        
    	cordova.getThreadPool().execute(new Runnable() {
		    public void run() {
		        // Pairs the app name with the username saved by login, so this needs a prior login
		        // to name the right user.
		        String userexist = String.format("|%s|,|%s|", appname, netserverUsername);
		        nsClient.SendRequest(new ReqGeneric("CLIENT", "USER_EXIST", userexist), new IMessageHandler() {
		          public void OnMessageReceived(NsMessage msg) {
		            try
		            {
		      	      if (msg instanceof RspNsWaitTimeout) {
		                notifyCallback(-2, "command timeout", "", cbId);
		              } else {
		                  RspUserExist rsp = (RspUserExist)msg;
		                  // Outcome "0" returns the group, license mode and the p2 to p4 values;
		                  // any other outcome is sent as error -1.
		                  if (rsp.m_strOutcome.compareTo("0") == 0) {
		                      JSONObject details = new JSONObject();
		                      details.put("group", rsp.m_strGroupName);
		                      details.put("licensemode", rsp.m_nLicenseMode);
		                      details.put("p2", rsp.m_nP2);
		                      details.put("p3", rsp.m_nP3);
		                      details.put("p4", rsp.m_nP4);
		                      notifyCallback(0, "", details, cbId);
		                  }
		                  else {
		                      notifyCallback(-1, rsp.m_strDescription, "", cbId);
		                  }
		              }
		            }
		            catch(Exception ex)
		            {
		          	    ex.printStackTrace();
		          	    notifyCallback(-1, "command failed", "", cbId);
		            }
		          }
		        });	
		    }
    	});
      }
      else if (action.equals("userinfo")) {
        ObfuscationHelper obfuscate = new ObfuscationHelper();
        // Sends the saved username and a transformed form of the saved password, joined by a
        // comma, and answers on myCallbackId with group, extension, username and the changepwd
        // flag.
        final String login = netserverUsername + "," + obfuscate.OneWayObfuscateString(netserverPassword);
        myCallbackId = callbackId;
        nsClient.SendRequest(new ReqGeneric("CLIENT", "USER_INFO", login), new IMessageHandler() {
          public void OnMessageReceived(NsMessage msg) {
        	try
        	{ 
              if (msg instanceof RspNsWaitTimeout) {
                notifyCallback(-2, "command timeout", "", myCallbackId);
              } else {
                  RspUserInfo rsp = (RspUserInfo)msg;
                  JSONObject ack = new JSONObject();
                  JSONObject details = new JSONObject();
                  ack.put("error", 0);
                  details.put("group", rsp.m_strGroup);
                  details.put("ext", rsp.m_strExtension);
                  details.put("username", rsp.m_strUserName);
                  details.put("changepwd", rsp.m_bChangePwd);
                  ack.put("details", details);
                  myCallbackId.success(ack);
              }       		  
        	}
        	catch(Exception ex)
        	{
        	    ex.printStackTrace();
        	    myCallbackId.error("Internal error occurred");        		
        	}
          }
        });	      
      }
      else if (action.equals("getlicense")) {
        // Answers at once from the license info held in memory; no server request is made.
        NsLicense.LicenseInfo licInfo = license.getLicenseInfo();

        JSONObject ack = new JSONObject();
        JSONObject details = new JSONObject();
        ack.put("error", 0);
        ack.put("details", details);
        details.put("prodStatus", licInfo.prodStatus);
        details.put("maintStatus", licInfo.maintStatus);
        details.put("maintDate", licInfo.maintDate);
        details.put("expireDate", licInfo.expireDate);
        details.put("message", licInfo.message);
        details.put("mode", licInfo.licenseMode);
        callbackId.success(ack);
        return(true);
      }
      else if (action.equals("usekey")) {
        myCallbackId = callbackId;
        final String strKey = args.getString(0);
        final String appName = args.getString(1);
        // The third argument arrives as a string and is parsed here, so a non-number fails at once
        // through execute's catch.
        final int point = Integer.parseInt(args.getString(2));
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            final CallbackContext cbId = callbackId;
            license.UseKey(strKey, appName, point, new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
            	try
            	{
                  if (msg instanceof RspNsWaitTimeout) {
                    JSONObject ack = new JSONObject();
                    ack.put("error", -2);
                    ack.put("details", "Response timeout");
                    cbId.success(ack);
                  } else {                  
                    RspNsUseKey rs = (RspNsUseKey)msg;                         

                    // Outcome "K" is reported as error -7 with the server's description, any other
                    // outcome as error 0. These and the timeout (-2) all go through success(), so
                    // the caller must read the error field.
                    if (rs.getOutcome().equals("K")) {
                      JSONObject ack = new JSONObject();
                      ack.put("error", -7);
                      ack.put("details", rs.getDescription());
                      cbId.success(ack);
                    } else {
                      JSONObject ack = new JSONObject();
                      ack.put("error", 0);
                      ack.put("details", "");
                      cbId.success(ack);                      
                    }
                  }
            	}
            	catch(Exception ex)
            	{
            		ex.printStackTrace();
            		notifyCallback(-1, "command failed", "", cbId);
            	}
              }
            });
          }
        });
      }
      else if (action.equals("getkey")) {
        myCallbackId = callbackId;
        final String strKey = args.getString(0);
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            final CallbackContext cbId = callbackId;
            license.CheckKey(strKey, new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
                try {
                  // Unlike usekey, a timeout here is an error result sent through notifyCallback.
                  if (msg instanceof RspNsWaitTimeout) {
                    notifyCallback(-2, "command timeout", "", cbId);
                  } else {                  
                    RspNsCheckKey rs = (RspNsCheckKey)msg;                         
                    if (rs.getOutcome().equals("K")) {
                      JSONObject ack = new JSONObject();
                      ack.put("error", -7);
                      ack.put("details", rs.getDescription());
                      cbId.success(ack);
                    } else {
                      JSONObject ack = new JSONObject();                      
                      ack.put("error", 0);
                      JSONObject details = new JSONObject();
                      details.put("desc", rs.getDescription());
                      ack.put("details",  details);
                      cbId.success(ack);
                    }
                  }
                } catch (Exception ex) {
                  ex.printStackTrace();
                  notifyCallback(-1, "command failed", "", cbId);
                }
              }
            });
          }
        });
      }
      else if (action.equals("logout")) {
        myCallbackId = callbackId;
        // The callback is captured before the task runs, so an action that changes myCallbackId
        // meanwhile cannot redirect the logout reply.
        final CallbackContext cb = myCallbackId;
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            logout(cb);
          }
        });
      }
      else if (action.equals("listxmppnodes")) {
    	myCallbackId = callbackId;
    	
    	cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            final CallbackContext cbId = callbackId;
            n2n.reqNodelist(new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
        	    try	
        	    {
                  if (msg instanceof RspNsWaitTimeout) {
                    notifyCallback(-2, "command timeout", "", cbId);
                  } else {
                    RspGeneric rsp = (RspGeneric)msg;
                    // processNodeList builds the reply; it is always sent through success(), and a
                    // non-zero outcome gives an empty object.
                    JSONObject ack = processNodeList(rsp.getData());         
                    cbId.success(ack);
                  }          
        	    } catch(Exception ex) {
        		  ex.printStackTrace();
        		  notifyCallback(-1, "command failed", "", cbId);
        	    }
              }
            });
          }
        });
    	  
      }
      else if (action.equals("getwhitelist")) {
      	myCallbackId = callbackId;
      	
    	cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            final CallbackContext cbId = callbackId;
            n2n.reqWhiteList(new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
        	    try	
        	    {
                  if (msg instanceof RspNsWaitTimeout) {
                    notifyCallback(-2, "command timeout", "", cbId);
                  } else {
                    RspGeneric rsp = (RspGeneric)msg;
                    // processWhiteList sets error -1 in the object for a rejected outcome, which
                    // still arrives through success().
                    JSONObject ack = processWhiteList(rsp.getData());         
                    cbId.success(ack);
                  }          
        	    } catch(Exception ex) {
        		  ex.printStackTrace();
        		  notifyCallback(-1, "command failed", "", cbId);
        	    }
              }
            });
          }
        });
      } else if (action.equals("reconnect")) {
        myCallbackId = callbackId;
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            // Rebuilds the client from the saved credentials; outcomes reach myCallbackId the same
            // way as for login, without the login timer.
            loginNetServer();
          }
        });
      } else if (action.equals("enableacd")) {
        boolean enable = args.getBoolean(0);
        // acd is subscribed to the current client before its login. loginNetServer later reads
        // isACDEnabled from the old client and enables ACD again on the new one.
        if (enable) {
          acd.subscribe(nsClient, this);
          acd.login(callbackId);
        } else {
          acd.logout(callbackId);
        }
        nsClient.enableACD(enable);
      } else if (action.equals("enabletki")) {
        boolean enable = args.getBoolean(0);
        String agentId = args.getString(1);
        if (enable) {
          // TKI login is tried only while the TKI state is not eServiceDown; otherwise -1 "TKI
          // Service Unavailable" is returned at once. enableTKI still runs in both cases with the
          // agent ID, which loginNetServer reuses through getAgentId after a reconnect.
          if (nsClient.getTkiConnState() != NsClient.eSvcConnState.eServiceDown.ordinal()) {
            tki.subscribe(nsClient, this);
            tki.login(agentId, callbackId);
          } else {
            notifyCallback(-1, "", "TKI Service Unavailable", callbackId);
          }
        } else {
          tki.logout(callbackId);
        }
        nsClient.enableTKI(enable, agentId);
      } else if (action.equals("startmonitoringagent")) {
        String supervisorId = args.getString(0);
        String agentId = args.getString(1);
        // Supervisor actions pass both IDs and the callback straight to tki.
        tki.StartMonitoringAgent(supervisorId, agentId, callbackId);
      } else if (action.equals("stopmonitoringagent")) {
        String supervisorId = args.getString(0);
        String agentId = args.getString(1);
        tki.StopMonitoringAgent(supervisorId, agentId, callbackId);
      } else if (action.equals("joinmonitoringagent")) {
        String supervisorId = args.getString(0);
        String agentId = args.getString(1);
        tki.JoinMonitoringAgent(supervisorId, agentId, callbackId);
      } else if (action.equals("querymonitoringagent")) {
        String supervisorId = args.getString(0);
        String agentId = args.getString(1);
        tki.QueryMonitoringAgent(supervisorId, agentId, callbackId);
      } else if (action.equals("enablegroup")) {
        String groupId = args.getString(0);
        String status = args.getString(1);
        // The ACD actions below forward their arguments unchanged to acd along with this action's
        // callback; monitoragent and monitorgroup read their second argument as an int.
        acd.enableGroup(groupId, status, callbackId);
      } else if (action.equals("queryagents")) {
        String agentId = args.getString(0);
        acd.queryAgents(agentId, callbackId);
      } else if (action.equals("querygroups")) {
        String agentId = args.getString(0);
        acd.queryGroups(agentId, callbackId);
      } else if (action.equals("validateagent")) {
        String agentId = args.getString(0);
        String password = args.getString(1);
        acd.validateAgent(agentId, password, callbackId);
      } else if (action.equals("setagentready")) {
        String agentId = args.getString(0);
        acd.setAgentReady(agentId, callbackId);
      } else if (action.equals("loginqueue")) {
        String agentId = args.getString(0);
        String primaryDN = args.getString(1);
        String phantomDN = args.getString(2);
        String group = args.getString(3);
        String takeCalls = args.getString(4);
        
        acd.loginQueue(agentId, primaryDN, phantomDN, group, takeCalls, callbackId);
      } else if (action.equals("logoutqueue")) {
        String agentId = args.getString(0);
        String group = args.getString(1);
        
        acd.logoutQueue(agentId, group, callbackId);
      } else if (action.equals("monitoragent")) {
        String agentId = args.getString(0);
        int start = args.getInt(1);
        
        acd.monitorAgent(agentId, start, callbackId);
      } else if (action.equals("monitorgroup")) {
        String groupId = args.getString(0);
        int start = args.getInt(1);
        
        acd.monitorGroup(groupId, start, callbackId);
      } else if (action.equals("queryunavailcodes")) {
        String input = args.getString(0);
        
        acd.queryUnavailCodes(input, callbackId);
      } else if (action.equals("setagentready")) {
        String agentId = args.getString(0);
        
        acd.setAgentReady(agentId, callbackId);
      } else if (action.equals("setagentnotready")) {
        String agentId = args.getString(0);
        int reasonCode = args.getInt(1);
        String suppText = args.getString(2);
        
        acd.setAgentNotReady(agentId, reasonCode, suppText, callbackId);
      } else if (action.equals("setagentwrapup")) {
        String agentId = args.getString(0);
        int duration = args.getInt(1);
        
        acd.setAgentWrapup(agentId, duration, callbackId);
      } else if (action.equals("setagentworkunits")) {
        String agentId = args.getString(0);
        String workUnits = args.getString(1);
        
        acd.setAgentWorkUnits(agentId, workUnits, callbackId);
      } else if (action.equals("callpickup")) {
        String agentId = args.getString(0);
        
        acd.callPickUp(agentId, callbackId);
      } else if (action.equals("requestsupervisorhelp")) {
        String agentId = args.getString(0);
        
        tki.requestSupervisorHelp(agentId, callbackId);
      } else if (action.equals("promptresponse")) {
        String promptId = args.getString(0);
        String promptResponse = args.getString(1);
        
        // Prompt ID and response text go to tki unchanged, with the callback.
        tki.promptResponse(promptId, promptResponse, callbackId);
      }else if (action.equals("startrecording")) {
          myCallbackId = callbackId;
          final String callId = args.getString(0);
          final String deviceID =args.getString(1);
          final String source  =args.getString(2);
          // Arguments arrive as callId, deviceID, source, but lvl2 takes callId, source, deviceID;
          // the order is swapped on the call below.
          log.info("callId : "+callId+"deviceID : "+deviceID+"source : "+source);
          cordova.getThreadPool().execute(new Runnable() {
              public void run() {
                lvl2.startRecording(callId,source,deviceID);
              }
            });
        }else if (action.equals("stoprecording")) {
          myCallbackId = callbackId;
          final String callId= args.getString(0);
          final String deviceID =args.getString(1);
          final String source  =args.getString(2);
          final String notes =args.getString(3);
          // Same reordering as startrecording, with the notes passed last.
          log.info("callId : "+callId+"deviceID : "+deviceID+"source : "+source+"notes : "+notes);
          cordova.getThreadPool().execute(new Runnable() {
              public void run() {
                lvl2.stopRecording(callId,source,deviceID,notes);
              }
            });
        }else if (action.equals("bookmark")) {
          myCallbackId = callbackId;
          final String callId = args.getString(0);
          final String deviceID =args.getString(1);
          final String source  =args.getString(2);
          final String notes =args.getString(3);
          // Same argument order and reordering as stoprecording, with notes passed last.
          log.info("callId : "+callId+"deviceID : "+deviceID+"source : "+source+"notes : "+notes);
          cordova.getThreadPool().execute(new Runnable() {
              public void run() {
                  lvl2.setBookmark(callId,source,deviceID,notes);
              }
            });        	
        } else if (action.equals("recvmail")) {
           myCallbackId = callbackId;
           final String callId = args.getString(0);
           final String deviceID =args.getString(1);
           final String source  =args.getString(2);
           final String destinationEmail =args.getString(3);
           final String subject = args.getString(4);
           // Same reordering of deviceID and source, followed by the destination email and
           // subject.
           log.info("callId : "+callId+"deviceID : "+deviceID+"source : "+source+"destinationEmail : "+destinationEmail+"subject : "+subject);
           cordova.getThreadPool().execute(new Runnable() {
               public void run() {
                 lvl2.receivedMail(callId,source,deviceID,destinationEmail,subject);
               }
             });        	
         }else if (action.equals("updatepw")) {
            final CallbackContext cbId = callbackId;
            log.info("Update the password");
        	// Only replaces the saved password; the open connection is left as it is, and the
        	// connect info reads the new value on its next GetPwd call.
        	netserverPassword = args.getString(0);
        	notifyCallback(0,"","",cbId);
        } else {
        return(false);
      }
    } catch (Exception ex) {
      // The result is an error with the exception's message, and execute still returns true.
      callbackId.error(ex.getMessage());
    }        
    return(true);
  }

  /**
   * Receives DSS events from dss. A monitor event goes straight to the presence listener as a
   * DSS_MON event with device and status. A node list replaces dssnodes and schedules a send 3000
   * ms later; the task reads the field only when it runs, so several lists within that window each
   * schedule a send and all of them carry the newest list.
   */
  private Handler hdlDssMon = new Handler()  {
    @Override
    public void handleMessage(Message msg)  {
      try {
        if (msg.obj instanceof EvtDssMonitor) {
          EvtDssMonitor dssMon = (EvtDssMonitor)msg.obj;
          String ext = dssMon.getExtension();
          String status = dssMon.getStatus();
          JSONObject ack = new JSONObject();
          ack.put("device", ext);
          ack.put("status",  status);
          JSONObject event = new JSONObject();
          event.put("type", DSS_MON);
          event.put("details", ack);
          PluginResult result = new PluginResult(PluginResult.Status.OK, event); 
          result.setKeepCallback(true);
          prsDispatchId.sendPluginResult(result);
        }
        else if (msg.obj instanceof EvtDssNodeList) {
          EvtDssNodeList dssMon = (EvtDssNodeList)msg.obj;
          HashMap<String, String> nodes = dssMon.getNodes();
          
          // A new object is built, not cleared in place, so a task already running serialises a
          // complete list.
          dssnodes = new JSONObject();
          Iterator<Map.Entry<String, String>> iter = nodes.entrySet().iterator();
          while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            dssnodes.put(entry.getKey(), entry.getValue());
          }
          
          timer.schedule(new TimerTask() {

            @Override
            public void run() {
              try {
                JSONObject event = new JSONObject();
                event.put("type", DSS_NODELIST);
                event.put("details", dssnodes);
                
                PluginResult result = new PluginResult(PluginResult.Status.OK, event); 
                result.setKeepCallback(true);
                prsDispatchId.sendPluginResult(result);
              } catch (Exception e) {
                e.printStackTrace();
              } 
              
            }
            
          }, 3000);
          
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  };
  /**
   * Handles replies to listdn and to DSS monitor requests, all answered on myCallbackId. Verbs
   * other than the monitor verbs and the DSSLIST verb send nothing.
   */
  private Handler hdlRspDSS = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      try {
        if (msg.obj instanceof RspNsWaitTimeout) {
          notifyCallback(-2, "command timeout", "");
        } else {
          if (msg.obj instanceof RspGeneric) {
            RspGeneric cmd = (RspGeneric)msg.obj;              
            if (cmd.getVerb().equals("MONSTOP") || cmd.getVerb().equals("MONSTART") || cmd.getVerb().equals("DSSMON") || cmd.getVerb().equals("DSSMONSTOP")) {
              String data = cmd.getData();              
              if (cmd.getVerb().equals("MONSTART")) {
                // MONSTART data is "outcome,...", and only the text before the first comma is
                // checked.
                int pos = data.indexOf(",");              
                if (data.substring(0, pos).equals("0")) {
                  notifyCallback(0, "", "");
                } else {
                  notifyCallback(-1, "command rejected", "");
                }
              }
              else if (cmd.getVerb().equals("DSSMON")) {
                if (data.equals("0")) {
                  notifyCallback(0, "", "");
                } else {
                  notifyCallback(-1, "command rejected", "");
                }
              }            
            } else if (cmd.getVerb().equals(ReqDssList.VERB)) {
              // DSSLIST data is "outcome,dn,dn,...": the DNs this user monitors.
              String[] fields = cmd.getData().split(",");
              if (fields[0].equals("0")) {
                // The outcome field is dropped from the list: "0,2001,2002" gives ["2001","2002"].
                notifyCallback(0, "", new JSONArray(Arrays.asList(fields).subList(1, fields.length)));
              } else {
                notifyCallback(-1, "command rejected", "");
              }
            }
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }   
    }
  };
  private Handler hdlRspDP = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      try {
        // Any message that is not a dial plan reply fails the cast and sends nothing.
        RspDialPlanGetDialNum rsp = (RspDialPlanGetDialNum)msg.obj;
        JSONObject ack = new JSONObject();
        // Always reports error 0; the dial plan's own outcome and reason are forwarded unchanged
        // for the caller to judge.
        ack.put("error", 0);
        JSONObject details = new JSONObject();
        details.put("outcome", rsp.getOutcome());
        details.put("reason", rsp.getReason());
        details.put("response", rsp.getResponse());        
        ack.put("details", details);
        myCallbackId.success(ack);
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
  };
  
  /**
   * Serves both incoming messages and replies to getmsgclients and sendmessage. An EvtGeneric is
   * an incoming message sent as an event on the call listener; anything else that is not a timeout
   * is treated as a reply on myCallbackId.
   */
  private Handler hdlMsg = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      try {
        if (msg.obj instanceof RspNsWaitTimeout) {
          notifyCallback(-2, "command timeout", "");
        } else if (msg.obj instanceof EvtGeneric) {
          // MESSAGE and ONESHOT data is "fromExt,toExt,message".
          String[] fields = ((EvtGeneric)msg.obj).getData().split(",", 3);
          type = ((EvtGeneric)msg.obj).getVerb().equals("ONESHOT") ? MSG_ONESHOT : MSG_CHAT;
          // Because the split stops at three parts, commas inside the text stay in message:
          // "2001,2002,hi, there" gives message "hi, there".
          fromExt = fields[0];
          toExt = fields[1];
          message = fields[2];
          notifyEvent(type, "", new JSONObject().put("fromExt", fromExt).put("toExt", toExt).put("message", message));
        } else {
          // CLIENTLIST data is "0,client,client,..."; SENDMSG data "outcome[,description]".
          RspGeneric rsp = (RspGeneric)msg.obj;
          String[] fields = rsp.getData().split(",");
          if (!fields[0].equals("0")) {
            notifyCallback(-1, "command rejected", "");
          } else if (rsp.getVerb().equals("CLIENTLIST")) {
            // Replies with other verbs and outcome "0" get empty details.
            notifyCallback(0, "", new JSONArray(Arrays.asList(fields).subList(1, fields.length)));
          } else {
            notifyCallback(0, "", "");
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  };

  /**
   * Sends license status as a kept result on the license listener, so repeated updates reach the
   * same JavaScript callback. It uses the same fields as the getlicense action.
   */
  private Handler hdlLicense = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      try {
        NsLicense.LicenseInfo licInfo = (NsLicense.LicenseInfo)msg.obj;
        
        JSONObject ack = new JSONObject();
        JSONObject details = new JSONObject();
        ack.put("error", 0);
        ack.put("details", details);
        details.put("prodStatus",licInfo.prodStatus);
        details.put("maintStatus",licInfo.maintStatus);
        details.put("maintDate",licInfo.maintDate);
        details.put("mode", licInfo.licenseMode);
        details.put("expireDate",licInfo.expireDate);        
        details.put("message",licInfo.message);
        PluginResult result = new PluginResult(PluginResult.Status.OK, ack); 
        result.setKeepCallback(true);
        licDispatchId.sendPluginResult(result);
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }
  };
  
  /**
   * Turns raw level-2 call events into call listener events. Only EvtLvl2RawCmd messages with verb
   * RAWCMD are handled; the event type picks a branch, and each branch has its own field
   * positions. Device fields of the form "pdn:dn" are split with getPDN and getSubDN, and numeric
   * causes are looked up in eventCauses.
   */
  private IMessageHandler hdlLvl2Mon = new IMessageHandler() {
    public void OnMessageReceived(NsMessage msg) {
      try {
        
        if (msg instanceof EvtLvl2RawCmd && msg.getVerb().equals("RAWCMD")) {
          EvtLvl2RawCmd actEvt = (EvtLvl2RawCmd)msg;
          
          // An ES event becomes LEVEL2_CALL_ANSWERED, with fields 0 to 10 named in order and field
          // 11, when present, giving the cause.
          if (actEvt.getEventType().equals("ES")) {
            JSONObject info = new JSONObject();
            info.put("handle", actEvt.getField(0));
            info.put("answeringDeviceID", getSubDN(actEvt.getField(1)));
            info.put("answeringPdnID", getPDN(actEvt.getField(1)));
            info.put("answeringOutsideNumber", getSubDN(actEvt.getField(2)));
            info.put("answeringDeviceType", actEvt.getField(3));
            info.put("callingDevice", getSubDN(actEvt.getField(4)));
            info.put("callingPdnID", getPDN(actEvt.getField(4)));
            info.put("callerNumber", actEvt.getField(5));
            info.put("trunkNumber", actEvt.getField(6));
            info.put("callingDeviceType", actEvt.getField(7));
            info.put("orginalCalledDeviceID", getSubDN(actEvt.getField(8)));
            info.put("orginalCalledPdnID", getPDN(actEvt.getField(8)));
            info.put("lastRedirectionDevice", getSubDN(actEvt.getField(9)));
            info.put("lastRedirectionPdnID", getPDN(actEvt.getField(9)));
            info.put("localConnectionState", actEvt.getField(10));
            
            // When the answering device string contains myExt, myCallbackId also gets a plain
            // success, so an action waiting on it, such as pickupcall, receives its reply.
            if (actEvt.getField(1).indexOf(myExt) >= 0) {
              actEvt.getField(1).split(":");
              notifyCallback(0, "", "");
            }
            // The cause lookup has its own catch, so a missing or unknown code only leaves
            // eventCause out and the event is still sent.
            try {
              if (actEvt.getField(11) != null)
              	info.put("eventCause", eventCauses[Integer.parseInt(actEvt.getField(11))]);
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
            notifyEvent(LEVEL2_CALL_ANSWERED, "", info);
            
          } 
          else if (actEvt.getEventType().equals("nTVF")) {
            // An nTVF event becomes LEVEL2_ANNOUNCE, and its handle becomes the current strCallID
            // after the event is sent.
            JSONObject info = new JSONObject();
            info.put("handle", actEvt.getField(0));
            info.put("AlertingDevice", getSubDN(actEvt.getField(1)));
            info.put("AlertingPDN", getPDN(actEvt.getField(1)));
            info.put("CallingDeviceID", getSubDN(actEvt.getField(2)));
            info.put("CallingPdnID", getPDN(actEvt.getField(2)));
            info.put("AnnouceType", actEvt.getField(3));
            
            notifyEvent(LEVEL2_ANNOUNCE, "", info);
            strCallID = actEvt.getField(0);
          }
          else if (actEvt.getEventType().equals("OR")) {
            // An OR event becomes LEVEL2_ORINATING, with the cause code in field 6.
            JSONObject info = new JSONObject();
            info.put("handle", actEvt.getField(0));
            info.put("CallingDeviceID", getSubDN(actEvt.getField(1)));
            info.put("CallingPdnID", getPDN(actEvt.getField(1)));
            info.put("OutsideCallerNumber", getSubDN(actEvt.getField(2)));
            info.put("CallingDeviceType", actEvt.getField(3));
            info.put("DialedNumber", actEvt.getField(4));
            info.put("LocalConnectionState", actEvt.getField(5));
            try {
            	info.put("eventCause", eventCauses[Integer.parseInt(actEvt.getField(6))]);
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            }
            
            notifyEvent(LEVEL2_ORINATING, "", info);            
          }
          else if (actEvt.getEventType().equals("NT")) {
        	// An NT event becomes LEVEL2_NTWKREACHED, with the cause code in field 4 sent under
        	// the key EventCause.
        	JSONObject info = new JSONObject();

        	info.put("handle", actEvt.getField(0));
        	info.put("TrunkUsed", actEvt.getField(1));
        	info.put("DialedNumber", actEvt.getField(2));
        	info.put("LocalConnectionState", actEvt.getField(3));
        	try {
				info.put("EventCause", eventCauses[Integer.parseInt(actEvt.getField(4))]);
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        	notifyEvent(LEVEL2_NTWKREACHED, "", info);            
          }
          else if (actEvt.getEventType().equals("QU")) {
          	// A QU event becomes LEVEL2_CALLQUEUED, with thirteen named fields and the cause code
          	// in field 13.
          	JSONObject info = new JSONObject();

          	info.put("handle", actEvt.getField(0));
        	info.put("QueuedDeviceID", getSubDN(actEvt.getField(1)));
        	info.put("QueuedPdnID", getPDN(actEvt.getField(1)));
        	info.put("CallingDeviceID", getSubDN(actEvt.getField(2)));
        	info.put("CallingPdnID", getPDN(actEvt.getField(2)));
        	info.put("OutsideCallerName", actEvt.getField(3));
        	info.put("OutsideCallerNumber", actEvt.getField(4));
    		info.put("TrunkName", actEvt.getField(5));
    		info.put("TrunkNumber", actEvt.getField(6));
        	info.put("CallingDeviceType", actEvt.getField(7));
        	info.put("OriginallyCalledDeviceID", getSubDN(actEvt.getField(8)));
        	info.put("OriginallyCalledPdnID", getPDN(actEvt.getField(8)));
        	info.put("LastRedirectionExt", getSubDN(actEvt.getField(9)));
        	info.put("NumberQueued", getSubDN(actEvt.getField(10)));
        	info.put("AccountCode", actEvt.getField(11));
        	info.put("LocalConnectionState", actEvt.getField(12));

        	try {
    			info.put("eventCause", eventCauses[Integer.parseInt(actEvt.getField(13))]);
        	} catch(Exception ex) {
        		ex.printStackTrace();
        	}
          	notifyEvent(LEVEL2_CALLQUEUED, "", info);
          }
          else if (actEvt.getEventType().equals("DE")) { // alerting
            // eventCause is set to "" first, so the key is present even when the lookup in field
            // 14 fails. The handle becomes strCallID after the LEVEL2_RING event is sent.
            JSONObject info = new JSONObject();

            info.put("handle", actEvt.getField(0));
            info.put("AlertingDevice", getSubDN(actEvt.getField(1)));
            info.put("AlertingPdnID", getPDN(actEvt.getField(1)));
            info.put("AlertingOutsideNumber", getSubDN(actEvt.getField(2)));
            info.put("AlertingDeviceType", actEvt.getField(3));
            info.put("CallingDeviceID", getSubDN(actEvt.getField(4)));
            info.put("CallingPdnID", getPDN(actEvt.getField(4)));
            info.put("CallerName", actEvt.getField(5));
            info.put("CallerNumber", actEvt.getField(6));
            info.put("TrunkName", actEvt.getField(7));
            info.put("TrunkNumber", actEvt.getField(8));
            info.put("CallingDeviceType", actEvt.getField(9));
            info.put("OriginallyCallDeviceID", getSubDN(actEvt.getField(10)));
            info.put("OriginallyCallPdnID", getPDN(actEvt.getField(10)));
            info.put("LastRedirectionDeviceID", getSubDN(actEvt.getField(11)));
            info.put("AccountCode", actEvt.getField(12));
            info.put("LocalConnectionState", actEvt.getField(13));
            info.put("eventCause", "");
            try {
              info.put("eventCause", eventCauses[Integer.parseInt(actEvt.getField(14))]);
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
            notifyEvent(LEVEL2_RING, "", info);
            strCallID = actEvt.getField(0);
          }
          else if (actEvt.getEventType().equals("HE")) {
            // An HE event becomes LEVEL2_CALL_HELD; the cause in field 3 is read only when that
            // field is present.
            JSONObject info = new JSONObject();

            info.put("handle", actEvt.getField(0));
            info.put("ActivateDeviceID", getSubDN(actEvt.getField(1)));
            info.put("ActivatePdnID", getPDN(actEvt.getField(1)));
            info.put("LocalConnectionState", actEvt.getField(2));
            try {
              if (actEvt.getField(3) != null)
              	info.put("eventCause", eventCauses[Integer.parseInt(actEvt.getField(3))]);
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
            notifyEvent(LEVEL2_CALL_HELD, "", info);

          }
          else if (actEvt.getEventType().equals("RE")) {
        	  // In RE events the cause sits in field 3, between the retrieving device and the held
        	  // device; field 6 is not read.
        	  JSONObject info = new JSONObject();
  			info.put("handle", actEvt.getField(0));
  			info.put("RetrievingDeviceID", getSubDN(actEvt.getField(1)));
  			info.put("RetrievingPdnID", getPDN(actEvt.getField(1)));
  			info.put("LocalConnectionState", actEvt.getField(2));
			try {
				info.put("eventCause", eventCauses[Integer.parseInt(actEvt.getField(3))]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
  			info.put("HeldDeviceID", getSubDN(actEvt.getField(4)));
  			info.put("HeldPdnID", getPDN(actEvt.getField(4)));
  			info.put("OutsideNumber", getSubDN(actEvt.getField(5)));
  			info.put("DeviceType", getSubDN(actEvt.getField(7)));
  			notifyEvent(LEVEL2_CALL_RETRIEVED, "", info);
          }
          else if (actEvt.getEventType().equals("TR")) {
  			// A TR event becomes LEVEL2_CALL_XFER, naming the transferred call and the
  			// transferring, transferred and receiving devices with their PDNs.
  			JSONObject param = new JSONObject();
  			param.put("transferredCallID", actEvt.getField(0));
  			param.put("transferringDeviceID", getSubDN(actEvt.getField(1)));
  			param.put("transferringPdnID", getPDN(actEvt.getField(1)));
  			param.put("transferredDeviceID", getSubDN(actEvt.getField(2)));
  			param.put("transferredPdnID", getPDN(actEvt.getField(2)));
  			param.put("announcementCallID", actEvt.getField(3));
  			param.put("receivingDeviceID", getSubDN(actEvt.getField(4)));
  			param.put("receivingPdnID", getPDN(actEvt.getField(4)));
  			param.put("callerName", actEvt.getField(5));
  			param.put("callerNumber", actEvt.getField(6));
  			notifyEvent(LEVEL2_CALL_XFER, "", param);
          }
          else if (actEvt.getEventType().equals("CO")) {
            int i = 0;
            // Field 4 holds the number of parties, and parties follow in pairs starting at field
            // 5, one device per pair, so with a count of 2 the devices are fields 5 and 7.
            int count = Integer.parseInt(actEvt.getField(4));
            JSONArray pdns = new JSONArray();
            JSONArray parties = new JSONArray();
            
            for (i = 0; i < count; i++) {
              parties.put(getSubDN(actEvt.getField(i*2+5)));
              pdns.put(getPDN(actEvt.getField(i*2+5)));
            }
            actEvt.getField(3).split(":");
            JSONObject param = new JSONObject();
            param.put("PrimaryCallID", actEvt.getField(1));
            param.put("SecondaryCallID", actEvt.getField(2));
            param.put("CauseDeviceID", getSubDN(actEvt.getField(0)));
            param.put("CausePdnID", getPDN(actEvt.getField(0)));
            param.put("ControllingDeviceID", getSubDN(actEvt.getField(3)));
            param.put("ControllingPdnID", getPDN(actEvt.getField(3)));
            // After the loop i equals count, so this reads field 2*count+5 and the cause is field
            // 2*count+6: fields 9 and 10 for a count of 2.
            param.put("LocalConnectionState", actEvt.getField(i*2+5));
            param.put("parties", parties);
            param.put("pdns", pdns);
            try {
              param.put("eventCause", eventCauses[Integer.parseInt(actEvt.getField(i*2+6))]);
            } catch (Exception ex) {}
            notifyEvent(LEVEL2_CALL_CONF, "", param);
            // The primary call of the conference becomes the current call.
            strCallID = actEvt.getField(1);
          }
          else if (actEvt.getEventType().equals("DI")) {
            // A DI event becomes LEVEL2_CALL_DIVERTED with the from and dest devices and the
            // outside number.
            JSONObject param = new JSONObject();
            param.put("handle", actEvt.getField(0));
            param.put("from", getSubDN(actEvt.getField(1)));
            param.put("dest", getSubDN(actEvt.getField(2)));
            param.put("OutsideNumber", getSubDN(actEvt.getField(3)));
            notifyEvent(LEVEL2_CALL_DIVERTED, "", param);
          }
          else if (actEvt.getEventType().equals("XC")) {
        	// XC and CC both produce LEVEL2_HANGUP; only XC carries the local connection state and
        	// a cause.
        	JSONObject info = new JSONObject();
			info.put("handle", actEvt.getField(0));
			info.put("ClearedDeviceID", getSubDN(actEvt.getField(1)));
			info.put("ClearedPdnID", getPDN(actEvt.getField(1)));
			info.put("TerminatingDevice", getSubDN(actEvt.getField(2)));
			info.put("TerminatingPdnID", getPDN(actEvt.getField(2)));
			info.put("LocalConnectionState", actEvt.getField(3));
			try {
				info.put("eventCause", eventCauses[Integer.parseInt(actEvt.getField(4))]);
			} catch (Exception ex) {}
  			notifyEvent(LEVEL2_HANGUP, "", info);        	  
          }
          else if (actEvt.getEventType().equals("nBP")) {
        	// nBP carries the device in field 0 and the button in field 1, sent as
        	// LEVEL2_BUTTONPRESS.
        	JSONObject info = new JSONObject();
        	info.put("DeviceID", getSubDN(actEvt.getField(0)));
        	info.put("PdnID", getPDN(actEvt.getField(0)));
        	info.put("Button", actEvt.getField(1));
            notifyEvent(LEVEL2_BUTTONPRESS, "", info);
          }
          else if (actEvt.getEventType().equals("CC")) {
  			JSONObject info = new JSONObject();
  			info.put("handle", actEvt.getField(0));
  			info.put("ClearedDeviceID", getSubDN(actEvt.getField(1)));
  			info.put("ClearedPdnID", getPDN(actEvt.getField(1)));
  			info.put("TerminatingDevice", getSubDN(actEvt.getField(2)));
  			info.put("TerminatingPdnID", getPDN(actEvt.getField(2)));
  			notifyEvent(LEVEL2_HANGUP, "", info);
          }
          else if (actEvt.getEventType().equals("SI")) {
        	// An SI event becomes LEVEL2_SVCINIT with the device and its PDN.
        	JSONObject info = new JSONObject();
            info.put("handle", actEvt.getField(0));
            info.put("device", getSubDN(actEvt.getField(1)));            
            info.put("PdnID", getPDN(actEvt.getField(1)));
            notifyEvent(LEVEL2_SVCINIT, "", info);            
          }
          else if (actEvt.getEventType().equals("CALLINFO")) {
        	JSONObject info = new JSONObject();
        	info.put("handle", actEvt.getField(0));
        	// Field 1 uses the same tab-separated key=value layout as the getcallinfo reply, and
        	// each pair becomes a key of the event.
        	String[] keypairs = actEvt.getField(1).split("\t");
        	for(int i = 0; i < keypairs.length; i++) {
        		String[] keyvalues = keypairs[i].split("=");
         		info.put(keyvalues[0], keyvalues[1]);
        	}
        	notifyEvent(LEVEL2_CALLINFO, "", info);
          }
          else if (actEvt.getEventType().equals("SPCLCALL")) {
              JSONObject info = new JSONObject();
              // With more than one field, field 2 names the recording action and each action name
              // has its own field layout; a single-field event is passed on as a plain message
              // under LEVEL2_SPCLCALL. Action names not listed send nothing.
              if(actEvt.getFieldCount()>1)
              {
              log.info("Action Event : "+actEvt.getField(2));
	              if(actEvt.getField(2).equals("RE_START"))
	            	 {
	            	 info.put("handle",actEvt.getField(0));
	                 info.put("source",actEvt.getField(1));
	            	 info.put("recordingfile", actEvt.getField(3));
	                 info.put("startTimeStamp",actEvt.getField(5));
	                 info.put("recordingDeviceID",getSubDN(actEvt.getField(6)));
	                 info.put("reason",actEvt.getField(7));
	                 log.info("handle : "+actEvt.getField(0)+"source : "+actEvt.getField(1)+"recordingfile : "+actEvt.getField(3)+"startTimeStamp : "+actEvt.getField(5)+
	                		 "recordingDeviceID : "+getSubDN(actEvt.getField(6))+"Reason : "+actEvt.getField(7));
	                 notifyEvent(SPCLCALL_RE_START, "", info);
	            	 }
	              else if(actEvt.getField(2).equals("RE_STOP"))
	            	 { 
	            	 info.put("handle",actEvt.getField(0));
	                 info.put("source",actEvt.getField(1));
	                 info.put("recordingfile",actEvt.getField(3));
	                 info.put("startTimeStamp",actEvt.getField(5));
	                 info.put("stopTimeStamp", actEvt.getField(6));
	                 info.put("recordingDeviceID",getSubDN(actEvt.getField(7)));
	                 log.info("handle : "+actEvt.getField(0)+"source : "+actEvt.getField(1)+"recordingFile : "+actEvt.getField(3)+"startTimeStamp : "+actEvt.getField(5)+
	                 "stopTimeStamp : "+actEvt.getField(6)+"recordingDeviceID : "+getSubDN(actEvt.getField(7)));
	                 notifyEvent(SPCLCALL_RE_STOP, "", info);
	                 }
	              else if(actEvt.getField(2).equals("RE_PAUSE"))
	            	 {
	            	 info.put("handle", actEvt.getField(0));
	            	 info.put("source", actEvt.getField(1));
	            	 info.put("PauseTimeStamp",actEvt.getField(4));
	            	 info.put("reason",actEvt.getField(5));
	            	 log.info("handle : "+actEvt.getField(0)+"source : "+actEvt.getField(1)+"PauseTimeStamp : "+actEvt.getField(4)+"reason : "+actEvt.getField(5));
	            	 notifyEvent(SPCLCALL_RE_PAUSE, "", info);
	            	 }
	              else if(actEvt.getField(2).equals("RE_RESUME"))
	            	 {
	            	 info.put("handle", actEvt.getField(0));
	            	 info.put("source",actEvt.getField(1));
	            	 info.put("TimeStamp",actEvt.getField(3));
	            	 info.put("reason", actEvt.getField(4));
	            	 log.info("handle : "+actEvt.getField(0)+"source : "+actEvt.getField(1)+"TimeStamp : "+actEvt.getField(3)+"Reason : "+actEvt.getField(4));
	            	 notifyEvent(SPCLCALL_RE_RESUME, "", info);
	            	 }
	              else if(actEvt.getField(2).equals("RE_DELETE"))
	            	 {
	            	 info.put("handle", actEvt.getField(0));
	            	 info.put("source", actEvt.getField(1));
	            	 info.put("TimeStamp", actEvt.getField(4));
	            	 info.put("deviceID",getSubDN(actEvt.getField(5)));
	            	 info.put("reason", actEvt.getField(6));
	            	 log.info("handle : "+actEvt.getField(0)+"source : "+actEvt.getField(1)+"TimeStamp : "+actEvt.getField(4)+"deviceID : "+getSubDN(actEvt.getField(5))+
	            			 "reason : "+actEvt.getField(6));
	            	 notifyEvent(SPCLCALL_RE_DELETE,"",info);
	            	 }
	              else if(actEvt.getField(2).equals("REQ_RCDEMAIL_R"))
	            	 {
	            	 info.put("handle", actEvt.getField(0));
	            	 info.put("source", actEvt.getField(1));
	            	 info.put("deviceID",getSubDN(actEvt.getField(3)));
	            	 // Outcome "S" carries no description; any other outcome adds field 5 as
	            	 // errorDescription.
	            	 if(actEvt.getField(4).equals("S"))
	            		 info.put("outcome",actEvt.getField(4));
	            	 else
	            		 {
	            		 info.put("outcome",actEvt.getField(4));
	            		 info.put("errorDescription",actEvt.getField(5));
	            		 }
	            	 log.info("handle : "+actEvt.getField(0)+"source : "+actEvt.getField(1)+"deviceID : "+getSubDN(actEvt.getField(3))+"Outcome : "+actEvt.getField(4)+
	            			 "errorDescription : "+actEvt.getField(5));
	            	 notifyEvent(SPCLCALL_REQ_RCDEMAIL_R,"",info);
	            	 }
              }
               else
            	  {
            	  info.put("Message", actEvt.getField(0));
                  notifyEvent(LEVEL2_SPCLCALL, "", info);
            	  }
          }
          else if (actEvt.getEventType().equals("SPCLEXT")) {
        	JSONObject info = new JSONObject();
            // SPCLEXT events pass field 1 as the message; field 0 is not read.
            info.put("Message", actEvt.getField(1));
            notifyEvent(LEVEL2_SPCLEXT, "", info);          	  
          }
          else if (actEvt.getEventType().equals("WM")) {
        	JSONObject info = new JSONObject();
        	// WM, DND and FW events share LEVEL2_COMMAND and are told apart by the Command key;
        	// only FW carries data, taken from fields 0, 1 and 3.
        	info.put("Command", "WM");
        	notifyEvent(LEVEL2_COMMAND, "", info);          	    
          }
          else if (actEvt.getEventType().equals("DND")) {
          	JSONObject info = new JSONObject();
          	info.put("Command", "DND");
          	notifyEvent(LEVEL2_COMMAND, "", info);          	    
          }
          else if (actEvt.getEventType().equals("FW")) {
            JSONObject info = new JSONObject();        	
            info.put("Command", "FW");
            info.put("deviceID", getSubDN(actEvt.getField(0)));
            info.put("Data", actEvt.getField(1));
            info.put("FwdType", actEvt.getField(3));
            notifyEvent(LEVEL2_COMMAND, "", info);          	    
          }
          else if (actEvt.getEventType().equals("FA")) {
        	// A failure is reported twice: as an error result on myCallbackId with the cause name
        	// as reason and the device string, then as a LEVEL2_FAILED event.
        	notifyError(-3, eventCauses[Integer.parseInt(actEvt.getField(4))], actEvt.getField(1));            
        	JSONObject info = new JSONObject();
  			info.put("handle", actEvt.getField(0));
  			info.put("FailedDeviceID", getSubDN(actEvt.getField(1)));
  			info.put("FailedPdnID", getPDN(actEvt.getField(1)));
  			info.put("CalledNumber", getSubDN(actEvt.getField(2)));
  			info.put("LocalConnectionState", actEvt.getField(3));
  			try {
  			  info.put("reason", eventCauses[Integer.parseInt(actEvt.getField(4))]);
  			} catch (Exception ex) { }
  			notifyEvent(LEVEL2_FAILED, "", info);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  };

  private List<String> getNodes(String data) {
    return null;
  }

  /**
   * Returns the part after ":" for "pdn:dn", the whole string when there is no ":", and "" when
   * there are two or more, e.g. "5:2001" gives "2001", "2001" gives "2001", "a:b:c" gives "". A
   * trailing empty part is dropped by split, so "5:" gives "5". Null input throws.
   */
  public static String getSubDN(String data) {
    String[] fields = data.split(":");
    String s;
    
    switch(fields.length) {
      case 0:
        s = "";
        break;
      case 1:
        s = fields[0];
        break;
      case 2:
        s = fields[1];
        break;
      default:
        s = "";
        break;
    }
    return s;
  }
  
  /**
   * Mirrors getSubDN but returns the part before ":", so "5:2001" gives "5"; input without ":"
   * gives the same string from both methods.
   */
  public static String getPDN(String data) {
    String[] fields = data.split(":");
    String s;
    
    switch(fields.length) {
      case 0:
        s = "";
        break;
      case 1:
        s = fields[0];
        break;
      case 2:
        s = fields[0];
        break;
      default:
        s = "";
        break;
    }
    return s;
  }

  /**
   * Same {type, details} envelope as notifyEvent, but sent as a kept result on the ACD listener;
   * the ext argument is not read.
   */
  public static void AcdNotifyEvent(int type, String ext, Object info) {
	  JSONObject event = new JSONObject();
	  
	  try {
      event.put("type", type);
      event.put("details", info);
      PluginResult result = new PluginResult(PluginResult.Status.OK, event); 
      result.setKeepCallback(true);
      acdDispatchId.sendPluginResult(result);
      if (log.isTraceEnabled()) {
        log.trace(String.format("Event Fired: %s", event.toString()));
      }
	  } catch (Exception ex) {
		ex.printStackTrace();
	  }
  }
  
  /**
   * As AcdNotifyEvent, but sent on the TKI listener.
   */
  public static void TkiNotifyEvent(int type, String ext, Object info) {
	  JSONObject event = new JSONObject();
	  
	  try {
      event.put("type", type);
      event.put("details", info);
      PluginResult result = new PluginResult(PluginResult.Status.OK, event); 
      result.setKeepCallback(true);
      tkiDispatchId.sendPluginResult(result);
      if (log.isTraceEnabled()) {
        log.trace(String.format("Event Fired: %s", event.toString()));
      }
	  } catch (Exception ex) {
		ex.printStackTrace();
	  }
  }
  
  /**
   * As AcdNotifyEvent, but sent on the license listener.
   */
  public static void LicenseNotifyEvent(int type, String ext, Object info) {
	  JSONObject event = new JSONObject();
	  
	  try {
      event.put("type", type);
      event.put("details", info);
      PluginResult result = new PluginResult(PluginResult.Status.OK, event); 
      result.setKeepCallback(true);
      licDispatchId.sendPluginResult(result);
      if (log.isTraceEnabled()) {
        log.trace(String.format("Event Fired: %s", event.toString()));
      }
	  } catch (Exception ex) {
		ex.printStackTrace();
	  }
  }
  
  /**
   * Wraps info as {type, details} and sends it as a kept OK result, so the call listener callback
   * stays open for further events. If no listener is registered the send throws and the exception
   * is only printed.
   */
  public static void notifyEvent(int type, String ext, Object info) {
    JSONObject event = new JSONObject();
    
    try {
      event.put("type", type);
      event.put("details", info);
      PluginResult result = new PluginResult(PluginResult.Status.OK, event); 
      result.setKeepCallback(true);
      lvl2DispatchId.sendPluginResult(result);
      if (log.isTraceEnabled()) {
        log.trace(String.format("Event Fired: %s", event.toString()));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Sends {error, details} on myCallbackId as a final result: an error result when error is
   * non-zero, success otherwise.
   */
  public static void notifyCallback(int error, String reason, Object info) {
    JSONObject ack = new JSONObject();
    try {
      ack.put("error", error);
      ack.put("details", info);
      if (error != 0) {
        myCallbackId.error(ack);
      } else {
        myCallbackId.success(ack);
      }
      if (log.isTraceEnabled()) {
        log.trace(String.format("Callback Fired: %s", ack.toString()));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Same as the three-argument form but sent on the given callback, so replies to one action are
   * not redirected by later changes to myCallbackId.
   */
  public static void notifyCallback(int error, String reason, Object info, CallbackContext myCbId) {
    JSONObject ack = new JSONObject();
    try {
      ack.put("error", error);
      ack.put("details", info);
      if (error != 0) {
        myCbId.error(ack);
      } else {
        myCbId.success(ack);
      }
      if (log.isTraceEnabled()) {
        log.trace(String.format("Callback Fired: %s", ack.toString()));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Sent as a final, non-kept result on myCallbackId. Callers set myCallbackId before calling
   * this.
   */
  public void notifyError(int error, String reason, String device) {
    JSONObject ack = new JSONObject();
    
    try {
      ack.put("error", error);
      JSONObject details = new JSONObject();
      // Unlike notifyCallback, details here is an object holding the device and the reason.
      details.put("device", device);
      details.put("reason", reason);
      ack.put("details", details);
      PluginResult result = new PluginResult(PluginResult.Status.ERROR, ack); 
      result.setKeepCallback(false);
      myCallbackId.sendPluginResult(result);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  private boolean login(String user, String password, String ext, String server) {
    boolean bResult = false;
    
    try {
      // Credentials and extension are stored before connecting because loginNetServer and its
      // connect info read them from these static fields.
      netserverUsername = user;
      netserverPassword = password;
      netserverName = server;
      myExt = line = ext;
      if (log.isTraceEnabled()) {
        log.trace(String.format("login NetServer [%s, %s] ", user, server));
      }
           
      // Exceptions are logged only at trace level and give false.
      bResult =  loginNetServer();        
      
    } catch (Exception ex) {
      if (log.isTraceEnabled()) {
        log.trace("login exception: " + ex.getMessage());
      }
    }
    
    return(bResult);
  }
    
  /**
   * Clears authenticated and myExt, sets the TKI state to eServiceDown with a zero retry count so
   * a later enabletki sees TKI as down, removes the reconnect timer and closes the client. Success
   * is reported whether or not a step throws.
   */
  private void logout(CallbackContext cb) {    
    try {
      if (log.isTraceEnabled()) {
        log.trace(String.format("logout NetServer"));
      }
      authenticated = false;
      myExt = "";
      nsClient.m_bExiting = true;
      nsClient.setTkiConnState(NsClient.eSvcConnState.eServiceDown.ordinal());
      nsClient.setTkiRetryCount(0);
      NsTimer.getInstance().removeTimer(NsTimer.NSSOCKET_RECONNECT_TIMER_ID);
      nsClient.Close();
      JSONObject ack = new JSONObject();
      ack.put("error", 0);
      cb.success(ack);
    } catch (Exception e) {
      try {
        JSONObject ack = new JSONObject();
        ack.put("error", 0);
        cb.success(ack);
      } catch (JSONException e1) {
        e1.printStackTrace();
      }
      
    }
  }

  /**
   * Tears down any existing client, keeping its ACD and TKI flags, waits 2000 ms and builds a new
   * client from the saved connection details. When Open succeeds every subscriber is bound to the
   * new client and the monitors registered, and ACD and TKI are enabled again if the old client
   * had them. Returns false only when Open fails.
   */
  public boolean loginNetServer() {
      boolean bIsACDEnabled = false;
      boolean bIsTKIEnabled = false;
	  boolean bResult = true;
	
	  try {
	      if(nsClient!=null) {
	          bIsACDEnabled = nsClient.isACDEnabled();
	          bIsTKIEnabled = nsClient.isTKIEnabled();
	          // The old client is marked exiting with re-login off before Close, so
	          // OnNetServerConnectionChanged does not call Login on it.
	          nsClient.m_bExiting = true;
	          nsClient.setRelogin(false);
	          nsClient.Close();
		      Thread.sleep(2000);
		  }	  
      }
      catch(Exception ex) {
          ex.printStackTrace();
      }
      
	  // acd and tki get the Cordova interface again on every login.
	  acd.setExecutionContext(cordova);
	  tki.setExecutionContext(cordova);
	  
	  nsClient = new NsClient(new INsConnectInfo() {
        String thisExt = myExt;
        
        @Override
        public String GetIpAddress() {
          return netserverName;
        }

        @Override
        public int GetPortNumber() {
          // Fixed port; only the address comes from the saved netserverName.
          return(8767);
        }

        @Override
        public String GetUser() {
          return netserverUsername;
        }

        @Override
        public String GetPwd() {
          return(netserverPassword);
        }

        @Override
        public String GetExtension() {
          return("");
        }

        // nextInt(30000) gives 0 to 29999, so each call returns a fresh delay from 15000 to 44999
        // ms.
        @Override
        public int GetRetryInterval() {
          // random retry delay between 15 and 45 seconds
          return(new Random().nextInt(30000) + 15000);
        }

        @Override
        public int GetWaitTimeout() {
          return(15000); 
        }

        @Override
        public boolean Refresh() {
          thisExt = "";
          return(true);
        }
	  });
	  // Socket connection changes go to OnNetServerConnectionChanged; the login-result delegate is
	  // added only after Open succeeds.
	  nsClient.AddDelegateNsConnectionChanged(this);
	  if (nsClient.Open()) {
	    lvl2.subscribe(nsClient, this);
	    license.subscribe(nsClient);
	    dplan.subscribe(nsClient);
	    dss.subscribe(nsClient, this);
	    n2n.subscribe(nsClient, this);
	    msgs.subscribe(nsClient, this);
	    lvl2.registerMonitor(hdlLvl2Mon);
	    license.registerMonitor(hdlLicense);
        dss.registerMonitor(hdlDssMon);
        msgs.registerMonitor(hdlMsg);
        nsClient.AddDelegateNsLoginResult(this);
        // Any message from n2n is reported as a node list change with empty details; the app calls
        // listxmppnodes to fetch the list itself.
        n2n.registerMonitor(new IMessageHandler() {
          
          @Override
          public void OnMessageReceived(NsMessage msg) {
            try {
              JSONObject event = new JSONObject();
              event.put("type", NTServerPlugin.N2N_NODELISTCHANGED);
              event.put("details", "");
              PluginResult result = new PluginResult(PluginResult.Status.OK, event); 
              result.setKeepCallback(true);
              notification.sendPluginResult(result);
              if (log.isTraceEnabled()) {
                log.trace(String.format("Event Fired: %s", event.toString()));
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
         });
        
        acd.subscribe(nsClient, this);
        acd.registerMonitor(acd);
        // Flags captured from the old client before it closed; false leaves the service off.
        if (bIsACDEnabled) {
          nsClient.enableACD(bIsACDEnabled);
        }
        tki.subscribe(nsClient, this);
        tki.registerMonitor(tki);
        if (bIsTKIEnabled) {
          nsClient.enableTKI(bIsTKIEnabled, nsClient.getAgentId());
        }        
	  } else {
	    // On failure, the client's last error goes to myCallbackId as -1, the login timer is
	    // removed so OnTimeout does not also report, and re-login is turned off.
	    notifyCallback(-1, "", nsClient.m_lastErrorMessage);	    
	    NsTimer.getInstance().removeTimer(NsTimer.LOGIN_TIMEOUT);
	    nsClient.setRelogin(false);
	    bResult = false;
	  }
	  return(bResult);
  }
  
  private void syncDeviceState() {
    nsClient.SendRequest(new ReqLvl2DevSnapshot(myExt), new IMessageHandler() {
      public void OnMessageReceived(NsMessage msg) {
        try {
          RspLvl2RawCmd rawcmd = (RspLvl2RawCmd)msg;
          if (rawcmd.getStatus().equals("0")) {
            int count = Integer.parseInt(rawcmd.getField(0));
            if (count == 1) {
              strCallID = rawcmd.getField(1);
            } else if (count == 2) {
              if (rawcmd.getField(2).equals("C")) {
                strCallID = rawcmd.getField(1);               
                strHeldID = rawcmd.getField(3);
              } else {
                strCallID = rawcmd.getField(3);  
                strHeldID = rawcmd.getField(1);
              }
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
  }

  public void OnAvailableServicesEvent(NsMessage msg) {
	  if (msg instanceof EvtAvailableServices) {
	  }
  }

  /**
   * Called once per service connect or disconnect. Connects for LVL2OAI, ACD and TKI send success
   * on myCallbackId; every branch sends a LEVEL2_RECONNECT event naming the service, with
   * connected true or false. Any exception removes the login timer.
   */
  @Override
  public void OnClientConnectionChanged(String strService, boolean bConnected) {
    try {
      if (bConnected) { 
    	if (strService.equals("LVL2OAI")) {
    	  if (log.isTraceEnabled()) {
    	    log.trace("LVL2OAI service connected!");
    	  }
          // Restarts pairing for the saved extension after a reconnect; only timeouts reach the
          // app, and a successful _MS reply is just traced.
          if (!myExt.isEmpty()) {
            lvl2.startMonitor(myExt, new IMessageHandler() {
              public void OnMessageReceived(NsMessage msg) {
                if (msg instanceof RspNsWaitTimeout) {
                  notifyCallback(-2, "command timeout", "");
                } else {
                  if (msg instanceof RspLvl2RawCmd) {
                    RspLvl2RawCmd rawcmd = (RspLvl2RawCmd)msg;
                    if (rawcmd.getRawCmdType().equals("_MS")) {
                      if (rawcmd.getStatus().equals("0")) {
                        if (log.isTraceEnabled()) {
                          log.trace("Pairing re-established");
                        }
                      }
                    }
                  }
                }
              }
            });
          }
          JSONObject details = new JSONObject();
          details.put("connected", true);
          details.put("info", "LVL2OAI_SERVICE");
    	  // The LVL2OAI connect completes login: re-login is turned on, the login timer is removed
    	  // and myCallbackId gets success before the reconnect event.
    	  nsClient.setRelogin(true);
    	  NsTimer.getInstance().removeTimer(NsTimer.LOGIN_TIMEOUT);
          notifyCallback(0, "", "");
    	  notifyEvent(LEVEL2_RECONNECT, "", details);
    	} else if (strService.equals("ACD")) {
          JSONObject details = new JSONObject();
          details.put("connected", true);
          details.put("info", "ACD_SERVICE");
          notifyCallback(0, "", "");
          notifyEvent(LEVEL2_RECONNECT, "", details);    	  
    	} else if (strService.equals("TKI")) {
    	  // TKI state moves to eServiceUp only from eServiceDown, so any other state set elsewhere
    	  // is kept.
    	  if (nsClient.getTkiConnState() == NsClient.eSvcConnState.eServiceDown.ordinal()) {
    	    nsClient.setTkiConnState(NsClient.eSvcConnState.eServiceUp.ordinal());
    	  }
          JSONObject details = new JSONObject();
          details.put("connected", true);
          details.put("info", "TKI_SERVICE");
          notifyCallback(0, "", "");          
          notifyEvent(LEVEL2_RECONNECT, "", details);    	  
        } else if (strService.equals("DSS")) {
          // DSS and INDSS differ only in the internode flag set on dss: false for DSS, true for
          // INDSS. Both are reported as DSS_SERVICE.
          dss.setInternode(false);
          JSONObject details = new JSONObject();
          details.put("connected", true);
          details.put("info", "DSS_SERVICE");
          notifyEvent(LEVEL2_RECONNECT, "", details);    	  
        } else if (strService.equals("INDSS")) {
          dss.setInternode(true);
          JSONObject details = new JSONObject();
          details.put("connected", true);
          details.put("info", "DSS_SERVICE");
          notifyEvent(LEVEL2_RECONNECT, "", details);    	  
        }
      } else {
    	if (strService.equals("LVL2OAI")) {
          JSONObject details = new JSONObject();
          details.put("connected", false);
          details.put("info", "LVL2OAI_SERVICE");
          notifyEvent(LEVEL2_RECONNECT, "", details);
          NsTimer.getInstance().removeTimer(NsTimer.LOGIN_TIMEOUT);
    	} else if (strService.equals("ACD")) {
          JSONObject details = new JSONObject();
          details.put("connected", false);
          details.put("info", "ACD_SERVICE");
          notifyEvent(LEVEL2_RECONNECT, "", details);    	  
    	} else if (strService.equals("TKI")) {
          // Marks TKI down so the enabletki action refuses until the service connects again.
          if (nsClient.getTkiConnState() != NsClient.eSvcConnState.eServiceDown.ordinal()) {
            nsClient.setTkiConnState(NsClient.eSvcConnState.eServiceDown.ordinal());
          }
          JSONObject details = new JSONObject();
          details.put("connected", false);
          details.put("info", "TKI_SERVICE");
          notifyEvent(LEVEL2_RECONNECT, "", details);    	  
        } else if (strService.equals("DSS") || strService.equals("INDSS")) {            
          JSONObject details = new JSONObject();
          details.put("connected", false);
          details.put("info", "DSS_SERVICE");
          notifyEvent(LEVEL2_RECONNECT, "", details);    	  
        }
      }      
    } catch (Exception e) {
      NsTimer.getInstance().removeTimer(NsTimer.LOGIN_TIMEOUT);
    }
  }

  /**
   * A successful login only emits a NET_SERVER reconnect event; the login action itself is
   * answered later, when LVL2OAI connects. A failure reports -10 with the reason on myCallbackId
   * and removes the login timer so OnTimeout does not also report.
   */
  @Override
  public void OnNetServerLoginResult(boolean bLogin, String strErrorDescription) {
    authenticated = bLogin;
    if (bLogin) {
      try {
        JSONObject details = new JSONObject();
        details.put("connected", true);
        details.put("info", "NET_SERVER");         
        notifyEvent(LEVEL2_RECONNECT, "", details);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else {
      try {
        JSONObject details = new JSONObject();
        details.put("reason", strErrorDescription);
        notifyCallback(-10, "", details);        
        NsTimer.getInstance().removeTimer(NsTimer.LOGIN_TIMEOUT);
      } catch (Exception e) {
        NsTimer.getInstance().removeTimer(NsTimer.LOGIN_TIMEOUT);
      }
    }
  }

  @Override
  public void OnNetServerConnectionChanged(boolean bConnected) {
    try {
      if (bConnected) {
        // On connect, logs in unless the client is marked exiting, which logout, loginNetServer
        // and OnTimeout set before closing it.
        if (!nsClient.m_bExiting) {
          nsClient.Login();
        }
      } else {
        if (log.isTraceEnabled()) {
          log.trace("Unsubcribing services");
        }
        NsTimer.getInstance().removeTimer(NsTimer.LOGIN_TIMEOUT);
        // Clearing authenticated lets the login and loginWithExt actions work again after a
        // disconnect.
        authenticated = false;
        JSONObject details = new JSONObject();
        details.put("connected", bConnected);
        details.put("info", "NET_SERVER");
        notifyEvent(LEVEL2_RECONNECT, "", details);
      }
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  
  private JSONObject processNodeList(String data) {
    // Data is "outcome,reason,count" followed by five fields per node. A space is appended before
    // splitting because split drops trailing empty strings; trim then removes it, so
    // "0,ok,1,n1,Name,dom,ip," gives one node with switchaddr "". A non-zero outcome returns an
    // empty object.
    String[] fields = (data + " ").split(",");
    JSONObject ack = new JSONObject();
    
    if (fields[0].equals("0")) {
      try {
        JSONArray details = new JSONArray();
        ack.put("reason", fields[1]);
        int count = Integer.parseInt(fields[2]);
        for (int i = 0; i < count; i++) {
          JSONObject item = new JSONObject();
          item.put("nodeid", fields[i*5+3]);
          item.put("friendlyname", fields[i*5+4]);
          item.put("domain", fields[i*5+5]);
          item.put("ipaddr", fields[i*5+6]);
          item.put("switchaddr", fields[i*5+7].trim());
          details.put(item);
        }        
        ack.put("details", details);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return(ack);
  }

  private JSONObject processWhiteList(String data) {
    // Data is "outcome,reason,count" followed by one "name:domain" entry per node, so
    // "0,ok,2,a:x,b:y" gives two nodes. A rejected outcome still returns an object, with error -1
    // and the reason.
    String[] fields = data.split(",");
    JSONObject ack = new JSONObject();
    
    try {
      if (fields[0].equals("0")) {
        JSONArray details = new JSONArray();
        ack.put("reason", fields[1]);
        ack.put("error", 0);
        int count = Integer.parseInt(fields[2]);
        for (int i = 0; i < count; i++) {
          JSONObject node = new JSONObject();
          String[] f = fields[i+3].split(":"); 
          node.put("friendlyname", f[0]);
          node.put("domain", f[1]);
          details.put(node);
        }        
        ack.put("details", details);
      }
      else {
        ack.put("reason", fields[1]);
        ack.put("error", -1);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    return(ack);  
  }
  
  @Override
  public void OnTimeout(int nInvokeID, Object extraInfo) {
    // Only LOGIN_TIMEOUT is handled, and other IDs are ignored. The client is marked exiting with
    // re-login off before Close, so the timed-out attempt is not retried, and the failure is
    // reported on myCallbackId with the reason "Login timeout".
    switch (nInvokeID) {
    case NsTimer.LOGIN_TIMEOUT:
      nsClient.m_bExiting = true;
      nsClient.setRelogin(false);
      nsClient.Close();
      try {
        JSONObject details = new JSONObject();
        details.put("reason", "Login timeout");
        if (log.isTraceEnabled()) {
          log.trace("Login timeout");
        }
        notifyCallback(-15, "", details);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      break;
    }
  }
}

/*
 * Runs the client side of a Net Server session on top of NsSocket. On connect it sends a secure
 * login to get a salt and waits up to five seconds for it; a later Login sends that salt, and
 * success informs local services, asks for service-availability notices and starts keep-alive. The
 * AVAILABLE, UNAVAILABLE and LOGOUT handlers registered in the constructor drive per-service
 * logins for subscribed services, with ACD and TKI gated by flags and at most one of DSS and INDSS
 * chosen. Subscriptions keyed by service name hold their own listeners and login flag, while two
 * client-wide lists receive connection changes and login results. TKI keeps a Down/Up/Ready state
 * and a capped retry count, shared by the availability handler, the login response handler and a
 * timer-driven retry.
 */
package com.renvovia.plugins.ntsvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NsClient extends NsSocket
{
    /**
     * Connection listeners, each cast to IConnectionListener when fired; duplicates are not
     * filtered here, so a listener added twice is told twice.
     */
    private ArrayList m_listeners = new ArrayList();
    /**
     * Login-result listeners, each cast to INsLoginListener by fireNsLoginResultEvent.
     */
    private ArrayList m_loginListeners = new ArrayList();


    /**
     * Agent ID sent in the TKI LOGIN command by tkiLoginReq; set only through enableTKI.
     */
    private String m_agentId;

    private boolean m_enableACD = false;
    private boolean m_enableTKI = false;
    /**
     * True only after a login reply with outcome "0"; OnDisconnect resets it to false.
     */
    private boolean m_bNsLoggedIn;

    /**
     * The ordinals 0, 1 and 2 are the ints passed through setTkiConnState and getTkiConnState, so
     * reordering the constants changes what stored ints mean.
     */
    public enum eSvcConnState {
        eServiceDown,
        eServiceUp,
        eServiceReady
    }

    /**
     * TKI login retries made so far; reset to 0 on any successful client login, on each TKI
     * announcement and when the cap is reached.
     */
    private int tkiRetryCount;
    /**
     * Set to 3 in the constructor; starting from 0 this allows three retries per round.
     */
    private int tkiMaxRetryCount;

    /**
     * Down at construction; an AVAILABLE listing TKI moves Down to Up, and a successful TKI login
     * moves it to Ready. tkiLoginReq sends nothing while it is Down.
     */
    private eSvcConnState m_eTkiConnState;

    public void enableACD(boolean flag) {
        m_enableACD = flag;
    }

    /**
     * Stores the agent ID together with the flag; tkiLoginReq sends whatever agent ID is stored at
     * the time it runs.
     */
    public void enableTKI(boolean flag, String agentId) {
        m_enableTKI = flag;
        m_agentId = agentId;
    }

    /**
     * Takes an ordinal of eSvcConnState: 2 gives eServiceReady, and a value outside 0..2 throws
     * ArrayIndexOutOfBoundsException from the values() lookup.
     */
    public void setTkiConnState(int connStateVal){
        this.m_eTkiConnState = eSvcConnState.values()[connStateVal];
    }

    /**
     * Callers compare the result against eSvcConnState constants' ordinal(), as tkiLoginReq and
     * the availability handler do.
     */
    public int getTkiConnState(){
        return this.m_eTkiConnState.ordinal();
    }
    public void setTkiRetryCount(int value) {
        this.tkiRetryCount = value;
    }

    public int getTkiRetryCount(){
        return this.tkiRetryCount;
    }

    public boolean isACDEnabled() {
        return m_enableACD;
    }

    public boolean isTKIEnabled() {
        return m_enableTKI;
    }

    public String getAgentId() {
        return m_agentId;
    }

    public String getUser() {
        return m_connectInfo.GetUser();
    }

    public String getPassword() {
        return m_connectInfo.GetPwd();
    }

    public boolean isNsLoggedIn() {
        return m_bNsLoggedIn;
    }

    /**
     * Salt from the last successful secure login reply, empty until one arrives; Login copies the
     * value held at call time into its request.
     */
    private String m_strSalt = "";

    /**
     * State for one subscribed service: its name, its own listener list without duplicates, and
     * whether the client is logged in to it.
     */
    class ClientSubscription
    {
        private String m_strServiceName;
        private ArrayList m_listeners = new ArrayList();

        public ClientSubscription(String strServiceName)
        {
            m_strServiceName = strServiceName;
            m_bLogin = false;
        }

        private boolean m_bLogin;
        public String getServiceName()
        {
            return m_strServiceName;
        }

        public boolean isLogin ()
        {
            return m_bLogin;
        }
        public void setLogin (boolean value)
        {
            // Logs the old and new value so login transitions for each service can be followed.
            NsSocket.log.info("SetLogin:Service=" + m_strServiceName + " Login=" + m_bLogin + "->" + value);
            m_bLogin = value;
        }
        public void AddDelegate(IClientConnectionListener listener)
        {
            // The contains check keeps listenerCount equal to the number of distinct listeners,
            // which RemoveSubscription uses to decide when to log out.
            if (!m_listeners.contains(listener))
                m_listeners.add(listener);
        }

        public void RemoveDelegate(IClientConnectionListener listener)
        {
            m_listeners.remove(listener);
        }

        /**
         * Tells each listener, in the order added, this service's name and the new state.
         */
        public void fireEvent(boolean bConnected)
        {
            for( int i=0;i<m_listeners.size();i++)
            {
                IClientConnectionListener listener = (IClientConnectionListener)m_listeners.get(i);
                listener.OnClientConnectionChanged(m_strServiceName, bConnected);
            }
        }
        public int listenerCount()
        {
            return m_listeners.size();
        }
    }
    /**
     * One subscription per service name; the availability handler only logs in to services with an
     * entry here, DSS, INDSS and others through direct lookup and ACD and TKI through acdLoginReq
     * and tkiLoginReq.
     */
    private Map<String, ClientSubscription> m_subscriptionList= new HashMap<String, ClientSubscription>();
    /**
     * Local services by name; told of a successful login via OnLoginToNetServer and closed on
     * disconnect.
     */
    private Map<String, NsService> m_localServices = new HashMap<String, NsService>();

    /**
     * Registers the three event handlers with the socket, then starts TKI in the Down state with
     * zero retries and a cap of three.
     */
    public NsClient(INsConnectInfo connectInfo)
    {
        super(connectInfo);

        RegisterEventHandler("AVAILABLE", new IMessageHandler()
        {
            public void OnMessageReceived(NsMessage msg)
            {
                OnAvailableServicesEvent(msg);
            }
        });
        RegisterEventHandler("UNAVAILABLE", new IMessageHandler()
        {
            public void OnMessageReceived(NsMessage msg)
            {
                OnUnAvailableServicesEvent(msg);
            }
        });
        RegisterEventHandler("LOGOUT", new IMessageHandler()
        {
            public void OnMessageReceived(NsMessage msg)
            {
                OnServiceLogoutEvent(msg);
            }
        });
        m_bNsLoggedIn = false;
        this.m_eTkiConnState = eSvcConnState.eServiceDown;
        this.tkiRetryCount = 0;
        this.tkiMaxRetryCount = 3;
    }
    /**
     * Creates the subscription the first time a name is seen and attaches the listener; a null or
     * empty name does nothing, and a null listener still creates the entry. No login is sent here;
     * it follows when an AVAILABLE event lists the service. Runs under the same object lock as the
     * availability handler.
     */
    public void AddSubscription(String strService, IClientConnectionListener listener)
    {
        synchronized(this){
            if((strService!= null) && (strService.length() > 0))
            {
                if(m_subscriptionList.containsKey(strService) == false)
                {
                    log.info("AddSubscription:" + strService);

                    m_subscriptionList.put(strService, new NsClient.ClientSubscription(strService));
                }
                if(listener != null)
                {
                    NsClient.ClientSubscription subscr = m_subscriptionList.get(strService);
                    if(subscr != null)
                    {
                        subscr.AddDelegate(listener);
                    }
                }
            }
        }

    }

    /**
     * Detaches the listener and, once none is left, drops the entry and sends a client logout.
     * Example: with two listeners on "ACD", removing one keeps the entry; removing the second
     * deletes it and logs out of ACD. A null listener removes nothing but still triggers the
     * logout if the entry already had zero listeners.
     */
    public void RemoveSubscription(String strService, IClientConnectionListener listener)
    {
        if((strService!= null) && (strService.length() > 0))
        {
            if(m_subscriptionList.containsKey(strService) == true)
            {
                if(listener != null)
                {
                    NsClient.ClientSubscription subscr = m_subscriptionList.get(strService);
                    if(subscr != null)
                    {
                        subscr.RemoveDelegate(listener);
                    }
                }
                // Only drop the subscription once no listener is left
                if(m_subscriptionList.get(strService).listenerCount() == 0)
                {
                    m_subscriptionList.remove(strService);
                    log.info("RemoveSubscription:" + strService);

                    ReqClientLogout req = new ReqClientLogout(strService);
                    this.Send(req);
                }
            }
        }

    }

    /**
     * Sends the secure login as "CLIENT" with OnSecureLoginRsp as the reply handler; returns
     * whether the send succeeded, and when it did not, tells login listeners of the failure at
     * once.
     */
    public boolean SecureLogin()
    {
        boolean sent = false;

        ReqNsSecureLogin req = new ReqNsSecureLogin("CLIENT");
        if (SendRequest(req, new IMessageHandler() { public void OnMessageReceived(NsMessage msg)
        {
            OnSecureLoginRsp(msg);
        } }))
        {
            sent = true;
        }
        else
        {
            fireNsLoginResultEvent(false, "Failed to send secure Login request.");
        }

        return sent;
    }

    /**
     * Builds the login from the connect info plus the stored salt, so it depends on a successful
     * secure login reply having set m_strSalt; the reply goes to OnNsLoginRsp.
     */
    public boolean Login()
    {
        boolean sent = false;

        ReqNsLogin req = new ReqNsLogin(getUser(), this.getPassword());
        req.setExtension(m_connectInfo.GetExtension());
        req.setSalt(m_strSalt);

        if (SendRequest(req, new IMessageHandler() { public void OnMessageReceived(NsMessage msg)
        {
            OnNsLoginRsp(msg);
        } }))
        {
            sent = true;
        }
        else
        {
            fireNsLoginResultEvent(false, "Failed to send login request.");
        }

        return sent;
    }

    /**
     * Runs the base connect, then blocks the calling thread on this object's monitor for at most
     * 5000 ms until OnSecureLoginRsp notifies. Any exception, including interruption, is
     * swallowed, so the method returns whether or not a salt arrived.
     */
    public void OnConnect()
    {
        super.OnConnect();

        try{
            synchronized(this)
            {
                // Sent under the lock that the response's notify takes, so the notify cannot come
                // before this wait.
                SecureLogin();
                // Wait for the secure login response to deliver the salt
                this.wait(5000L);
            }
        }
        catch(Exception ex)
        {
        }
    }
    /**
     * Clears the NS login flag, marks every subscription logged out, tells subscription and
     * connection listeners of the loss unless the socket is exiting, closes each local service,
     * and only then runs the base disconnect.
     */
    public void OnDisconnect()
    {
        m_bNsLoggedIn = false;
        if( (m_subscriptionList != null) && (m_subscriptionList.size() > 0)  )
        {
            Iterator<Map.Entry<String,ClientSubscription>> it = m_subscriptionList.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String,ClientSubscription> pairs = it.next();
                // Resetting the flag lets the next AVAILABLE event log in again, since every login
                // path skips services already marked logged in.
                pairs.getValue().setLogin(false);
                if (isExiting() == false)
                {
                    pairs.getValue().fireEvent(false);
                }
            }
        }
        if (isExiting() == false)
        {
            fireEvent(false);
        }

        // Each local service is closed but stays registered, so a later successful login calls
        // OnLoginToNetServer on the same objects.
        if( (m_localServices != null) & (m_localServices.size() > 0)  )
        {
            Iterator<Map.Entry<String, NsService>> it = m_localServices.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, NsService> pairs = it.next();
                pairs.getValue().close();
            }
        }


        super.OnDisconnect();
    }


    /**
     * Outcome "0" stores the salt, wakes the thread waiting in OnConnect and tells connection
     * listeners the link is up; any other outcome, or a null or other reply type, reports a login
     * failure and closes the socket.
     */
    public void OnSecureLoginRsp(NsMessage confMsg)
    {
        if (confMsg != null && confMsg instanceof RspNsSecureLogin)
        {
            RspNsSecureLogin msg = (RspNsSecureLogin) confMsg;
            if (msg.getOutcome().compareTo("0") == 0)
            {
                // Stored before the notify so the thread woken in OnConnect resumes with the new
                // salt in place.
                m_strSalt = msg.getSalt();
                log.info(m_strSalt);
                try{
                    synchronized(this)
                    {
                        this.notify();
                    }
                }
                catch(Exception ex)
                {
                }

                // fireEvent on an empty list does nothing; the check only keeps the debug line
                // from being logged when no one is listening.
                if(m_listeners.size()>0)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Calling NsConnect delegate(s)");
                    }
                    fireEvent(true);
                }

            }
            else
            {
                fireNsLoginResultEvent(false, "Secure login failed, error = " + msg.getOutcome());
                Close();
            }
        }
        else
        {
            fireNsLoginResultEvent(false, "Timeout waiting for secure login response.");
            Close();
        }
    }
    /**
     * Handles client login replies for ACD, TKI, DSS/INDSS and other services. An outcome starting
     * with '0' marks the subscription logged in and fires its listeners; an outcome containing
     * "Unknown agent ID" schedules a retry on a new Timer after 5000 ms. Replies for services with
     * no subscription are ignored.
     */
    public void OnClientLoginRsp(NsMessage confMsg) {
        if (confMsg != null && confMsg instanceof RspClientLogin) {
            final RspClientLogin rsp = (RspClientLogin) confMsg;
            if(log.isTraceEnabled()) {
                log.trace(String.format("Service login: %s %s", rsp.getService(), confMsg.getVerb()));
            }
            ClientSubscription clnt = m_subscriptionList.get(rsp.getService());
            if (clnt != null) {
                if (rsp.getOutcome().charAt(0) == '0') {
                    clnt.setLogin(true);
                    clnt.fireEvent(true);
                    // A successful login always resets the retry count; a TKI login marks TKI ready.
                    this.tkiRetryCount =0;
                    if (clnt.getServiceName().equals("TKI"))
                        this.setTkiConnState(eSvcConnState.eServiceReady.ordinal());
                } else {
                    if (rsp.getOutcome().contains("Unknown agent ID")) {
                          // The retry runs on the instance returned by
                          // NTServerPlugin.getNsClientInstance(), not necessarily this object, and
                          // always retries TKI, whichever service failed.
                          new Timer().schedule(new TimerTask(){
                              public void run() {
                                  NTServerPlugin.getNsClientInstance().retryTkiLoginrequest(rsp);
                              }
                          }, 5000);
                    }

                    log.warn("ClientLogin failed - result = " + rsp.getOutcome());
                }
            }
        }
    }

    /**
     * Retries the TKI login until the count reaches the cap: with a cap of 3, calls raise the
     * count to 1, 2 and 3 and send a request each time, and the fourth call logs the limit and
     * resets the count to 0 without sending.
     */
    public void retryTkiLoginrequest(RspClientLogin response){
        if(this.tkiRetryCount < this.tkiMaxRetryCount) {
            this.tkiRetryCount = this.tkiRetryCount + 1;
            log.warn("Retry TKI LOGIN count " + tkiRetryCount );
            tkiLoginReq("TKI");
        }else{
            log.warn("Retry TKI LOGIN Reached the limit " + tkiRetryCount );
            this.tkiRetryCount =0;
        }

    }

    /**
     * Outcome "0" marks the client logged in, tells each local service, asks for
     * service-availability notices, starts keep-alive and reports success. Outcome "C" means the
     * user is unknown, so a new-user request is sent and OnNewUserRsp calls Login again. Any other
     * outcome, or a null or other reply type, reports failure and closes.
     */
    public void OnNsLoginRsp(NsMessage msg)
    {
        if (msg != null && msg instanceof RspNsLogin)
        {
            RspNsLogin rsp = (RspNsLogin) msg;
            if(log.isDebugEnabled())
            {
                log.debug("NsLoginRsp - Outcome=(" + rsp.getOutcome() + ")");
            }
            if (rsp.getOutcome().compareTo("0") == 0)
            {
                m_bNsLoggedIn = true;

                // Local services are told of the login before the availability request goes out.
                Iterator<Map.Entry<String, NsService>> it = m_localServices.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<String, NsService> pairs = it.next();
                    pairs.getValue().OnLoginToNetServer();
                }

                ReqNotifyAvailableServices req = new ReqNotifyAvailableServices();

                // The reply is only logged on failure; success is reported to login listeners
                // without waiting for it.
                SendRequest(req, new IMessageHandler() { public void OnMessageReceived(NsMessage msg)
                {
                    OnNotifyAvailableServicesRsp(msg);


                } });
                StartKeepAlive();


                fireNsLoginResultEvent(true, "");
            }
            else if (rsp.getOutcome().compareTo("C") == 0)
            {
                if(log.isDebugEnabled())
                {
                    log.debug("User " + getUser() + " not in database.");
                }

                ReqNsNewUser req = new ReqNsNewUser(getUser(), getPassword());
                SendRequest(req, new IMessageHandler()
                {
                    public void OnMessageReceived(NsMessage msg)
                    {
                        OnNewUserRsp(msg);
                    }
                });
            }
            else
            {
                log.warn("NsLogin failed - result = " + rsp.getOutcome());
                fireNsLoginResultEvent(false, "Login failed, error = " + rsp.getDescription());
                Close();
            }
        }
        else
        {
            fireNsLoginResultEvent(false, "Timeout waiting for login response.");
            Close();
        }
        // Wakes one thread waiting on this object's monitor on every path, including the new-user
        // branch.
        synchronized (this)
        {
            notify();
        }
    }
    /**
     * Sends a client login only when the service is subscribed and not yet logged in; the reply
     * goes to OnClientLoginRsp.
     */
    public void acdLoginReq(String strService )
    {
        ClientSubscription client = m_subscriptionList.get(strService);
        if(client != null)
        {
            if(client.isLogin() == false)
            {
                if( log.isTraceEnabled() ) {
                    log.trace( String.format( "Logging in %s", strService ) );
                }
                ReqClientLogin req = new ReqClientLogin(strService);
                SendRequest(req, new IMessageHandler()	{	public void OnMessageReceived(NsMessage msg)								{
                    OnClientLoginRsp(msg);
                }});
            }
        }
    }

    /**
     * Like acdLoginReq, but sends a TKI "LOGIN" command carrying the agent ID, and only when the
     * TKI state is not Down; while Down nothing is sent until an AVAILABLE event moves the state
     * to Up.
     */
    public void tkiLoginReq(String strService )
    {
        ClientSubscription client = m_subscriptionList.get(strService);
        if(client != null)
        {
            if(client.isLogin() == false)
            {
                if( log.isTraceEnabled() ) {
                    log.trace( String.format( "Logging in %s", strService ) );
                }
                if(this.getTkiConnState() != eSvcConnState.eServiceDown.ordinal())
                {
                    ReqTkiCmd req = new ReqTkiCmd("LOGIN", 0, 0, m_agentId);

                    SendRequest(req, new IMessageHandler() {
                        public void OnMessageReceived(NsMessage msg) {
                            OnClientLoginRsp(msg);
                        }
                    });
                }
            }
        }
    }

    /**
     * Walks the announced services under the object lock. ACD logs in when enabled; TKI moves Down
     * to Up, resets retries and logs in when enabled; OCP sends a connected notice to the plugin
     * without logging in; any other subscribed service not yet logged in gets a client login. DSS
     * and INDSS are held back and handled after the loop.
     */
    public void OnAvailableServicesEvent(NsMessage msg)
    {
        if (log.isDebugEnabled())
        {
            log.debug("OnAvailableServicesEvent()");
        }

        synchronized(this)
        {
            if (msg instanceof  EvtAvailableServices)
            {
                final EvtAvailableServices evntMsg = (EvtAvailableServices)msg;
                String[] strServices = evntMsg.getServices();
                if(strServices != null)
                {
                    // Example: for [DSS, INDSS, ACD], DSS sets "DSS" and INDSS then overwrites it,
                    // so only INDSS is logged in; for [INDSS, DSS], the stored "INDSS" is kept.
                    String dssService = "";

                    for(int i=0;i<strServices.length;i++)
                    {
                        final String strService = strServices[i];
                        if (strService.equals("DSS"))
                        {
                            // An INDSS service is equivalent to a regular DSS service.
                            // If both are available, then we only want to login to the INDSS service
                            if (!dssService.equals("INDSS"))
                            {
                                dssService = "DSS";
                            }
                            continue;
                        }

                        if (strService.equals("INDSS"))
                        {
                            dssService = "INDSS";
                            continue;
                        }

                        if (strService.equals("ACD"))
                        {
                            if (log.isDebugEnabled())
                            {
                                log.debug("Service=" + strService + " enableACD=" + m_enableACD);
                            }
                            if (m_enableACD)
                                acdLoginReq(strService);
                        }
                        else if (strService.equals("TKI")){
                            if (log.isDebugEnabled()) {
                                log.debug("Service=" + strService );

                            }
                            if(this.getTkiConnState() == eSvcConnState.eServiceDown.ordinal()){
                                setTkiConnState(eSvcConnState.eServiceUp.ordinal());
                            }

                            // Resetting on each TKI announcement gives a fresh round of retries
                            // after the service comes back.
                            this.tkiRetryCount = 0;
                            if (m_enableTKI) {
                                tkiLoginReq(strService);
                            }
                        }
                        //OCP Service info update.
                        else if (strService.equals("OCP")){

                            try {
                                // The plugin receives connected=true with info "OCP_SERVICE" under
                                // its LEVEL2_RECONNECT event.
                                JSONObject details = new JSONObject();
                                details.put("connected", true);
                                details.put("info", "OCP_SERVICE");

                                NTServerPlugin.getInstance().notifyEvent(NTServerPlugin.LEVEL2_RECONNECT, "", details);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // we will try to login to any other service that uses the IClientConnectionListener interface
                            if (log.isDebugEnabled())
                            {
                                log.debug("Service=" + strService);
                            }
                            ClientSubscription client = m_subscriptionList.get(strService);
                            if(client != null)
                            {
                                if(client.isLogin() == false)
                                {
                                    if( log.isTraceEnabled() ) {
                                        log.trace( String.format( "Logging in %s", strService ) );
                                    }
                                    ReqClientLogin req = new ReqClientLogin(strService);
                                    SendRequest(req, new IMessageHandler()	{	public void OnMessageReceived(NsMessage msg)								{
                                        OnClientLoginRsp(msg);
                                    }});
                                }
                            }
                        }
                    }

                    // Still empty means neither DSS nor INDSS was announced.
                    if (!dssService.isEmpty())
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Service=" + dssService);
                        }
                        ClientSubscription client = m_subscriptionList.get(dssService);
                        if(client != null)
                        {
                            if(client.isLogin() == false)
                            {
                                if( log.isTraceEnabled() ) {
                                    log.trace( String.format( "Logging in %s", dssService ) );
                                }
                                ReqClientLogin req = new ReqClientLogin(dssService);
                                SendRequest(req, new IMessageHandler()	{	public void OnMessageReceived(NsMessage msg)								{
                                    OnClientLoginRsp(msg);
                                }});
                            }
                        }
                    }
                }
            }
        }
        if (log.isDebugEnabled())
        {
            log.debug("OnAvailableServicesEvent()");
        }
    }


    /**
     * Only OCP leads to an action, a connected=false notice to the plugin; other services are only
     * logged, and subscription login flags change only on LOGOUT or disconnect.
     */
    public void OnUnAvailableServicesEvent(NsMessage msg)
    {
        if (log.isDebugEnabled())
        {
            log.debug("OnUnAvailableServicesEvent()");
        }
        synchronized(this)
        {
            if (msg instanceof  EvtUnAvailableServices)
            {
                EvtUnAvailableServices evntMsg = (EvtUnAvailableServices)msg;
                String[] strServices = evntMsg.getServices();
                if(strServices != null)
                {

                    for(int i=0;i<strServices.length;i++)
                    {
                        final String strService = strServices[i];
                        //OCP Service info update.
                        if (strService.equals("OCP")){
                            try {
                                JSONObject details = new JSONObject();
                                details.put("connected", false);
                                details.put("info", "OCP_SERVICE");
                                NTServerPlugin.getInstance().notifyEvent(NTServerPlugin.LEVEL2_RECONNECT, "", details);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (log.isDebugEnabled())
                        {
                            log.debug("Service=" + strService);
                        }

                    }
                }
            }
        }
    }

    /**
     * Marks the named service logged out and tells its listeners, so the next AVAILABLE listing it
     * logs in again.
     */
    public void OnServiceLogoutEvent(NsMessage msg)
    {
        ClientSubscription clnt = m_subscriptionList.get(msg.getService());
        if(clnt != null)
        {
            clnt.setLogin(false);
            clnt.fireEvent(false);
        }
    }

    /**
     * A non-"0" outcome is only logged; the session carries on.
     */
    public void OnNotifyAvailableServicesRsp(NsMessage msg)
    {
        if (msg != null && msg instanceof RspNotifyAvailableServices)
        {
            RspNotifyAvailableServices rsp = (RspNotifyAvailableServices)msg;
            if (rsp.getOutcome().compareTo("0") != 0)
            {
                log.warn("Failed to register for available services - " + rsp.getOutcome());
            }
        }
    }
    /**
     * On success calls Login again, which sends the stored salt; a failed outcome, or a null or
     * other reply type, reports failure and closes.
     */
    public void OnNewUserRsp(NsMessage msg)
    {
        if (msg != null && msg instanceof RspNsNewUser)
        {
            RspNsNewUser rsp = (RspNsNewUser)msg;
            if (rsp.getOutcome().compareTo("0") == 0)
            {
                //Now try to login
                Login();
            }
            else
            {
                log.warn("Fail to create user[" + getUser() +"] - Outcome=" + rsp.getOutcome());
                fireNsLoginResultEvent(false, "Failed to create user, error = " + rsp.getOutcome());
                Close();
            }
        }
        else
        {
            fireNsLoginResultEvent(false, "Timeout creating user");
            Close();
        }
    }

    /**
     * Registering under an existing name replaces the earlier service.
     */
    public void RegisterLocalService(String strServiceName, NsService nsService)
    {
        m_localServices.put(strServiceName, nsService);
    }
    public void UnregisterLocalService(String strServiceName)
    {
        m_localServices.remove(strServiceName);
    }
    /**
     * Unlike subscription listeners, the same listener can be added more than once.
     */
    public void AddDelegateNsConnectionChanged(IConnectionListener listener)
    {
        if(listener != null)
            m_listeners.add(listener);
    }
    public void RemoveDelegateNsConnectionChanged(IConnectionListener listener)
    {
        if(listener != null)
            m_listeners.remove(listener);
    }
    /**
     * Tells connection listeners in the order added; called with true after a successful secure
     * login and false on disconnect unless exiting.
     */
    public void fireEvent(boolean bConnected)
    {
        for( int i=0;i<m_listeners.size();i++)
        {
            IConnectionListener listener = (IConnectionListener)m_listeners.get(i);
            listener.OnNetServerConnectionChanged(bConnected);
        }
    }
    public void AddDelegateNsLoginResult(INsLoginListener listener)
    {
        if(listener != null)
            m_loginListeners.add(listener);
    }

    public void RemoveDelegateNsLoginResult(INsLoginListener listener)
    {
        if(listener != null)
            m_loginListeners.remove(listener);
    }
    /**
     * Tells each login listener the result; strError is empty on success.
     */
    public void fireNsLoginResultEvent(boolean bLogin, String strError)
    {
        for( int i=0;i<m_loginListeners.size();i++)
        {
            INsLoginListener loginListener = (INsLoginListener)m_loginListeners.get(i);
            loginListener.OnNetServerLoginResult(bLogin, strError);
        }
    }
}

/*
 * Keeps a framed TCP connection: each message is a 4-byte length made by BitConverter, followed by
 * the ASCII text. Open connects and starts run on a reader thread, which parses each body through
 * MsgFactory and routes it by message type. "CF" confirmations go to the one-shot handler stored
 * under their invoke id, "AE" events go to every handler listed for their verb, and all other
 * messages go to the handler registered for their service; OnMessageReceived is the fallback and
 * answers KEEPALIVE. NsTimer drives timeouts: positive ids are pending requests that end as
 * RspNsWaitTimeout, and negative ids are reconnect and keep-alive. Close tears down the socket,
 * and OnDisconnect then fails the pending requests and may schedule a reconnect.
 */
package com.renvovia.plugins.ntsvr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class NsSocket implements IMessageHandler, ITimeoutListener, Runnable {
  /**
   * Sent as raw text, not as a built message, in reply to a KEEPALIVE.
   */
  public static final String KEEPALIVEACK_MSG = "SERVICE,KEEPALIVEACK";
  /**
   * Period of the keep-alive timer; every successful send restarts it, so a ping goes out only
   * after this long with no outgoing traffic.
   */
  public static final int KEEP_ALIVE_INTERVAL = 120000; 
  /**
   * Bodies of this length or more are read and discarded instead of being parsed.
   */
  public static final int MAX_BUFFER_LENGTH   = 1048575;
  public static final int READ_TIMEOUT        = 5000;  


  Socket                                        m_nsSocket;
  /**
   * Serializes writes, so the length prefix and the body of two messages can't interleave on the
   * stream.
   */
  private final Object                          m_sendLock        = new Object();
  private DataOutputStream                      m_outputStream;

  private Thread                                m_readerThread;

  /**
   * Set by stop; while it is true, no reconnect timer is scheduled.
   */
  boolean                                       m_bExiting;
  /**
   * Loop flag of the reader thread; when it is already false after a read error, the reader does
   * not call Close again.
   */
  boolean                                       m_bKeepReading;
  boolean                                       m_bKeepAliveStart;
  /**
   * Static, so invoke ids are shared by every instance; see nextInvokeID.
   */
  public static int                             _nInvokeId        = 1;  
  /**
   * Reconnect is scheduled only after setRelogin(true).
   */
  private boolean m_bRetryLogin = false;
  private static ConnectivityManager connectityManager = null;
  /**
   * -1 makes checkNetwork look at the active network instead of a specific type.
   */
  private int m_connectedNetType = -1;
  /**
   * Ping timeouts since the last successful Open; a reply to a ping does not reset it.
   */
  private int m_pingFailCnt = 0;
  
  Thread                                        m_mainThread;
  protected INsConnectInfo                      m_connectInfo;
  protected String m_lastErrorMessage = "";
  
  /**
   * Invoke id to one-shot reply handler, guarded by this object's monitor.
   */
  private Map<Integer, IMessageHandler>         m_confirmHandlers;
  /**
   * Verb to the list of event handlers.
   */
  protected Map<String, ArrayList>      m_eventHandlers;
  /**
   * Service name to its single request handler.
   */
  protected Map<String, IMessageHandler>        m_requestHandlers;

  // Loggers
  static final Logger                           log               = Logger
                                                                      .getLogger(NsSocket.class);

  /**
   * Only creates the MsgFactory singleton; the maps and connect info stay unset.
   */
  public NsSocket() {
    MsgFactory.getInstance();
  }

  public NsSocket(final INsConnectInfo connectInfo) {
    MsgFactory.getInstance();
    m_connectInfo = connectInfo;
    m_bExiting = false;    
    m_confirmHandlers = new HashMap<Integer, IMessageHandler>();
    m_eventHandlers = new HashMap<String, ArrayList>();
    m_requestHandlers = new HashMap<String, IMessageHandler>();
    m_bKeepAliveStart = false;
  }

  public boolean start() {
    return Open();
  }

  public void stop() {
    // Set before Close, so the OnDisconnect that Close runs schedules no reconnect.
    m_bExiting = true;
    Close();
  }

  public void OnConnect() {
    if (log.isInfoEnabled()) {
      log.info("Socket connected.");
    }
  }

  public void OnDisconnect() {
    try{
      // Stops the keep-alive first, so no ping is sent on a dropped connection.
      StopKeepAlive();
      m_bKeepReading = false;
    
      try{
        synchronized(this) { 
        Iterator it = m_confirmHandlers.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry pairs = (Map.Entry) it.next();
          // popTimer gives back the request that SendRequest stored with the timer. When no timer
          // exists (for example after a failed write), no timeout is delivered. The handlers run
          // while this object's monitor is held.
          NsMessage req = (NsMessage) NsTimer.getInstance().popTimer(
              (Integer) (pairs.getKey()));
          if (req != null && pairs.getValue() != null) {
            RspNsWaitTimeout rsp = new RspNsWaitTimeout(req.getService(), req
                .getVerb(), (Integer) (pairs.getKey()), req.getClientID());
            if (rsp != null) {
              ((IMessageHandler) pairs.getValue()).OnMessageReceived(rsp);
            }
          }
        }
        }
      } catch (final Exception ex ){
        if (log.isInfoEnabled()) {
          log.info(String.format("Exception in Disconnect cleanup : %s", ex.getMessage()));
        }
      }
      
      // Same rule as in Open: reconnect only when retry is on and stop was not called.
      if (!m_bExiting && m_bRetryLogin) {
        // -2: reconnect timer
        NsTimer.getInstance().addTimer(NsTimer.NSSOCKET_RECONNECT_TIMER_ID,
            m_connectInfo.GetRetryInterval(), null, this);
      }
      if (log.isInfoEnabled()) {
        log.info("Socket disconnected.");
      }
    } catch (final Exception ex1) {
      if (log.isInfoEnabled()) {
        log.info(String.format("Exception in Disconnect: %s", ex1.getMessage()));
      }
    }
  }

  public String getNetServerIp() {
    return m_connectInfo.GetIpAddress();
  }

  public int getNetServerPort() {
    return m_connectInfo.GetPortNumber();
  }

  protected boolean isExiting() {
    return m_bExiting;
  }

  public void setRelogin(final boolean flag) {
    // Turning retry off also cancels a reconnect that is already scheduled.
    if (!flag) {
      NsTimer.getInstance().removeTimer(NsTimer.NSSOCKET_RECONNECT_TIMER_ID);
    }
    m_bRetryLogin = flag;
  }
  
  /**
   * Returns true once connected. On any failure it stores a readable error, notifies the plugin
   * with connected=false, may schedule a reconnect, and returns false.
   */
  public boolean Open() {
    boolean result = false;
    if (log.isInfoEnabled()) {
      log.info("Open(" + getNetServerIp() + "," + getNetServerPort() + ")");      
    }
    
    try {
      m_nsSocket = new Socket();
      // The wait timeout also bounds the connect attempt.
      m_nsSocket.connect(new InetSocketAddress(getNetServerIp(), getNetServerPort()), m_connectInfo.GetWaitTimeout());
      m_pingFailCnt = 0;
      m_outputStream = new DataOutputStream(m_nsSocket.getOutputStream());
      // The reader thread runs this object's run method.
      m_readerThread = new Thread(this);
      m_readerThread.start();
      this.OnConnect();
      return true;
    } catch (final NoRouteToHostException se) {
      m_lastErrorMessage = "Host not found";
    } catch (final ConnectException se) {
      m_lastErrorMessage = "Connection timeout";
    } catch (final PortUnreachableException pue) {
      m_lastErrorMessage = "Port unreachable";
    } catch (final SocketException se) {
        m_lastErrorMessage = se.getMessage();
    } catch (final Exception ex) {
      m_lastErrorMessage = ex.getMessage();
    }

    try {
      log.warn("Socket connect error - "+m_lastErrorMessage);
      JSONObject details = new JSONObject();
      details.put("connected", false);
      details.put("info", m_lastErrorMessage);
      NTServerPlugin.getInstance().notifyEvent(NTServerPlugin.LEVEL2_RECONNECT, "", details);
    } catch (final Exception ex1) {
    }      
    // With a null socket, Send refuses to write and Close does nothing.
    m_nsSocket = null;
    if (!m_bExiting && m_bRetryLogin) {
      NsTimer.getInstance().addTimer(NsTimer.NSSOCKET_RECONNECT_TIMER_ID, m_connectInfo.GetRetryInterval(), null, this);
    }
    return result;
  }

  /**
   * Shutting down input makes the reader's blocked readFully fail with an IOException. When
   * m_nsSocket is already null, the call does nothing and returns true; it returns false only when
   * teardown throws.
   */
  public synchronized boolean Close() {
    boolean result = false;
    try {
      if (m_nsSocket != null) {
        m_nsSocket.shutdownOutput();
        m_nsSocket.shutdownInput(); 
        m_nsSocket.close();
        m_nsSocket = null;
        OnDisconnect();
      }
      result = true;
    }
    catch (final IOException se) {
      log.warn("Close() error - "+se.getMessage());
      // Pending requests are failed even when the teardown itself fails.
      OnDisconnect();
      m_nsSocket = null;
    }
    return result;
  }

  public boolean SendRequest(final int iInvokeID, final NsMessage req,
      final IMessageHandler listener) {
    boolean result = false;
    // The id is set before toString, so it is part of the sent text.
    req.setInvokeID(iInvokeID);
    String strMsg = req.toString();
    if (listener != null) {
      // The handler is registered before the write, so even a very fast reply finds it. The timer
      // follows the write, so a failed write gets no timeout from OnDisconnect (a reply that comes
      // before the timer leaves it to expire with no listener).
      RegisterConfirmHandler(req.getInvokeID(), listener);
    }
    if (Send(strMsg.length(), strMsg)) {
      if (listener != null) {
        // The request is kept with its timer, so a timeout can be built with the request's
        // service, verb and client id.
        NsTimer.getInstance().addTimer(req.getInvokeID(),
            m_connectInfo.GetWaitTimeout(), req, this);
      }
      if (log.isInfoEnabled()) {
        log.info("=> " + strMsg);
      }
      result = true;
    } else if (listener != null) {
      // After a failed write, the handler is removed so it never fires.
      synchronized(this) {
      m_confirmHandlers.remove(req.getInvokeID());
      }
    }
    return result;
  }

  public boolean SendRequest(final NsMessage req,
      final IMessageHandler listener) {
    return SendRequest(nextInvokeID(), req, listener);
  }

  /**
   * Sends a message as it is, with no new invoke id and no reply handler, for example a response
   * to a request.
   */
  public boolean Send(final NsMessage req) {
    boolean result = false;
    String strMsg = req.toString();
    if (Send(strMsg.length(), strMsg)) {
      if (log.isInfoEnabled()) {
        log.info("=> " + strMsg);
      }
      result = true;
    }
    return result;
  }

  /**
   * The prefix is nLength, not a byte count taken from strData, so callers pass strData.length().
   */
  protected boolean Send(final int nLength, final String strData) {
    boolean result = false;
    if (m_nsSocket != null) {
      try {
        synchronized(m_sendLock) {
        if (m_outputStream != null) {
            byte[] msg = BitConverter.toByteArray(nLength);
            m_outputStream.write(msg);
            if (nLength > 0) {
              msg = strData.getBytes("ASCII");
              m_outputStream.write(msg);
            }
            m_outputStream.flush();
            // Each successful write pushes the keep-alive ping back by a full interval.
            if (m_bKeepAliveStart) {
              // -1: keep-alive timer
              NsTimer.getInstance().resetTimer(NsTimer.NSSOCKET_KEEP_ALIVE_TIMER_ID,
                  NsSocket.KEEP_ALIVE_INTERVAL);
            }
            result = true;
          }
        }
      } catch (final IOException se) {
        log.warn("Can't send("+strData+") - "+se.getMessage());
        m_lastErrorMessage = "Socket IO exception";
        // A write failure closes the connection, which fails every pending request through
        // OnDisconnect.
        Close();
      }
    }
    return result;
  }
  
  public String getLastErrorMessage() {
    return m_lastErrorMessage;
  }
  
  /**
   * Only a timeout counts as a failure. With a count of 0, the first timeout makes it 1 and the
   * second makes it 2, and each time a new ping is sent; the third timeout makes it 3, which is
   * above 2, so the connection is closed.
   */
  protected void Ping() {
    SendRequest(new NsMessage("CLIENT", "CHECK", 0, 0), new IMessageHandler() {
      public void OnMessageReceived(final NsMessage msg) {
        if (msg instanceof RspNsWaitTimeout) {
          m_pingFailCnt++;
          if(m_pingFailCnt > 2) {          
            m_bKeepReading = false;
            log.warn("Ping timeout closing socket connection...");
            m_lastErrorMessage = "Server communication lost";
            Close();
          } else {
            Ping();
          }
        }
      }
    });    
  }

  public boolean Update() {
    // With retry on, the close leads to a reconnect, which refreshes the connect info.
    return Close();
  }

  public void RegisterConfirmHandler(final int nInvokeId,
      final IMessageHandler listener) {
    synchronized(this) { 
    m_confirmHandlers.put(nInvokeId, listener);
    }
  }

  private void fireConfirmHandler(final NsMessage msg) {
    // The timer is removed first, so an answered request can't also time out; removing the handler
    // makes it fire at most once, and it is called outside the lock.
    NsTimer.getInstance().removeTimer(msg.getInvokeID());
    IMessageHandler listener = null;
    synchronized(this) {
    listener = m_confirmHandlers.get(msg.getInvokeID());
    m_confirmHandlers.remove(msg.getInvokeID());
    }
    if (listener != null) {
      listener.OnMessageReceived(msg);
    } 
    else {           
      // Reached, for example, when a reply comes after its timeout has already fired.
      log.error("NO listener:"+listener+" InvokeId="+msg.getInvokeID()); 
    }
  }

  /**
   * Lists are created on first use; a listener added twice is called twice.
   */
  public void RegisterEventHandler(final String strVerb,
      final IMessageHandler listener) {
    synchronized(this) {
    ArrayList arList = m_eventHandlers.get(strVerb);
    if (arList != null) {
      arList.add(listener);
    } else {
      arList = new ArrayList();
      arList.add(listener);
      m_eventHandlers.put(strVerb, arList);
    }
    }
  }

  private void fireEventHandler(final NsMessage msg) {
    synchronized(this) {
    // Listeners run while the monitor is held; a verb with no list falls back to
    // OnMessageReceived.
    ArrayList arList = m_eventHandlers.get(msg.getVerb());
    if (arList != null) {
      for (int i = 0; i < arList.size(); ++i) {
        IMessageHandler l = (IMessageHandler) arList.get(i);
        l.OnMessageReceived(msg);
      }
    } else {
      OnMessageReceived(msg);
    }
    }
  }

  public void RegisterRequestHandler(final String strService,
      final IMessageHandler listener) {
    synchronized(this) {
    // One handler per service; a later registration replaces the earlier one.
    m_requestHandlers.put(strService, listener);
    }
  }

  private void fireRequestHandler(final NsMessage msg) {
    IMessageHandler listener = null;
    synchronized(this) {
    listener = m_requestHandlers.get(msg.getService());
    }
    if (listener != null) {
      listener.OnMessageReceived(msg);
    } else {
      OnMessageReceived(msg);
    }
  }

  public void OnTimeout(final int nInvokeID, final Object extraInfo) {
    // Ids from nextInvokeID are always positive, so a positive id is a pending request. Its
    // timeout response is passed through fireConfirmHandler as if the server had replied.
    if (nInvokeID > 0) {
      NsMessage req = (NsMessage) extraInfo;
      if (req != null) {
        RspNsWaitTimeout rsp = new RspNsWaitTimeout(req.getService(), req
            .getVerb(), nInvokeID, req.getClientID());
        if (rsp != null) {
          fireConfirmHandler(rsp);
          return;
        }
      }
      // With no stored request, the handler is dropped without being called.
      synchronized(this) {
      m_confirmHandlers.remove(nInvokeID);
      }
    } else
      switch (nInvokeID) {
      case NsTimer.NSSOCKET_RECONNECT_TIMER_ID:
        if (log.isDebugEnabled()) {
          log.debug("On reconnect timeout");
        }
        // The connect info is refreshed before each reconnect attempt.
        m_connectInfo.Refresh();
        Open();
        break;

      case NsTimer.NSSOCKET_KEEP_ALIVE_TIMER_ID:
        Ping();
        // The keep-alive timer is added again for the next period.
        NsTimer.getInstance().addTimer(NsTimer.NSSOCKET_KEEP_ALIVE_TIMER_ID,
            KEEP_ALIVE_INTERVAL, null, this);
        break;
      }
  }
  
  /**
   * Whether the network of type m_connectedNetType is up; while no type is set, the active network.
   */
  public boolean checkNetwork() {
    // Looked up once and cached in a static field shared by every instance.
    if (connectityManager == null) {
      connectityManager = (ConnectivityManager) NTServerPlugin.getInstance().cordova.getContext()
          .getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    NetworkInfo netInfo = m_connectedNetType < 0 ? connectityManager.getActiveNetworkInfo()
        : connectityManager.getNetworkInfo(m_connectedNetType);
    return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
  }  
  
  @Override
  public void run() {
    try {
      // Set here, on the reader thread, before the loop starts.
      m_bKeepReading = true;
      byte[] bufLength = new byte[4];

      DataInputStream inReader = new DataInputStream(m_nsSocket.getInputStream());
      if (log.isInfoEnabled()) {
        log.info("ReaderThread is running");
      }

      while (m_bKeepReading) {
        inReader.readFully(bufLength, 0, 4);
        int msgLen = BitConverter.fromByteArray(bufLength);
        if (msgLen > 0) {
          // Lengths from 1 up to MAX_BUFFER_LENGTH - 1 are parsed; zero or negative lengths read
          // nothing more, and the next 4 bytes are taken as the next length.
          if (msgLen < NsSocket.MAX_BUFFER_LENGTH) {
            byte[] bufMsg = new byte[msgLen];
            inReader.readFully(bufMsg, 0, msgLen);

            // The whole body has been read, so a message that its parser or handler fails on is
            // dropped and the next one is read as usual.
            try {
              NsMessage msg = MsgFactory.getInstance().Parse(new String(bufMsg, "ASCII"));
              // A null parse result is skipped.
              if(msg != null)
                ProcessInboundMsg(msg);
            } catch (final RuntimeException ex) {
              log.warn("Read socket thread: message dropped: " + ex);
            }
          }
          else
          {
              log.error("Exceeding the Message length on reading of " + msgLen + "bytes !!!");
              // An oversized body is read in pieces and dropped, so the next 4 bytes are the next
              // length.
              byte[] bufSkip = new byte[4096];
              // For msgLen 10000, the loop reads 4096, 4096 and then 1808 bytes.
              for (int nLeft = msgLen; nLeft > 0; nLeft -= bufSkip.length) {
                inReader.readFully(bufSkip, 0, Math.min(nLeft, bufSkip.length));
              }
          }
        }
      }
    } catch (final IOException ex) {
        // Also reached when Close shuts down the socket, because the blocked read then fails.
        log.warn("Read socket thread: io exception: "+ex.getMessage());
        JSONObject details = new JSONObject();
        try {
          details.put("connected", false);
          details.put("info", m_lastErrorMessage);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      NTServerPlugin.getInstance().notifyEvent(NTServerPlugin.LEVEL2_RECONNECT, "", details);
      // Timer -5 is the pending login timeout; if it was still active, the login callback is
      // failed with "command timeout".
      boolean result = NsTimer.getInstance().removeTimer(NsTimer.LOGIN_TIMEOUT);
      if (result) {
        NTServerPlugin.getInstance().notifyCallback(-1, "command timeout", "", NTServerPlugin.getInstance().getLoginCallbackId());
      }
      
      // When Close, OnDisconnect or a failed ping has already cleared the flag, the connection is
      // already being torn down; otherwise the peer or the network ended it, and Close runs the
      // disconnect handling here.
      if (m_bKeepReading) {
        m_lastErrorMessage = "Socket IO exception";
        Close();
      }
    } catch (final Exception ex) {
      // Any other exception ends the reader thread without calling Close.
      log.warn("Read socket thread: exception: "+ex.getMessage());
    }
    if (log.isInfoEnabled()) {
      log.info("ReaderThread exited");
    }
  }

  void ProcessInboundMsg(final NsMessage msg) {
    // Only "CF" and "AE" are checked; every other type is treated as a request.
    if (msg.getMsgType().compareTo("CF") == 0) {
      fireConfirmHandler(msg);
    } else if (msg.getMsgType().compareTo("AE") == 0) {
      fireEventHandler(msg);
    } else {
      fireRequestHandler(msg);
    }
  }
  
  protected void StartKeepAlive() {
    // The flag lets Send restart the keep-alive timer after each write.
    m_bKeepAliveStart = true;
    NsTimer.getInstance().addTimer(NsTimer.NSSOCKET_KEEP_ALIVE_TIMER_ID, KEEP_ALIVE_INTERVAL, null, this);
  }
  
  protected void StopKeepAlive() {
    m_bKeepAliveStart = false;
    NsTimer.getInstance().removeTimer(NsTimer.NSSOCKET_KEEP_ALIVE_TIMER_ID);
  }
  
  @Override
  public void OnMessageReceived(final NsMessage msg) {
    // The verb is compared case-insensitively.
    if (msg.getVerb().equalsIgnoreCase("KEEPALIVE")) {
      if (log.isTraceEnabled())
      {
         log.trace("Sending: "+KEEPALIVEACK_MSG); 
      }
      Send(KEEPALIVEACK_MSG.length(), KEEPALIVEACK_MSG);
    } else {
      log.warn("No handler for: " + msg.toString());
    }
  }

  /**
   * Static and synchronized, so ids are unique across instances and threads. When _nInvokeId is
   * Integer.MAX_VALUE, that value is returned and the counter goes back to 1, so 0 and negative
   * values never come out.
   */
  public synchronized static int nextInvokeID() {
    int nResult = _nInvokeId;
    if (_nInvokeId < Integer.MAX_VALUE) {
      _nInvokeId++;
    } else {
      _nInvokeId = 1;
    }
    return nResult;
  }
  
  public void resetHandlers() {  
    try {
      // Pending request timers stay in NsTimer, so a later timeout finds no listener and is
      // logged.
      m_confirmHandlers.clear();
      m_eventHandlers.clear();
      m_requestHandlers.clear();
    } catch (final Exception ex) {
      if (log.isTraceEnabled()) {
        log.trace(String.format("Exception: %s", ex.getMessage()));
      }
    }
  }  
}

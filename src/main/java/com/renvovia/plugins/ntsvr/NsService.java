/*
 * Represents one named local service on a client connection. The constructor registers the object
 * with NsClient, both as a local service and as the request handler for its name, and with
 * MsgFactory as the message builder for that name. Incoming requests go to OnMessageReceived,
 * which picks an action by verb. Message building goes to BuildMessage, which picks a builder by
 * verb. LOGIN adds the client id to a list and answers with outcome "0", LOGOUT removes the id,
 * and SHUTDOWN closes the client. When the client is already logged in at construction, the
 * service login request goes out at once, and a successful reply records the service id.
 */
package com.renvovia.plugins.ntsvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NsService implements IMessageBuilder, IMessageHandler {

  /**
   * Set to true only by OnServiceLoginRsp, and only when the reply's outcome is "0".
   */
  protected boolean                            m_bLogin          = false;
  protected int                                m_dwServiceId;
  protected String                             m_strServiceName;
  protected NsClient                           m_nsClient;
  /**
   * Ids of logged-in clients, in login order; nothing prevents the same id from appearing twice.
   */
  protected List<Integer>                      m_ClientIdList;
  protected Map<String, IMessageBuilder>       m_requestBuilders;
  protected Map<String, IMessageHandler>       m_requestHandlers;

  static final Logger                          log               = Logger
                                                                     .getLogger(NsService.class);

  public NsService(final String strServiceName, final NsClient nsClient) {
    m_strServiceName = strServiceName;
    m_nsClient = nsClient;
    m_ClientIdList = new ArrayList<Integer>();
    m_requestBuilders = new HashMap<String, IMessageBuilder>();
    m_requestHandlers = new HashMap<String, IMessageHandler>();

    m_nsClient.RegisterLocalService(m_strServiceName, this);
    m_nsClient.RegisterRequestHandler(m_strServiceName, this);

    m_requestBuilders.put("LOGIN", new ReqClientLogin.Builder());
    m_requestBuilders.put("LOGOUT", new ReqClientLogout.Builder());
    m_requestBuilders.put("SHOWWINDOW", new ReqNsShowWindow.Builder());
    m_requestBuilders.put("HIDEWINDOW", new ReqNsHideWindow.Builder());
    m_requestBuilders.put("SHUTDOWN", new ReqNsShutdown.Builder());

    m_requestHandlers.put("LOGIN", new IMessageHandler() {
      public void OnMessageReceived(final NsMessage msg) {
        HandleClientLogin(msg);
      }
    });
    m_requestHandlers.put("LOGOUT", new IMessageHandler() {
      public void OnMessageReceived(final NsMessage msg) {
        HandleClientLogout(msg);
      }
    });
    m_requestHandlers.put("SHOWWINDOW", new IMessageHandler() {
      public void OnMessageReceived(final NsMessage msg) {
        HandleShowWindowReq(msg);
      }
    });
    m_requestHandlers.put("HIDEWINDOW", new IMessageHandler() {
      public void OnMessageReceived(final NsMessage msg) {
        HandleHideWindowReq(msg);
      }
    });
    m_requestHandlers.put("SHUTDOWN", new IMessageHandler() {
      public void OnMessageReceived(final NsMessage msg) {
        HandleShutdownReq(msg);
      }
    });

    // From here on, MsgFactory can call BuildMessage for this service name, and the verb then
    // selects one of the builders above.
    MsgFactory.getInstance().RegisterRequestBuilder(m_strServiceName, this);
    if (m_nsClient.isNsLoggedIn()) {
      OnLoginToNetServer();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    m_nsClient.UnregisterLocalService(m_strServiceName);
  }

  /**
   * Joins the ids with '+', so [3, 7, 12] gives "3+7+12"; an empty list gives null rather than "".
   */
  public String getClientIDListString() {
    String strResult = null;
    if (m_ClientIdList.size() > 0) {
      for (int ii = 0; ii < m_ClientIdList.size(); ii++) {
        if (strResult != null) {
          strResult += '+' + m_ClientIdList.get(ii).toString();
        } else {
          strResult = m_ClientIdList.get(ii).toString();
        }
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("ClientIDList=" + strResult);
    }
    return strResult;
  }

  public void HandleClientLogin(final NsMessage msg) {
    if (log.isDebugEnabled()) {
      log.debug("Add ClientID =" + msg.getClientID());
    }
    // There is no duplicate check, so a client that logs in twice is listed twice.
    m_ClientIdList.add(new Integer(msg.getClientID()));
    // Every login is accepted with outcome "0".
    RspClientLogin rsp = new RspClientLogin(msg, "0");
    rsp.setDescription("Allowed");
    m_nsClient.Send(rsp);
  }

  public void HandleClientLogout(final NsMessage msg) {
    if (log.isDebugEnabled()) {
      log.debug("Remove ClientID =" + msg.getClientID());
    }
    // Passing an Integer object selects remove(Object), so the id is removed by value and not used
    // as an index; only its first occurrence is removed.
    m_ClientIdList.remove(new Integer(msg.getClientID()));
  }

  public void HandleHideWindowReq(final NsMessage msg) {
  }

  public void HandleShowWindowReq(final NsMessage msg) {
  }

  public void HandleShutdownReq(final NsMessage msg) {
    m_nsClient.Close();
  }

  public void OnLoginToNetServer() {
    ReqServiceLogin msg = new ReqServiceLogin(m_strServiceName);
    m_nsClient.SendRequest(msg, new IMessageHandler() {
      public void OnMessageReceived(final NsMessage msg) {
        OnServiceLoginRsp(msg);
      }
    });
  }

  /**
   * A null reply or a reply of another type is ignored without logging.
   */
  public void OnServiceLoginRsp(final NsMessage msg) {
    if ((msg != null) && (msg instanceof RspServiceLogin)) {
      RspServiceLogin rsp = (RspServiceLogin) msg;
      if (rsp.getOutcome().compareTo("0") == 0) {
        m_bLogin = true;
        // The service id is taken from the client id field of the reply.
        m_dwServiceId = msg.getClientID();
      } else {
        log.warn("Failed to register service[" + m_strServiceName
            + "], outcome=" + rsp.getOutcome());
      }
    }
  }

  public NsMessage BuildMessage(final String strMsgType, final String strService, final String strVerb,
      final int dwInvokeId, final int dwClientId, final String strData) {
    // Verbs with no builder yield null.
    IMessageBuilder builder = m_requestBuilders.get(strVerb);
    if (builder != null) {
      return builder.BuildMessage(strMsgType, strService, strVerb, dwInvokeId,
          dwClientId, strData);
    }
    return null;
  }

  /**
   * Only empties the client list; the registrations made in the constructor stay in place.
   */
  public void close() {
    m_ClientIdList.clear();
  }

  public void OnMessageReceived(final NsMessage msg) {
    // Verbs without a handler are logged and otherwise ignored.
    IMessageHandler handler = m_requestHandlers.get(msg.getVerb());
    if (handler != null) {
      handler.OnMessageReceived(msg);
    } else {
      log.warn("unexpected request: " + msg.toString());
    }
  }
}

package com.renvovia.plugins.ntsvr;

/**
 * This message can be sent to the server to determine the configured port
 * numbers on which clients will connect to the server. MESSAGE INCORPORATES:
 * Verb GETPORTS 1 Indicates that the server is to return its configured port
 * numbers to the sender of the request MESSAGE REQUIRES: None
 */
public class ReqNsCfgGetPorts extends NsMessage {
  /**
   * Defines the verb that identifies a ReqNsCfgGetPorts message.
   */
  public static final String VERB = "GETPORTS";

  /**
   * Initializes a new instance of the ReqNsCfgGetPorts class.
   */
  public ReqNsCfgGetPorts() {
    // Targets the NETSERVER_CONFIG service with invoke and client IDs of zero. The base
    // constructor takes service, verb, invoke ID and client ID in that order.
    super("NETSERVER_CONFIG", "GETPORTS", 0, 0);
  }

  /**
   * Initializes a new instance of the ReqNsCfgGetPorts class.
   * 
   * @param strService
   *          The target service for the message.
   * @param strVerb
   *          The command to execute on the server service.
   * @param nInvokeId
   *          A unique ID specific to this message.
   * @param nClientId
   *          A ID specific to the client.
   * @param strData
   *          Itemized list of required data.
   */
  public ReqNsCfgGetPorts(String strService, String strVerb, int nInvokeId,
      int nClientId, String strData) {
    // The verb is always GETPORTS, whatever strVerb holds. strData is not read because this
    // request carries no fields.
    super(strService, "GETPORTS", nInvokeId, nClientId);
  }

  /**
   * Builds an instance of the ReqNsCfgGetPorts class.
   */
  public static class Builder implements IMessageBuilder {
    /**
     * Initializes a new instance of the Builder class.
     */
    public Builder() {
    }

    /**
     * Instantiates a message object based on the verb.
     * 
     * @param strMsgType
     *          The type of message (reply or request).
     * @param strService
     *          The target service for the message.
     * @param strVerb
     *          The command to execute on the server service.
     * @param nInvokeId
     *          A unique ID specific to this message.
     * @param nClientId
     *          A ID specific to the client.
     * @param strData
     *          Itemized list of required data.
     * @return A message object containing the command and required data of this
     *         message.
     */
    @Override
    public NsMessage BuildMessage(String strMsgType, String strService,
        String strVerb, int nInvokeId, int nClientId, String strData) {
      // strMsgType is ignored, so every verb routed here yields a ReqNsCfgGetPorts.
      return new ReqNsCfgGetPorts(strService, strVerb,
          nInvokeId, nClientId, strData);
    }
  }
}

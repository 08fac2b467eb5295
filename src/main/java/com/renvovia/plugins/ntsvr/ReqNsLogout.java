package com.renvovia.plugins.ntsvr;

/**
 * This message can be sent by a client or service to indicate the username and
 * password provided are no longer required. MESSAGE INCORPORATES: Verb LOGOUT 1
 * Request that the netserver renders the username and password invalid MESSAGE
 * REQUIRES: Verb LOGOUT 1 Request that the netserver renders the username and
 * password invalid
 */
public class ReqNsLogout extends NsMessage {

  /**
   * Defines the verb that identifies a ReqNsLogout message.
   */
  public static final String VERB = "LOGOUT";

  /**
   * Initializes a new instance of the ReqNsLogout class.
   * 
   * @param strService
   *          The target service for the message.
   */
  public ReqNsLogout(String strService) {
    // Invoke and client IDs start at zero. The request carries no data fields.
    super(strService, VERB, 0, 0);
  }

  /**
   * Initializes a new instance of the ReqNsLogout class.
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
  public ReqNsLogout(String strService, String strVerb, int nInvokeId,
      int nClientId, String strData) {
    // The verb is always LOGOUT, whatever strVerb holds. strData is not read.
    super(strService, VERB, nInvokeId, nClientId);
  }

  /**
   * Builds an instance of the ReqNsLogout class.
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
      // check to see if the service is a SERVICE
      if (strService.compareTo("SERVICE") == 0) {
        // Only the exact service name SERVICE is routed to ReqServiceLogout. Any other name builds
        // a ReqNsLogout. A null service throws NullPointerException at compareTo.
        return new ReqServiceLogout(strService, strVerb,
            nInvokeId, nClientId, strData);
      } else {
        return new ReqNsLogout(strService, strVerb, nInvokeId,
            nClientId, strData);
      }
    }
  }
}

package com.renvovia.plugins.ntsvr;

/**
 * This message asks the server to shut down. MESSAGE INCORPORATES: Verb
 * SHUTDOWN 1 Indicates that the server is to shutdown MESSAGE REQUIRES: None
 */
public class ReqNsShutdown extends NsMessage {

  /**
   * Defines the verb that identifies a ReqNsShutdown message.
   */
  public static final String VERB = "SHUTDOWN";

  /**
   * Initializes a new instance of the ReqNsShutdown class.
   * 
   * @param strService
   *          The target service for the message.
   */
  public ReqNsShutdown(String strService) {
    // Invoke and client IDs start at zero. The request carries no data fields.
    super(strService, VERB, 0, 0);
  }

  /**
   * Initializes a new instance of the ReqNsShutdown class.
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
  public ReqNsShutdown(String strService, String strVerb, int nInvokeId,
      int nClientId, String strData) {
    // The verb is always SHUTDOWN, whatever strVerb holds. strData is not read.
    super(strService, VERB, nInvokeId, nClientId);
  }

  /**
   * Builds an instance of the ReqNsShutdown class.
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
      // strMsgType is ignored, so every verb routed here yields a ReqNsShutdown.
      return new ReqNsShutdown(strService, strVerb, nInvokeId,
          nClientId, strData);
    }
  }
}

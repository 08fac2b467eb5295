package com.renvovia.plugins.ntsvr;

/**
 * This message can be sent by a client to display the server's window on the
 * desktop. MESSAGE INCORPORATES: Verb SHOWWINDOW 1 Indicates that the server is
 * to show its window MESSAGE REQUIRES: None
 */
public class ReqNsShowWindow extends NsMessage {

  /**
   * Defines the verb that identifies a ReqNsShowWindow message.
   */
  public static final String VERB = "SHOWWINDOW";

  /**
   * Initializes a new instance of the ReqNsShowWindow class.
   * 
   * @param strService
   *          The target service for the message.
   */
  public ReqNsShowWindow(String strService) {
    // Invoke and client IDs start at zero. The request carries no data fields.
    super(strService, VERB, 0, 0);
  }

  /**
   * Initializes a new instance of the ReqNsShowWindow class.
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
  public ReqNsShowWindow(String strService, String strVerb, int nInvokeId,
      int nClientId, String strData) {
    // The verb is always SHOWWINDOW, whatever strVerb holds. strData is not read.
    super(strService, VERB, nInvokeId, nClientId);
  }

  /**
   * Builds an instance of the ReqNsShowWindow class.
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
      // strMsgType is ignored, so every verb routed here yields a ReqNsShowWindow.
      return new ReqNsShowWindow(strService, strVerb,
          nInvokeId, nClientId, strData);
    }
  }
}

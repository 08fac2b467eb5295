package com.renvovia.plugins.ntsvr;

/**
 * This message can be sent to the server to hide the server window from the
 * desktop. MESSAGE INCORPORATES: Verb HIDEWINDOW 1 Indicates that the server is
 * to hide its window MESSAGE REQUIRES: None
 */
public class ReqNsHideWindow extends NsMessage {

  /**
   * Defines the verb that identifies a ReqNsHideWindow message.
   */
  public static final String VERB = "HIDEWINDOW";

  /**
   * Initializes a new instance of the ReqNsHideWindow class.
   * 
   * @param strService
   *          The target service for the message.
   */
  public ReqNsHideWindow(String strService) {
    // Invoke and client IDs start at zero. The request carries no data fields.
    super(strService, "HIDEWINDOW", 0, 0);
  }

  /**
   * Initializes a new instance of the ReqNsHideWindow class.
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
  public ReqNsHideWindow(String strService, String strVerb, int nInvokeId,
      int nClientId, String strData) {
    // The verb is always HIDEWINDOW, whatever strVerb holds. strData is not read.
    super(strService, "HIDEWINDOW", nInvokeId, nClientId);
  }

  /**
   * Builds an instance of the ReqNsHideWindow class.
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
      // strMsgType is ignored, so every verb routed here yields a ReqNsHideWindow.
      return new ReqNsHideWindow(strService, strVerb,
          nInvokeId, nClientId, strData);
    }
  }
}

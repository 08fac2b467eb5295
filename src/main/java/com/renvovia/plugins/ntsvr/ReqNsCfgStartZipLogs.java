package com.renvovia.plugins.ntsvr;

/**
 * This message asks the NetServer to begin zipping the log files. MESSAGE
 * INCORPORATES: Verb STARTZIPLOGS 1 Indicates that the server is to start
 * zipping the log files MESSAGE REQUIRES: None
 */
public class ReqNsCfgStartZipLogs extends NsMessage {

  /**
   * Defines the verb that identifies a ReqNsCfgStartZipLogs message.
   */
  public static final String VERB = "STARTZIPLOGS";

  /**
   * Initializes a new instance of the ReqNsCfgStartZipLogs class.
   */
  public ReqNsCfgStartZipLogs() {
    // Targets NETSERVER_CONFIG with IDs of zero. The request has no data fields.
    super("NETSERVER_CONFIG", "STARTZIPLOGS", 0, 0);
  }

  /**
   * Initializes a new instance of the ReqNsCfgStartZipLogs class.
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
  public ReqNsCfgStartZipLogs(String strService, String strVerb,
      int nInvokeId, int nClientId, String strData) {
    // The verb is always STARTZIPLOGS, whatever strVerb holds. strData is not read.
    super(strService, "STARTZIPLOGS", nInvokeId, nClientId);
  }

  /**
   * Builds an instance of the ReqNsCfgStartZipLogs class.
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
      // strMsgType is ignored, so every verb routed here yields a ReqNsCfgStartZipLogs.
      return new ReqNsCfgStartZipLogs(strService,
          strVerb, nInvokeId, nClientId, strData);
    }
  }
}

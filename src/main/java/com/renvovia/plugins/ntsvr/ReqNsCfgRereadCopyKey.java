package com.renvovia.plugins.ntsvr;

/**
 * This message can be sent to the server to request that it reread the
 * CopyKey.dat file. MESSAGE INCORPORATES: Verb REREADCOPYKEY 1 Indicates that
 * the server is to reread the CopyKey.dat license file MESSAGE REQUIRES: None
 */
public class ReqNsCfgRereadCopyKey extends NsMessage {

  /**
   * Defines the verb that identifies a ReqNsCfgRereadCopyKey message.
   */
  public static final String VERB = "REREADCOPYKEY";

  /**
   * Initializes a new instance of the ReqNsCfgRereadCopyKey class.
   */
  public ReqNsCfgRereadCopyKey() {
    // Targets the NETSERVER_CONFIG service with invoke and client IDs of zero. The request has no
    // data fields.
    super("NETSERVER_CONFIG", "REREADCOPYKEY", 0, 0);
  }

  /**
   * Initializes a new instance of the ReqNsCfgRereadCopyKey class.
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
  public ReqNsCfgRereadCopyKey(String strService, String strVerb,
      int nInvokeId, int nClientId, String strData) {
    // The verb is always REREADCOPYKEY, whatever strVerb holds. strData is not read because this
    // request carries no fields.
    super(strService, "REREADCOPYKEY", nInvokeId, nClientId);
  }

  /**
   * Builds an instance of the ReqNsCfgRereadCopyKey class.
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
      // strMsgType is ignored, so every verb routed here yields a ReqNsCfgRereadCopyKey.
      ReqNsCfgRereadCopyKey msgRet = new ReqNsCfgRereadCopyKey(strService,
          strVerb, nInvokeId, nClientId, strData);
      return msgRet;
    }
  }
}

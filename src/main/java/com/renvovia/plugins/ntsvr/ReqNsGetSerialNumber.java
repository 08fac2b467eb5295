package com.renvovia.plugins.ntsvr;

/**
 * Requests the serial numbers from the COPYKEY service.
 */
public class ReqNsGetSerialNumber extends NsMessage {
  /**
   * Verb that identifies a ReqNsGetSerialNumber message.
   */
  public static final String VERB = "GET_SERIAL_NUMBERS";

  /**
   * Initializes a new instance of the ReqNsGetSerialNumber class.
   */
  public ReqNsGetSerialNumber() {
    // Always targets COPYKEY with IDs of zero. The request carries no data fields.
    super("COPYKEY", VERB, 0, 0);
  }

  /**
   * Initializes a new instance of the ReqNsGetSerialNumber class.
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
  public ReqNsGetSerialNumber(String strService, String strVerb, int nInvokeId,
      int nClientId, String strData) {
    // The verb is always GET_SERIAL_NUMBERS, whatever strVerb holds. strData is not read.
    super(strService, VERB, nInvokeId, nClientId);
  }

  /**
   * Builds an instance of the ReqNsGetSerialNumber class.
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
      // strMsgType is ignored, so every verb routed here yields a ReqNsGetSerialNumber.
      ReqNsGetSerialNumber msgRet = new ReqNsGetSerialNumber(strService,
          strVerb, nInvokeId, nClientId, strData);
      return msgRet;
    }
  }
}

/*
 * Builds a NOTIFY_DBCHANGE request on service LVL2OAI_CONFIG that carries nothing beyond the base
 * message fields.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2NotifyDbChange extends NsMessage {
  public static final String VERB = "NOTIFY_DBCHANGE";
  
  public ReqLvl2NotifyDbChange() {
    super("LVL2OAI_CONFIG", VERB, 0, 0);
  }
  
  // generic constructor used by Builder
  public ReqLvl2NotifyDbChange(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
    // The verb is fixed to VERB and strData is ignored, whatever was received.
    super(strService, VERB, nInvokeId, nClientId);
  }

  public static class Builder implements IMessageBuilder {
    @Override
    public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
      return new ReqLvl2NotifyDbChange(strService, strVerb, nInvokeId, nClientId, strData);
    }
  }
}

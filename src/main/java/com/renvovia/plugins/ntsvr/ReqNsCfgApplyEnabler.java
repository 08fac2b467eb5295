/*
 * Builds an APPLYENABLER request on service NETSERVER_CONFIG whose payload is one enabler string.
 * It is stored through setCommand or taken whole from the Builder's data. toString always writes
 * it as a final comma field.
 */
package com.renvovia.plugins.ntsvr;

public class ReqNsCfgApplyEnabler extends NsMessage {
  public static final String VERB = "APPLYENABLER";

  private String m_strEnabler;
  
  public ReqNsCfgApplyEnabler(String strEnabler) {
    super("NETSERVER_CONFIG", VERB, 0, 0);
    // Stores the enabler string as the command, which is the value toString later writes.
    setCommand(strEnabler);
  }
  
  // generic constructor used by Builder
  public ReqNsCfgApplyEnabler(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
    super(strService, VERB, nInvokeId, nClientId);
    // The whole data string becomes the enabler, commas included.
    m_strEnabler = strData;
  }

  public String getCommand() {
    return m_strEnabler;
  }
  public void setCommand(String strEnabler) {
    m_strEnabler = strEnabler;
  }
  
  public String toString() {
    String strResult = super.toString();
    // Always adds the comma, so a null enabler ends the text with an empty field.
    strResult += "," + (m_strEnabler != null ? m_strEnabler : "");
    return strResult;
  }
  
  public static class Builder implements IMessageBuilder {
    @Override
    public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
      return new ReqNsCfgApplyEnabler(strService, strVerb, nInvokeId, nClientId, strData);
    }
  }
}

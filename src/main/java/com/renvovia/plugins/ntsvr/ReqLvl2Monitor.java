/*
 * Builds a MON or STOPMON request on service LVL2OAI that carries a single extension as its
 * payload. Its Builder keeps the parsed verb and takes the whole data string as the extension.
 * toString adds the extension after the base message text.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2Monitor extends NsMessage {
  public static final String VERB = "RAWCMD";

  private String m_strExtension;
  
  public ReqLvl2Monitor(String strExtension, boolean bStart) {
    // bStart true gives verb MON, false gives STOPMON; the VERB constant is not passed here.
    super("LVL2OAI", String.format("%s",bStart ? "MON" : "STOPMON" ), 0, 0);
    m_strExtension = strExtension;
  }

  // generic constructor used by Builder
  public ReqLvl2Monitor(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
    super(strService, strVerb, nInvokeId, nClientId);
    // No splitting is done, so any commas in strData stay part of the extension.
    m_strExtension = strData;
  }
  
  public String getExtension() {
    return m_strExtension;
  }
  public void setExtension(String value) {
    m_strExtension = value;
  }

  public String toString() {
    String strResult = super.toString();
    
    if( m_strExtension != null && m_strExtension.length() > 0 ) {
      // For extension "201" this adds ",201"; a null or empty extension adds nothing.
      strResult += "," + m_strExtension;
    }
    return strResult;
  }
  
  public static class Builder implements IMessageBuilder {
    @Override
    public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
      return new ReqLvl2Monitor(strService, strVerb, nInvokeId, nClientId, strData);
    }
  }
}

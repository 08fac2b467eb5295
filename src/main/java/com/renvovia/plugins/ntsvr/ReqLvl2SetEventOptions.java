/*
 * Builds a SETEVENTOPTIONS request on service LVL2OAI_CONFIG carrying four yes/no flags. Callers
 * set the flags through setters before calling toString, which writes them as Y or N. The Builder
 * constructor does not parse its data, so flags on a built message start false.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2SetEventOptions extends NsMessage {
  public static final String VERB = "SETEVENTOPTIONS";

  private boolean m_bDebugEnabled;
  private boolean m_bClientDumping;
  private boolean m_bMonitorDumping;
  private boolean m_bCheckMon;
  
  public ReqLvl2SetEventOptions() {
    super("LVL2OAI_CONFIG", VERB, 0, 0);
  }
  
  // generic constructor used by Builder
  public ReqLvl2SetEventOptions(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
    // strData is ignored, so all four flags keep their default false.
    super(strService, VERB, nInvokeId, nClientId);
  }

  public boolean getDebugEnabled() {
    return m_bDebugEnabled;
  }
  public void setDebugEnabled(boolean value) {
    m_bDebugEnabled = value;
  }

  public boolean getClientDumping() {
    return m_bClientDumping;
  }
  public void setClientDumping(boolean value) {
    m_bClientDumping = value;
  }

  public boolean getMonitorDumping() {
    return m_bMonitorDumping;
  }
  public void setMonitorDumping(boolean value) {
    m_bMonitorDumping = value;
  }
  
  public boolean getCheckMon() {
    return m_bCheckMon;
  }
  public void setCheckMon(boolean value) {
    m_bCheckMon = value;
  }
  
  public String toString() {
    String strResult = super.toString();
    
    // Writes a leading 0 field, then the debug flag after a comma. The other three flags are
    // separated by tabs rather than commas.
    strResult += ",0";
    strResult += "," + (m_bDebugEnabled ? "Y" : "N");
    strResult += "\t" + (m_bClientDumping ? "Y" : "N");
    strResult += "\t" + (m_bMonitorDumping ? "Y" : "N");
    // With only debug enabled, this text is ",0,Y\tN\tN\tN" after the base message.
    strResult += "\t" + (m_bCheckMon ? "Y" : "N");

    return strResult;
  }
  
  public static class Builder implements IMessageBuilder {
    @Override
    public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
      return new ReqLvl2SetEventOptions(strService, strVerb, nInvokeId, nClientId, strData);
    }
  }
}

/*
 * Builds a MONITOREVENTS request on service LVL2OAI_CONFIG whose payload is one command word. The
 * boolean constructor picks START or STOP, and the Builder stores the received data text
 * unchanged. toString always appends that command as a final comma field.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2MonitorEvents extends NsMessage {
  public static final String VERB = "MONITOREVENTS";
  
  public static final String START_COMMAND = "START";
  public static final String STOP_COMMAND = "STOP";
  
  private String m_strCommand;
  
  public ReqLvl2MonitorEvents(boolean bStart) {
    super("LVL2OAI_CONFIG", VERB, 0, 0);
    // Goes through the boolean overload, so the command is START or STOP and never null on this
    // path.
    setCommand(bStart);
  }
  
  // generic constructor used by Builder
  public ReqLvl2MonitorEvents(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
    super(strService, VERB, nInvokeId, nClientId);
    // The text is not checked against START_COMMAND or STOP_COMMAND, so any value is kept.
    m_strCommand = strData;
  }

  public String getCommand() {
    return m_strCommand;
  }
  public void setCommand(String strCommand) {
    m_strCommand = strCommand;
  }
  
  public void setCommand(boolean bStart) {
    m_strCommand = bStart ? START_COMMAND : STOP_COMMAND;
  }
  
  public String toString() {
    String strResult = super.toString();
    // Always adds the comma, so a null command yields a trailing empty field, for example "...,"
    // rather than "...,START".
    strResult += "," + (m_strCommand != null ? m_strCommand : "");
    return strResult;
  }
  
  public static class Builder implements IMessageBuilder {
    @Override
    public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
      return new ReqLvl2MonitorEvents(strService, strVerb, nInvokeId, nClientId, strData);
    }
  }
}

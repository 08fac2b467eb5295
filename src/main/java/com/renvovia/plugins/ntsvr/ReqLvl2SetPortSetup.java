/*
 * Builds a SETPORTSETUP request on service LVL2OAI_CONFIG carrying an address, a port number and a
 * switch type. The Builder constructor skips the first comma token and splits the rest on tabs
 * into those three values. toString writes them back in that same tab-separated layout after a
 * leading 0 field.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2SetPortSetup extends NsMessage {
  public static final String VERB = "SETPORTSETUP";

  private String m_strPbxAddress;
  private int  m_nPbxPort;
  private String m_strSwitchType;
  
  public ReqLvl2SetPortSetup() {
    super("LVL2OAI_CONFIG", VERB, 0, 0);
  }
  
  // generic constructor used by Builder
  public ReqLvl2SetPortSetup(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
    super(strService, VERB, nInvokeId, nClientId);
    int iStart[] = new int[1];
   {
      iStart[0] = 0;
      // The first comma token is discarded, and iStart[0] then marks where the tab-separated part
      // begins.
      GetToken(strData, ',', iStart);

      if( iStart[0] > 0 ) {
        // Takes everything after that token, so commas inside the later values are kept.
        String strData2 = strData.substring(iStart[0]);
        String fields[] = strData2.split("\t");
        if( fields != null && fields.length > 0 ) {
          m_strPbxAddress = fields[0];
          // Each later value is set only if enough tab fields exist, and missing ones keep their
          // defaults (null, or port 0).
          if( fields.length > 1 ) {
            // 0 is passed as the fallback value for the port conversion.
            m_nPbxPort = StringHelper.convertToInt(fields[1], 0);
            if( fields.length > 2 ) {
              m_strSwitchType = fields[2];
            }
          }
        }
      }
    }
  }

  public String getPbxAddress() {
    return m_strPbxAddress;
  }
  public void setPbxAddress(String value) {
    m_strPbxAddress = value;
  }

  public int getPbxPort() {
    return m_nPbxPort;
  }
  public void setPbxPort(int value) {
    m_nPbxPort = value;
  }

  public String getSwitchType() {
    return m_strSwitchType;
  }
  public void setSwitchType(String value) {
    m_strSwitchType = value;
  }
  
  public String toString() {
    String strResult = super.toString();
    // This 0 field sits where the Builder constructor skips its first comma token.
    strResult += ",0";
    strResult += "," + (m_strPbxAddress != null ? m_strPbxAddress : "") + "\t";
    strResult += String.valueOf( m_nPbxPort ) + "\t";
    // Every value ends with a tab, including the last. Null text prints as empty, so "pbx1", 5000,
    // "X" gives ",0,pbx1\t5000\tX\t".
    strResult += (m_strSwitchType != null ? m_strSwitchType : "") + "\t";

    return strResult;
  }
  
  public static class Builder implements IMessageBuilder {
    @Override
    public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
      return new ReqLvl2SetPortSetup(strService, strVerb, nInvokeId, nClientId, strData);
    }
  }
}

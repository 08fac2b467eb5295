/*
 * Base for raw commands on service LVL2OAI with verb RAWCMD. Its constructor splits the data into
 * a command type and up to MAX_FIELDS following fields, and subclasses read those fields.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2RawCmd extends NsMessage {
  public static final String VERB = "RAWCMD";

  protected String m_strRawCmdFields[] = new String [MAX_FIELDS];
  private String strCmdType;

  public static final int MAX_FIELDS = 16;

  public ReqLvl2RawCmd(int nInvokeId, int nClientId, String strData ) {
    super("LVL2OAI", VERB, nInvokeId, nClientId);
    parseData( strData );
  }
  
  public String getRawCmdType() {
    return strCmdType;
  }
  
  private void parseData(String strData) {
    int iStart[] = new int[1];
    {
      iStart[0] = 0;
      // The first comma token is the command type, and the next call discards the invoke id token.
      strCmdType = GetToken(strData, ',', iStart);

      if( iStart[0] > 0 ) {
      GetToken(strData, ',', iStart);
      if( iStart[0] > 0 ) {
        // At most MAX_FIELDS slots are filled, and the loop stops early once iStart[0] is no
        // longer positive. Slots it never reaches stay null.
        for( int ii = 0; ii < MAX_FIELDS && iStart[0] > 0; ++ii ) {
          m_strRawCmdFields[ii] = GetToken(strData, ',', iStart, '|', '|');
        }
      }
      }
    }
  }
}

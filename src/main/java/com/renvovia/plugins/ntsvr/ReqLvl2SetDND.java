/*
 * Wraps the _SD raw command on service LVL2OAI with an extension and an on/off state. The state is
 * kept as the text "on" or "off" and written as 1 or 0 in the command. Both constructors and
 * toString convert between the two forms.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2SetDND extends ReqLvl2RawCmd {
	private String m_strExtension;
	private String m_strOnOff;
	public ReqLvl2SetDND(String strExtention, String strOnOff) {
	    // Only the exact lowercase "on" gives 1; any other text gives 0. A null strOnOff throws
	    // here. For ("201","on") the text is "_SD,0,201,1,1,||,".
	    super(0, 0, String.format("_SD,%d,%s,%d,1,||,",  0, strExtention, (strOnOff.equals("on")?1:0)));
	    m_strExtension = strExtention;
	    m_strOnOff = strOnOff;
	  }

	  // generic constructor
	  public ReqLvl2SetDND(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
	    super(nInvokeId, nClientId, strData);
	    // The fields after the type and invoke id: extension, 1 (on) or 0.
	    m_strExtension = m_strRawCmdFields[0];
	    // Only the field "1" maps to "on". Any other value, including a missing one, maps to
	    // "off", so this path never leaves the field null.
	    m_strOnOff = "1".equals(m_strRawCmdFields[1]) ? "on" : "off";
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
 		      // Converts "on" back to 1 and everything else to 0, and adds the same fixed ",1,||,"
 		      // tail as the constructor.
 		      strResult += String.format(",_SD,%d,%s,%d,1,||,", getInvokeID(),m_strExtension,(m_strOnOff.equals("on")?1:0));
		    }
		    return strResult; 
	  }
	
	public static class Builder implements IMessageBuilder {
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
			return new ReqLvl2SetDND(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

/*
 * Wraps the _TR raw command on service LVL2OAI with an extension, a held call id and an active
 * call id. The direct constructor formats and re-parses the text through ReqLvl2RawCmd, while the
 * Builder constructor parses received text. Both keep the order extension, held, active. toString
 * repeats the command after the base message.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2XferCall extends ReqLvl2RawCmd {
	private String m_strExtension;
	private String m_strHeldID;
	private String m_strActiveID;
	public ReqLvl2XferCall(String strExtention, String strHeldID, String strActiveID) {
	    // For ("201","7","8") the text is "_TR,0,201,7,8,", with the held id before the active id.
	    super(0, 0, String.format("_TR,%d,%s,%s,%s,",  0, strExtention, strHeldID,strActiveID));
	    m_strExtension = strExtention;
	    m_strHeldID = strHeldID;
	    m_strActiveID = strActiveID;
	  }

	  // generic constructor used by Builder
	  public ReqLvl2XferCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
	    super(nInvokeId, nClientId, strData);
	    // The fields after the type and invoke id: extension, held id, active id.
	    m_strExtension = m_strRawCmdFields[0];
	    m_strHeldID = m_strRawCmdFields[1];
	    // A slot the data did not reach stays null.
	    m_strActiveID = m_strRawCmdFields[2];
	  }
	  
	  public String getExtension() {
	    return m_strExtension;
	  }
	  public void setExtension(String value) {
	    m_strExtension = value;
	  }

	  public String toString() {
		    String strResult = super.toString();
		    // The _TR part is written only when an extension is set.
		    if( m_strExtension != null && m_strExtension.length() > 0 ) {
 		      // Uses the same order as construction and takes the invoke id from getInvokeID().
 		      strResult += String.format(",_TR,%d,%s,%s,%s,", getInvokeID(),m_strExtension,m_strHeldID,m_strActiveID);
		    }
		    return strResult; 
	  }
	
	public static class Builder implements IMessageBuilder {
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
			return new ReqLvl2XferCall(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

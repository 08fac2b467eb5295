/*
 * Wraps the _HC raw command on service LVL2OAI. The direct constructor formats the command text
 * and lets ReqLvl2RawCmd parse it back into fields, while the Builder constructor parses received
 * text. Either way the extension and call id end up set. toString appends the command again after
 * the base message text.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2HoldCall extends ReqLvl2RawCmd {
	private String m_strExtension;
	private String m_strCallID;
	public ReqLvl2HoldCall(String strExtention, String strCallID) {
		// For extension "201" and call id "7" the text is "_HC,0,201,7,0,0,", and the invoke id
		// inside it is always 0 here.
		super(0, 0, String.format("_HC,%d,%s,%s,0,0,",  0, strExtention,strCallID));
		m_strExtension = strExtention;
		m_strCallID = strCallID;
	}
	// generic constructor used by Builder
	public ReqLvl2HoldCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
		super(nInvokeId, nClientId, strData);
	    // The fields after the type and invoke id: extension, call id.
	    m_strExtension = m_strRawCmdFields[0];
	    // These read slots that parseData has already filled; if the data had fewer fields, they
	    // stay null.
	    m_strCallID = m_strRawCmdFields[1];
	}
	
	  public String getExtension() {
	    return m_strExtension;
	  }
	  public void setExtension(String value) {
	    m_strExtension = value;
	  }

	  public String toString() {
		    String strResult = super.toString();
		    
		    // Nothing is appended when the extension is null or empty.
		    if( m_strExtension != null && m_strExtension.length() > 0 ) {
		      // Uses getInvokeID() rather than the 0 used at construction, so the id follows
		      // whatever the message holds when printed.
		      strResult += String.format(",_HC,%d,%s,%s,0,0,", getInvokeID(),m_strExtension,m_strCallID);
		    }
		    return strResult;
		  }
	
	public static class Builder implements IMessageBuilder {
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
			return new ReqLvl2HoldCall(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

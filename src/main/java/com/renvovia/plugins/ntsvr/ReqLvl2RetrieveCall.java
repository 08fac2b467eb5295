/*
 * Wraps the _RV raw command on service LVL2OAI with an extension and a call id. The direct
 * constructor formats the text and has ReqLvl2RawCmd parse it, and the Builder constructor parses
 * received text. Both leave the two fields set. toString repeats the command after the base
 * message text.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2RetrieveCall extends ReqLvl2RawCmd {
	private String m_strExtension;
	private String m_strCallID;
	public ReqLvl2RetrieveCall(String strExtention, String strCallID) {
		// For extension "201" and call id "7" the text is "_RV,0,201,7,", which has no trailing
		// zero fields, unlike _HC.
		super(0, 0, String.format("_RV,%d,%s,%s,",  0, strExtention,strCallID));
		m_strExtension = strExtention;
		m_strCallID = strCallID;
	}
	// generic constructor used by Builder
	public ReqLvl2RetrieveCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
		super(nInvokeId, nClientId, strData);
	    // The fields after the type and invoke id: extension, call id.
	    m_strExtension = m_strRawCmdFields[0];
	    // This slot stays null if the received data held only the extension.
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
		      // getInvokeID() supplies the id, not the 0 the constructor formatted in.
		      strResult += String.format(",_RV,%d,%s,%s,", getInvokeID(),m_strExtension,m_strCallID);
		    }
		    return strResult;
		  }
	
	public static class Builder implements IMessageBuilder {
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
			return new ReqLvl2RetrieveCall(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

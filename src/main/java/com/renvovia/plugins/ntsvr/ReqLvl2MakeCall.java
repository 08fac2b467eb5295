/*
 * Wraps the _MC raw command on service LVL2OAI with an extension and a dial string. The direct
 * constructor formats the text and lets ReqLvl2RawCmd parse it, and the Builder constructor parses
 * received text. Both leave the two fields set. toString re-emits the command after the base
 * message text.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2MakeCall extends ReqLvl2RawCmd {
	private String m_strExtension;
	private String m_strDial;
	
	public ReqLvl2MakeCall(String strExtention, String strDial) {
		// For extension "201" and dial "5550" the text is "_MC,0,201,5550,", which carries no
		// trailing zero fields, unlike _HC.
		super(0, 0, String.format("_MC,%d,%s,%s,",  0, strExtention,strDial));	
		m_strExtension = strExtention;
		m_strDial = strDial;
	}
	// generic constructor used by Builder
	public ReqLvl2MakeCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
		super(nInvokeId, nClientId, strData);
	    // The fields after the type and invoke id: extension, dial string.
	    m_strExtension = m_strRawCmdFields[0];
	    // If parsing found only one field, the dial string stays null.
	    m_strDial = m_strRawCmdFields[1];
	}
	
	  public String getExtension() {
	    return m_strExtension;
	  }
	  public void setExtension(String value) {
	    m_strExtension = value;
	  }

	  public String toString() {
		    String strResult = super.toString();
		    // With no extension the command part is left out entirely.
		    if( m_strExtension != null && m_strExtension.length() > 0 ) {
		      // A null dial string is printed as "null" by String.format.
		      strResult += String.format(",_MC,%d,%s,%s,", getInvokeID(),m_strExtension,m_strDial);
		    }
		    return strResult;
		  }
	
	public static class Builder implements IMessageBuilder {
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
			return new ReqLvl2MakeCall(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

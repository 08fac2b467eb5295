/*
 * Wraps the _SF raw command on service LVL2OAI with an extension, a type and a dial string. The
 * direct constructor formats and re-parses the text through ReqLvl2RawCmd, and the Builder
 * constructor parses received text. Field order is extension, type, dial in both the text and the
 * parsing.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2SetCallFwd extends ReqLvl2RawCmd {
	private String m_strExtension;
	private String m_strDial;
	private String m_strType;
	public ReqLvl2SetCallFwd(String strExtention, String strType, String strDial) {
	    // The constructor takes type before dial, so ("201","2","5550") gives "_SF,0,201,2,5550,".
	    super(0, 0, String.format("_SF,%d,%s,%s,%s,",  0, strExtention, strType,strDial));
	    m_strExtension = strExtention;
	    m_strDial = strDial;
	    m_strType = strType;
	  }

	  // generic constructor used by Builder
	  public ReqLvl2SetCallFwd(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
	    super(nInvokeId, nClientId, strData);
	    // The fields after the type and invoke id: extension, type, dial string.
	    m_strExtension = m_strRawCmdFields[0];
	    m_strType = m_strRawCmdFields[1];
	    // Any of the three stays null when the data held fewer fields.
	    m_strDial = m_strRawCmdFields[2];
	  }
	  
	  public String getExtension() {
	    return m_strExtension;
	  }
	  public void setExtension(String value) {
	    m_strExtension = value;
	  }

	  public String toString() {
		    String strResult = super.toString();
		    // With no extension the whole _SF part is omitted.
		    if( m_strExtension != null && m_strExtension.length() > 0 ) {
		      // Keeps the extension, type, dial order used at construction, with the invoke id
		      // from getInvokeID().
		      strResult += String.format(",_SF,%d,%s,%s,%s,", getInvokeID(),m_strExtension, m_strType, m_strDial);
		    }
		    return strResult; 
	  }
	
	public static class Builder implements IMessageBuilder {
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
			return new ReqLvl2SetCallFwd(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

/*
 * Represents a request to the TKI service whose data text is kept as given, and toString adds it
 * after a comma to the base text.
 */
package com.renvovia.plugins.ntsvr;

public class ReqTkiCmd extends NsMessage {
	public static final int MAX_FIELDS = 16;
	
	private String[] m_strRawCmdFields;
	private String strCmdType;
	private String strData = "";
	
	
	public String getRawCmdType() {
		return strCmdType;
	}
	
	public ReqTkiCmd(String strVerb, int nInvokeId, int nClientId, String strData) {
		super("TKI", strVerb, nInvokeId, nClientId);
		m_strRawCmdFields = new String[MAX_FIELDS];
		this.strData = strData;
	}
	

	@Override
	public String toString() {
		
		String strResult = super.toString();
		strResult += "," + strData;	
		return strResult;
	}
}

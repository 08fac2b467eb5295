/*
 * Parses a reply to a user-existence check. Outcome "0" is followed by a group, given as a number
 * or a quoted name, and up to five optional integers. Any other outcome is followed by a free-text
 * description. ToString rebuilds the same comma layout from the parsed fields.
 */
package com.renvovia.plugins.ntsvr;

public class RspUserExist extends NsMessage {

	public static String VERB = "USER_EXIST";
	
	public String 	m_strOutcome;
	//0=success, otherwise failed
	public String 	m_strGroupName;
	public int 		m_nGroupNum;
	public int 		m_nCOS;
	public int 		m_nLicenseMode;
	public int 		m_nP2;
	public int 		m_nP3;
	public int 		m_nP4;
	public String 	m_strDescription;

	public RspUserExist(String strService, String strVerb, 
						int dwInvokeId, int dwClientId, String strData) {
		super("CF", strService, strVerb, dwInvokeId, dwClientId);
		// These defaults mark the group as unnumbered (-1) and set every optional integer to 0, so
		// fields absent from the reply read as 0.
		m_strGroupName = "";
		m_nGroupNum = -1;
		m_nCOS = 0;
		m_nLicenseMode = 0;
		m_nP2 = 0;
		m_nP3 = 0;
		m_nP4 = 0;

		// Success: 0,<group number or "group name">[,COS[,license mode[,P2[,P3[,P4]]]]]
		// Failure: <outcome>,<description>
		int iStart[] = { 0 };
		m_strOutcome = NsMessage.GetToken(strData, ',', iStart);
		if (m_strOutcome.equals("0")){
			if (iStart[0] > 0) {
				String strParms = strData.substring(iStart[0]);
				if (!strParms.isEmpty()) {
					String[] lstParms = strParms.split(",");
					if ((lstParms != null) && (lstParms.length > 0)) {
						// The cases fall through, so each count fills its own field and every
						// lower one. For "0,12,3,1" the list is [12,3,1]: case 3 sets the license
						// mode to 1, case 2 sets COS to 3, and case 1 stops. More than six items
						// enter at case 6, and the extras are ignored.
						switch (lstParms.length) {
						default:
						case 6:	m_nP4 = NsMessage.ConvertToInt(lstParms[5], 0);
						case 5:	m_nP3 = NsMessage.ConvertToInt(lstParms[4], 0);
						case 4:	m_nP2 = NsMessage.ConvertToInt(lstParms[3], 0);
						case 3:	m_nLicenseMode = NsMessage.ConvertToInt(lstParms[2], 0);
						case 2:	m_nCOS = NsMessage.ConvertToInt(lstParms[1], 0);
						case 1:
							break;
						}
						// A group token containing a quote mark is read as a name, and its first
						// and last characters are dropped. So a quoted Sales becomes Sales, and
						// the group number stays -1.
						if (lstParms[0].indexOf("\"") >= 0){
							m_strGroupName = lstParms[0].substring(1, lstParms[0].length() - 1);
						}						
						else{
							m_nGroupNum = NsMessage.ConvertToInt(lstParms[0], 0);
						}
					}
				}
			}
		}else{
			m_strDescription = iStart[0] > 0 ? strData.substring(iStart[0]) : "";
		}
	}

	public RspUserExist(NsMessage req, String strOutcome)
	{
		super(req);
		m_strOutcome = strOutcome;
	}

	public String ToString()
	{
		String strResult = super.toString();
		strResult += "," + m_strOutcome;
		// A failure is written with its description, as the constructor reads it. A negative
		// group number means the group came as a name, so the name is written back quoted.
		if (!m_strOutcome.equals("0")) {
			if (m_strDescription != null && m_strDescription.length() > 0)
				strResult += "," + m_strDescription;
		}
		else if (m_nGroupNum < 0)
			strResult += String.format(",\"%s\",%d,%d,%d,%d,%d",
											m_strGroupName,
											m_nCOS, m_nLicenseMode, m_nP2, m_nP3, m_nP4);
		else
			strResult += String.format(",%d,%d,%d,%d,%d,%d",
											m_nGroupNum,
											m_nCOS, m_nLicenseMode, m_nP2, m_nP3, m_nP4);
		return strResult;
	}

	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage( String strMsgType, String strService, String strVerb,  
				int dwInvokeId, int dwClientId, String strData)
		{
			return new RspUserExist(strService, strVerb, dwInvokeId, dwClientId, strData);
		}
    }
}

/*
 * Parses a user-info reply. Outcome "0" is followed by client id, user name, password, extension,
 * group and a change-password flag, and each is read only if the previous read left the position
 * past a separator. Any other outcome is followed by a description. ToString writes the same order
 * back, putting * in place of the password.
 */
package com.renvovia.plugins.ntsvr;

public class RspUserInfo extends NsMessage {

	public static final String VERB = "USER_INFO";
	
	private String 	m_strOutcome;
	private String 	m_strClientID;
	public String 	m_strUserName;
	public String 	m_strPwd;
	public String 	m_strExtension;
	public String 	m_strGroup;
	public boolean 	m_bChangePwd;
	private String m_strDescription;

	public RspUserInfo(String strService, String strVerb, int dwInvokeId, int dwClientId, String strData) {
		super("CF", strService, strVerb, dwInvokeId, dwClientId);
		 
		// Success: 0,<client id>,|user name|,|password|,<extension>,<group>,<Y|N>
		// Failure: <outcome>,<description>
		int iStart[] = { 0 };
		this.m_strOutcome = NsMessage.GetToken(strData, ',', iStart);
		if (m_strOutcome.equals("0")) {
			if (iStart[0] > 0) {
				this.m_strClientID = NsMessage.GetToken(strData, ',', iStart);
				if (iStart[0] > 0) {
					// The extra '|' arguments match the |...| wrapping shown in the layout for the
					// name, password and group fields.
					this.m_strUserName = NsMessage.GetToken(strData, ',', iStart, '|', '|');
					if (iStart[0] > 0) {
						this.m_strPwd = NsMessage.GetToken(strData, ',', iStart, '|', '|');
						if (iStart[0] > 0) {
							this.m_strExtension = NsMessage.GetToken(strData, ',', iStart);
							if (iStart[0] > 0) {
								this.m_strGroup = NsMessage.GetToken(strData, ',', iStart, '|', '|');
								// A group of "0" is cleared to an empty string, and ToString
								// writes an empty group back as 0, so the two stay consistent. A
								// non-numeric group name converts to -1 and is kept as text.
								int nGroup = NsMessage.ConvertToInt(this.m_strGroup, -1);
								if (nGroup == 0)
									this.m_strGroup = "";
								// The flag is true only for exactly "Y"; any other value, or a
								// missing field, leaves it false.
								if (iStart[0] > 0)
									this.m_bChangePwd = "Y".equals(NsMessage.GetToken(strData, ',', iStart));
							}
						}
					}
				}
			}
		}else{
			this.m_strDescription = iStart[0] > 0 ? strData.substring(iStart[0]) : "";
		}
	}

	public RspUserInfo(NsMessage req, String strOutcome){
		super(req);
		this.m_strOutcome = strOutcome;
	}

	public String ToString() {
		String strResult = super.toString();
		strResult += "," + this.m_strOutcome;
		if ("0".equals(this.m_strOutcome)) {
			strResult += String.format(",%s,|%s|,|*|,%s",
										this.m_strClientID, this.m_strUserName, this.m_strExtension);
			if (!this.m_strGroup.isEmpty())
				strResult += String.format(",|%s|,%s",
											this.m_strGroup, this.m_bChangePwd ? "Y" : "N");
			else
				strResult += String.format(",0,%s", this.m_bChangePwd ? "Y" : "N");
		} else if (!this.m_strDescription.isEmpty())
			strResult += "," + this.m_strDescription;
		return strResult;
	}

	public static class Builder implements IMessageBuilder {
		
		public NsMessage BuildMessage( String strMsgType, String strService, String strVerb,  
				int nInvokeId, int nClientId, String strData){
			return new RspUserInfo(	strService, strVerb, nInvokeId, nClientId, strData);
		}
    }
}

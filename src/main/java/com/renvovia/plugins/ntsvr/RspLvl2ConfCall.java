/*
 * Decodes this call reply through RspLvl2RawCmd and adds a call id and a list of parties, both
 * read from its raw fields.
 */
package com.renvovia.plugins.ntsvr;

public class RspLvl2ConfCall extends RspLvl2RawCmd {
	
	
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspLvl2ConfCall(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
	
	private String m_strCallID;
	
	public RspLvl2ConfCall(String strData) {
		super(0, 0, strData);
		m_strStatus = strData;
		
	}

	/**
	 * When the status is "0", the call id is field 1; otherwise it stays null.
	 */
	public RspLvl2ConfCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
		super(nInvokeId, nClientId, strData);
		if (getStatus() != null && getStatus().equals("0"))
		{
			this.m_strCallID = getField(1);
            
		}
	}
	/**
	 * Field 4 holds the party count, and party i sits at field 2i+5, cut at the first colon, so a
	 * count of 2 reads fields 5 and 7. A non-numeric count throws NumberFormatException.
	 */
	public String[] getParties()
	{
		int count = Integer.parseInt(this.m_strRawCmdFields[4]);
		String[] parties = new String[count];
		for (int i = 0;  i < count;  i++)
		{
			 parties[i] = m_strRawCmdFields[(i*2) + 5].split(":")[0];
		}
		return parties;
	}
	public String getCallId()
	{
		return this.m_strCallID;
	}

	@Override
	public String toString() {
		String strResult = super.toString();

		
		if (m_strStatus != null && m_strStatus.length() > 0)
		{
			strResult += "," + m_strStatus;
		}
		return strResult;
	}
}

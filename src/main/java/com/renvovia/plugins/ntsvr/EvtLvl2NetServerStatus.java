/*
 * Reports the net server's status for the LVL2OAI_CONFIG service as a numeric code from the
 * STATUS_ constants plus a description. The received body is "status,description", and toString
 * writes the same two fields back.
 */
package com.renvovia.plugins.ntsvr;

public class EvtLvl2NetServerStatus extends NsMessage
{
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new EvtLvl2NetServerStatus(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

	public static final int STATUS_DOWN = 0;
	public static final int STATUS_WARNING = 1;
	public static final int STATUS_INFO = 2;
	public static final int STATUS_UP = 3;
	public static final int STATUS_CONFIG = 4;
	public static final int STATUS_DISABLED = 5;

	public static final String VERB = "EVENT_NETSERVER";
	
	private int m_nStatus;
	/**
	 * Starts empty, so a body with no description still yields "" rather than null.
	 */
	private String m_strDescription = "";
	
	public EvtLvl2NetServerStatus(int nStatus, String strDescription)
	{
		super("LVL2OAI_CONFIG", VERB,0);
		
		m_nStatus = nStatus;
		m_strDescription = strDescription;
	}
	
	public EvtLvl2NetServerStatus(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("AE", strService, VERB, nInvokeId,nClientId);
		
		String []strFields = strData.split(",");

		// String.split never returns null. The length checks cover short bodies: "3" sets status 3
		// and keeps the empty description.
		if (strFields!=null)
		{
			if (strFields.length>0) m_nStatus = StringHelper.convertToInt(strFields[0], 0);
			// Only the second token is kept, so a description containing a comma is cut:
			// "1,disk,full" gives "disk".
			if (strFields.length>1) m_strDescription = strFields[1];
		}
	}
	
	public int getStatus()
	{
		return m_nStatus;
	}
	
	public void setStatus(int value)
	{
		m_nStatus = value;
	}
	
	public String getDescription()
	{
		return m_strDescription;
	}
	
	public void setDescription(String value)
	{
		m_strDescription = value;
	}
	
	public String toString()
	{
		String strResult;
		
		strResult = super.toString();
		return strResult + "," + String.valueOf(m_nStatus) + "," + ((m_strDescription!=null) ? m_strDescription : "");
	}
}

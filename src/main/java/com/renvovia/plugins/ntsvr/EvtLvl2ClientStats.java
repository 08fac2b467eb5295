/*
 * Carries the count of logged-in clients for the LVL2OAI_CONFIG service. It is built either from a
 * count, for sending, or from a received body that holds the number as text.
 */
package com.renvovia.plugins.ntsvr;

public class EvtLvl2ClientStats extends NsMessage
{
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new EvtLvl2ClientStats(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
	
	public static final String VERB = "EVENT_CLIENTSTATS";
	
	private int m_nLoginClientCount;	
	
	public EvtLvl2ClientStats(int nLoginClientCount)
	{
		super("LVL2OAI_CONFIG", VERB,0);
		m_nLoginClientCount = nLoginClientCount;
	}
	
	public EvtLvl2ClientStats(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("AE", strService, VERB, nInvokeId,nClientId);
		
		// The whole body is one number, converted by StringHelper.convertToInt with 0 as its
		// second argument.
		m_nLoginClientCount = StringHelper.convertToInt(strData, 0);
	}
	
	public int getLoginClientCount()
	{
		return m_nLoginClientCount;
	}
	
	public void setLoginClientCount(int value)
	{
		m_nLoginClientCount = value;
	}
	
	public String toString()
	{
		String strResult;
		
		strResult = super.toString();
		// The count is always appended, so a count of 5 gives ",5" after the header.
		return strResult + "," + String.valueOf(m_nLoginClientCount);
	}
}

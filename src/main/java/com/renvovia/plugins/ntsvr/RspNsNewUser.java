/*
 * Reply to a NEWUSER request. It parses an outcome and description from comma-separated data, or
 * takes an outcome from a request, and writes back only the base header and the outcome.
 */
package com.renvovia.plugins.ntsvr;

public class RspNsNewUser extends NsMessage
{
	public static final String	VERB	= "NEWUSER";

	private String				m_strOutcome;
	private String				m_strDescription;
	
	public RspNsNewUser(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("CF", strService, strVerb, nInvokeId, nClientId);

		int[] iStart = { 0 };
		m_strOutcome = GetToken(strData, ',', iStart);
		if (iStart[0] > 0)
			m_strDescription = strData.substring(iStart[0]);
		else
			m_strDescription = "";
	}

	/**
	 * Only the outcome is set; the description stays null.
	 */
	public RspNsNewUser(NsMessage req, String strOutcome)
	{
		super(req);
		m_strOutcome = strOutcome;
	}

	public String getOutcome()
	{
		return m_strOutcome;
	}

	public void setOutcome(String value)
	{
		m_strOutcome = value;
	}

	/**
	 * The description is never written, so a parsed reply loses it when turned back into text.
	 */
	@Override
	public String toString()
	{
		String strResult = super.toString();
		strResult += ("," + m_strOutcome);
		return strResult;
	}

	public static class Builder implements IMessageBuilder
	{
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspNsNewUser(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

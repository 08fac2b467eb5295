/*
 * Reply to a CHECK request: an outcome and an optional description. The Builder parses them from
 * comma-separated data, or they are made from a request. toString writes them as base header,
 * outcome and, if not empty, description.
 */
package com.renvovia.plugins.ntsvr;

public class RspPingLogin extends NsMessage
{
	public static final String	VERB	= "CHECK";

	private String				m_strOutcome;
	private String				m_strDescription;

	public RspPingLogin(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("CF", strService, strVerb, nInvokeId, nClientId);

		// When no text follows the outcome, the description becomes "" rather than null. The
		// request constructor leaves it null, and toString treats both cases the same.
		int[] iStart = { 0 };
		m_strOutcome = GetToken(strData, ',', iStart);
		if (iStart[0] > 0)
			m_strDescription = strData.substring(iStart[0]);
		else
			m_strDescription = "";
	}

	public RspPingLogin(NsMessage req, String strOutcome)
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

	public String getDescription()
	{
		return m_strDescription;
	}

	public void setDescription(String value)
	{
		m_strDescription = value;
	}

	@Override
	public String toString()
	{
		String strResult = super.toString();
		strResult += ("," + m_strOutcome);
		if (m_strDescription != null && m_strDescription.length() > 0)
			strResult += ("," + m_strDescription);
		return strResult;
	}

	public static class Builder implements IMessageBuilder
	{
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspPingLogin(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

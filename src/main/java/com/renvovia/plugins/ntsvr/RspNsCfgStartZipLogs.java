/*
 * Holds the reply to a STARTZIPLOGS request: an outcome and an optional description. The Builder
 * fills it by splitting the data at the first comma, or a handler creates it from the original
 * request. toString joins the base header, the outcome and any non-empty description with commas.
 */
package com.renvovia.plugins.ntsvr;

public class RspNsCfgStartZipLogs extends NsMessage
{
	public static final String VERB = "STARTZIPLOGS";

	private String	m_strOutcome;
	private String	m_strDescription;

	public RspNsCfgStartZipLogs(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("CF", strService, strVerb, nInvokeId, nClientId);
		// After the outcome is read, the code treats iStart[0] > 0 as "more data follows". In that
		// case the whole remainder, commas included, is the description; otherwise the description
		// is "".
		int[] iStart = { 0 };
		m_strOutcome = GetToken(strData, ',', iStart);
		if (iStart[0] > 0)
			m_strDescription = strData.substring(iStart[0]);
		else
			m_strDescription = "";
	}

	/**
	 * Only the outcome is set, so toString writes no description unless setDescription is called
	 * first.
	 */
	public RspNsCfgStartZipLogs(NsMessage req, String strOutcome)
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
		String strResult = super.toString() + "," + m_strOutcome;
		if (m_strDescription != null && m_strDescription.length() > 0)
			strResult += ("," + m_strDescription);
		return strResult;
	}

	public static class Builder implements IMessageBuilder
	{
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspNsCfgStartZipLogs(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

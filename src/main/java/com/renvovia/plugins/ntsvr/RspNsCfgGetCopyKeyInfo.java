package com.renvovia.plugins.ntsvr;

/**
 * Confirmation of GETCOPYKEYINFO (ReqNsCfgGetCopyKeyInfo). Only the first token is read, as the
 * outcome; the rest of the data is kept whole as the description.
 */
public class RspNsCfgGetCopyKeyInfo extends NsMessage
{
	public static final String VERB = "GETCOPYKEYINFO";

	private String	m_strOutcome;
	private String	m_strDescription;

	/**
	 * Parses "outcome[,description]". Everything after the first comma is kept as the description,
	 * commas included.
	 */
	public RspNsCfgGetCopyKeyInfo(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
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
	 * First token of the data; "" when the data is empty.
	 */
	public String getOutcome()
	{
		return m_strOutcome;
	}

	@Override
	public String toString()
	{
		String strResult = super.toString() + "," + m_strOutcome;
		if (m_strDescription.length() > 0)
			strResult += ("," + m_strDescription);
		return strResult;
	}

	public static class Builder implements IMessageBuilder
	{
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspNsCfgGetCopyKeyInfo(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

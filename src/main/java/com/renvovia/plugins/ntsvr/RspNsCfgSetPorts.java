/*
 * Carries the reply to a SETPORTS request as an outcome token plus optional free text. The Builder
 * parses it from comma-separated data through the first constructor, while the second constructor
 * builds it from a request for sending. toString writes it back as the base header, the outcome
 * and, when present and not empty, the description.
 */
package com.renvovia.plugins.ntsvr;

public class RspNsCfgSetPorts extends NsMessage
{
	public static final String VERB = "SETPORTS";
	
	private String	m_strOutcome;
	private String	m_strDescription;
	
	public RspNsCfgSetPorts(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("CF", strService, strVerb, nInvokeId, nClientId);
		// GetToken reads the outcome and moves iStart[0] past it; a value above 0 is taken to mean
		// text follows. So for "1,Port in use" the description becomes "Port in use", and any
		// further commas are kept.
		int[] iStart = { 0 };
		m_strOutcome = GetToken(strData, ',', iStart);
		if (iStart[0] > 0)
			m_strDescription = strData.substring(iStart[0]);
		else
			m_strDescription = "";
	}
	
	/**
	 * The description stays null here, and toString then leaves it out just as it does for an
	 * empty one.
	 */
	public RspNsCfgSetPorts(NsMessage req, String strOutcome)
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
			return new RspNsCfgSetPorts(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

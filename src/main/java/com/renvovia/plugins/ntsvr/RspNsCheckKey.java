package com.renvovia.plugins.ntsvr;

public class RspNsCheckKey extends NsMessage
{
	public static final String	VERB			= "CK_KEY";
	public static final String	SEPARATOR_STRING= " of ";

	public static String[]		_strSeparators	= { SEPARATOR_STRING };

	private String		m_strOutcome;
	private int			m_nAvailable;
	private int			m_nTotal;
	private String		m_strDescription;
	private String		m_strSalt;	// used for obfuscation

	public RspNsCheckKey(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("CF", strService, strVerb, nInvokeId, nClientId);
		int[] iStart = { 0 };
		m_strOutcome = GetToken(strData, ',', iStart);
		m_strDescription = "";
		m_strSalt = "";
		m_nAvailable = 0;
		m_nTotal = 0;
		if (iStart[0] > 0)
		{
			m_strDescription = GetToken(strData, ',', iStart);
			// For a description "3 of 10", splitting on " of " gives available 3 and total 10.
			// Without the separator, both counts stay 0.
			if (m_strDescription.contains(SEPARATOR_STRING))
			{
				String[] strValues = m_strDescription.split(SEPARATOR_STRING);
				m_nAvailable = StringHelper.convertToInt(strValues[0], 0);
				m_nTotal = StringHelper.convertToInt(strValues[1], 0);
			}
			// Text after the description is the salt. It also replaces the header's invoke ID,
			// parsed as an int with 0 passed as fallback.
			if (iStart[0] > 0)
			{
				m_strSalt = strData.substring(iStart[0]);
				this.setInvokeID(StringHelper.convertToInt(m_strSalt, 0));
			}
		}
	}

	public RspNsCheckKey(NsMessage req, String strOutcome, String strDescription)
	{
		super(req);
		m_strOutcome = strOutcome;
		m_strDescription = strDescription;
		m_nAvailable = 0;
		m_nTotal = 0;
		// Requests of any other type leave the salt empty, which makes toString use the plain
		// format.
		if (req instanceof ReqNsCheckKey)
			m_strSalt = ((ReqNsCheckKey) req).getSalt();
		else
			m_strSalt = "";
	}

	/**
	 * Builds the description from the counts, so 3 and 10 become "3 of 10", the same form the
	 * parsing constructor splits apart.
	 */
	public RspNsCheckKey(NsMessage req, String strOutcome, int nAvailable, int nTotal)
	{
		super(req);
		m_strOutcome = strOutcome;
		m_nAvailable = nAvailable;
		m_nTotal = nTotal;
		m_strDescription = String.format("%d of %d", nAvailable, nTotal);
		if (req instanceof ReqNsCheckKey)
			m_strSalt = ((ReqNsCheckKey) req).getSalt();
		else
			m_strSalt = "";
	}

	public String getOutcome()
	{
		return m_strOutcome;
	}

	public String getDescription()
	{
		return m_strDescription;
	}

	public int getAvailable()
	{
		return m_nAvailable;
	}

	public int getTotal()
	{
		return m_nTotal;
	}

	public String getSalt()
	{
		return m_strSalt;
	}

	@Override
	public String toString()
	{
		String strResult;
		if (m_strSalt.length() > 0)
		{
			strResult = getVerb();
			strResult += ("," + m_strOutcome);
			strResult += ("," + ((m_strDescription != null) ? m_strDescription : ""));
			strResult += ("," + m_strSalt);
			ObfuscationHelper obfuscator = new ObfuscationHelper();
			strResult = obfuscator.ObfuscateString(strResult);
			strResult = getMsgType() + "," + getService() + "," + strResult;
		}
		else
		{
			strResult = super.toString();
			strResult += ("," + m_strOutcome);
			strResult += ("," + ((m_strDescription != null) ? m_strDescription : ""));
		}
		return strResult;
	}

	public static class Builder implements IMessageBuilder
	{
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspNsCheckKey(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

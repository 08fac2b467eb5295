package com.renvovia.plugins.ntsvr;

public class RspNsUseKey extends NsMessage
{
	public static final String	VERB = "USE_KEY";
	
	private String		m_strOutcome;
	private String		m_strDescription;
	private String		m_strSalt;	// used for obfuscation

	public RspNsUseKey(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("CF", strService, strVerb, nInvokeId, nClientId);
		int[] iStart = { 0 };
		m_strOutcome = GetToken(strData, ',', iStart);
		m_strDescription = "";
		m_strSalt = "";
		if (iStart[0] > 0)
		{
			m_strDescription = GetToken(strData, ',', iStart);
			if (iStart[0] > 0)
			{
				// The salt is all remaining text, and it also overrides the header's invoke ID,
				// parsed as an int with 0 as fallback.
				m_strSalt = strData.substring(iStart[0]);
				this.setInvokeID(StringHelper.convertToInt(m_strSalt, 0));
			}
		}
	}

	public RspNsUseKey(NsMessage req, String strOutcome, String strDescription)
	{
		super(req);
		m_strOutcome = strOutcome;
		m_strDescription = strDescription;
		// Requests of any other type get an empty salt, which selects the plain format in
		// toString.
		if (req instanceof ReqNsUseKey)
			m_strSalt = ((ReqNsUseKey) req).getSalt();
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
			// Unlike the salted form, which always writes the description field even when empty,
			// this form leaves out an empty or null description.
			if (m_strDescription != null && m_strDescription.length() > 0)
				strResult += ("," + m_strDescription);
		}
		return strResult;
	}

	public static class Builder implements IMessageBuilder
	{
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspNsUseKey(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

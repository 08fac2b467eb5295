package com.renvovia.plugins.ntsvr;

public class RspNsSecureLogin extends NsMessage
{
	public static final String	VERB = "REQUESTLOGIN";
	
	private String				m_strOutcome;
	private String				m_strSalt;

	public RspNsSecureLogin(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("CF", strService, strVerb, nInvokeId, nClientId);

		int[] iStart = { 0 };
		m_strOutcome = GetToken(strData, ',', iStart);
		// Any outcome other than "0" is replaced by "" and the salt stays null. getOutcome then
		// returns "" rather than the received code.
		if (m_strOutcome.compareTo("0") == 0)
		{
			if (iStart[0] > 0)
			{
				ObfuscationHelper cipher = new ObfuscationHelper();
				m_strSalt = cipher.DeObfuscateString(strData.substring(iStart[0]));
			}
		}
		else
			m_strOutcome = "";
	}

	public RspNsSecureLogin(NsMessage req, String strOutcome, String strSalt)
	{
		super(req);
		m_strOutcome = strOutcome;
		m_strSalt = strSalt;
	}

	public String getOutcome()
	{
		return m_strOutcome;
	}

	public void setOutcome(String value)
	{
		m_strOutcome = value;
	}

	public String getSalt()
	{
		return m_strSalt;
	}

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
			return new RspNsSecureLogin(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

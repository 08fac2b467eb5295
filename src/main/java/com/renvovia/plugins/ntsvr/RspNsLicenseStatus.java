package com.renvovia.plugins.ntsvr;

public class RspNsLicenseStatus extends NsMessage
{
	public static final String VERB = "SRVSTATUS";

	private String				m_strOutcome;
	private String				m_strDescription;
	private NsLicense.RunningMode			m_eRunningMode;
	private String				m_strProductMessage;
	private String				m_strMaintenanceMessage;
	private String				m_strAdditionalInfo;

	private String				m_strSalt;

	public RspNsLicenseStatus(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("CF", strService, strVerb, nInvokeId, nClientId);

		int[] iStart = { 0 };
		m_strOutcome = GetToken(strData, ',', iStart);
		if (iStart[0] > 0)
		{
			m_strDescription = GetToken(strData, ',', iStart);
			if (iStart[0] > 0)
			{
				String strEncryptedData = strData.substring(iStart[0]);

				ObfuscationHelper cipher = new ObfuscationHelper();
				strEncryptedData = cipher.DeObfuscateString(strEncryptedData);

				// Parsing restarts at index 0 because the tokens now come from the decoded string,
				// not strData. Each later field is read only when the one before left text behind,
				// so missing trailing fields stay null.
				iStart[0] = 0;
				m_strSalt = GetToken(strEncryptedData, ',', iStart);

				if (iStart[0] > 0)
				{
					m_eRunningMode = NsLicense.convertToRunningMode(StringHelper.convertToInt(GetToken(strEncryptedData, ',', iStart), 0));
					if (iStart[0] > 0)
					{
						m_strProductMessage = GetToken(strEncryptedData, ',', iStart);
						if (iStart[0] > 0)
						{
							m_strMaintenanceMessage = GetToken(strEncryptedData, ',', iStart);
							if (iStart[0] > 0)
								m_strAdditionalInfo = GetToken(strEncryptedData, ',', iStart);
						}
					}
				}
			}
		}
		else
			m_strDescription = "";
	}

	/**
	 * req must be a ReqNsLicenseStatus, or the cast throws ClassCastException. The running mode
	 * and messages are left for the setters to fill before toString is called.
	 */
	public RspNsLicenseStatus(NsMessage req, String strOutcome, String strDescription)
	{
		super(req);
		m_strOutcome = strOutcome;
		m_strDescription = strDescription;
		m_strSalt = ((ReqNsLicenseStatus) req).getSalt();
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

	public NsLicense.RunningMode getRunningMode()
	{
		return m_eRunningMode;
	}

	public void setRunningMode(NsLicense.RunningMode value)
	{
		m_eRunningMode = value;
	}

	/**
	 * Returns the expanded text, not the stored value that toString sends.
	 */
	public String getProductLicenseMessage()
	{
		return EvtNsLicenseStatus.ExpandProductMessage(m_strProductMessage);
	}

	public void setProductLicenseMessage(String value)
	{
		m_strProductMessage = value;
	}

	public String getMaintenanceLicenseMessage()
	{
		return EvtNsLicenseStatus.ExpandMaintenanceMessage(m_strMaintenanceMessage);
	}

	public void setMaintenanceLicenseMessage(String value)
	{
		m_strMaintenanceMessage = value;
	}

	public String getAdditionalInfo()
	{
		return m_strAdditionalInfo;
	}

	public void setAdditionalInfo(String value)
	{
		m_strAdditionalInfo = value;
	}

	@Override
	public String toString()
	{
		String strResult = super.toString();
		strResult += ("," + m_strOutcome);
		strResult += ("," + ((m_strDescription != null) ? m_strDescription : ""));

		String strData2Encrypt = m_strSalt;
		// The mode is written as its ordinal and read back through NsLicense.convertToRunningMode,
		// so both must map numbers to modes the same way. Reordering RunningMode changes what is
		// sent.
		strData2Encrypt += String.format(",%d", m_eRunningMode.ordinal());
		strData2Encrypt += ("," + ((m_strProductMessage != null) ? m_strProductMessage : ""));
		strData2Encrypt += ("," + ((m_strMaintenanceMessage != null) ? m_strMaintenanceMessage : ""));
		strData2Encrypt += ("," + ((m_strAdditionalInfo != null) ? m_strAdditionalInfo : ""));

		ObfuscationHelper obfuscator = new ObfuscationHelper();
		strResult += ("," + obfuscator.ObfuscateString(strData2Encrypt));

		return strResult;
	}

	public static class Builder implements IMessageBuilder
	{
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspNsLicenseStatus(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

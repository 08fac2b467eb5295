package com.renvovia.plugins.ntsvr;

/**
 * COPYKEYINFO event. The data is kept unparsed and only written back by toString.
 */
public class EvtNsCfgCopyKeyInfo extends NsMessage
{
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new EvtNsCfgCopyKeyInfo(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

	public static final String VERB = "COPYKEYINFO";

	private String m_strData;

	public EvtNsCfgCopyKeyInfo(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("AE", strService, VERB, nInvokeId,nClientId);
		m_strData = strData;
	}

	public String toString()
	{
		String strResult;

		strResult = super.toString();
		if (m_strData!=null && m_strData.length()>0)
		{
			strResult = strResult + "," + m_strData;
		}
		return strResult;
	}
}

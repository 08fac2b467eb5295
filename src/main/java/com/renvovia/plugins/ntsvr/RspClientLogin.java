/*
 * Decodes a login reply into an outcome and a free-text description, and writes them back out in
 * the same comma-separated form. The Builder routes by service name, so only services other than
 * CLIENT and SERVICE produce this class.
 */
package com.renvovia.plugins.ntsvr;

public class RspClientLogin extends NsMessage {
	public static final String VERB = "LOGIN";
	
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return (strService.compareTo("CLIENT") == 0) ? new RspNsLogin(strService,  strVerb,  nInvokeId,  nClientId,  strData) : 
				(strService.compareTo("SERVICE") == 0) ? new RspServiceLogin(strService,  strVerb,  nInvokeId,  nClientId,  strData) : 
					new RspClientLogin(strService, strVerb, nInvokeId, nClientId, strData);  
		}		
	}	
	
	private String m_strOutcome;
	private String m_strDescription;

	public RspClientLogin(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
		super("CF", strService, strVerb, nInvokeId, nClientId);
		// The outcome is the text up to the first comma, and everything after it, commas included,
		// is the description, so "0,ok, welcome" gives the outcome "0" and the description "ok,
		// welcome".
		final int[] iStart = new int[] { 0 };
		m_strOutcome = NsMessage.GetToken(strData, ',', iStart);
		if (iStart[0] > 0)
		{
			m_strDescription = strData.substring(iStart[0]);
		}
		else
			m_strDescription = "";
	}

	/**
	 * Takes the base fields from the request; the description stays null, which toString treats as
	 * absent.
	 */
	public RspClientLogin(NsMessage req, String strOutcome) {
		super(req);
		m_strOutcome = strOutcome;
	}

	public String getOutcome() {
		return m_strOutcome;
	}

	public void setOutcome(String value) {
		m_strOutcome = value;
	}

	public String getDescription() {
		return m_strDescription;
	}

	public void setDescription(String value) {
		m_strDescription = value;
	}

	@Override
	public String toString() {
		String strResult = super.toString();

		strResult += "," + m_strOutcome;
		if (m_strDescription != null && m_strDescription.length() > 0)
		{
			strResult += "," + m_strDescription;
		}
		return strResult;
	}
}

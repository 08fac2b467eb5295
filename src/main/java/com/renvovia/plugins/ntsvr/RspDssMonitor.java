/*
 * Represents the reply to a monitor start: the whole data text is kept as a status, and toString
 * appends it only when it is non-empty.
 */
package com.renvovia.plugins.ntsvr;

public class RspDssMonitor extends NsMessage {
	public static final String VERB = "MONSTART";
	
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspDssMonitor(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
	
	private String m_strStatus;
	
	/**
	 * Builds a reply with service INDSS, verb VERB and zero ids.
	 */
	public RspDssMonitor(String strData) {
		super("CF", "INDSS", VERB, 0, 0);
		m_strStatus = strData;
	}

	/**
	 * Unlike the one-argument form, this one takes the service and verb from the caller.
	 */
	public RspDssMonitor(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
		super("CF", strService, strVerb, nInvokeId, nClientId);
		m_strStatus = strData;
		}

	public String getStatus() {
	    return m_strStatus;
    }
  
	public void setStatus(String value) {
		 m_strStatus = value;
    }
	
	@Override
	public String toString() {
		String strResult = super.toString();

		
		if (m_strStatus != null && m_strStatus.length() > 0)
		{
			strResult += "," + m_strStatus;
		}
		return strResult;
	}
}

/*
 * Represents a LOGIN request that names a service, and toString adds that name after the base
 * text. It is made either directly from a name, with service "SERVICE" and zero ids, or by the
 * Builder from decoded message parts.
 */
package com.renvovia.plugins.ntsvr;

public class ReqServiceLogin extends NsMessage {
	public static final String VERB = "LOGIN";
	
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new ReqServiceLogin(strService, strVerb, nInvokeId, nClientId, strData);
		}		
	}

	
	private String m_strServiceName;

	public ReqServiceLogin(String strServiceName) {
		super("SERVICE", VERB, 0, 0);
		m_strServiceName = strServiceName;
	}

	/**
	 * Whatever verb is passed, VERB is used, and the data text becomes the service name.
	 */
	public ReqServiceLogin(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
		super(strService, VERB, nInvokeId, nClientId);
		m_strServiceName = strData;
	}
	

	public String getServiceName() {
		return m_strServiceName;
	}

	public void setServiceName(String value) {
		m_strServiceName = value;
	}

	@Override
	public String toString() {
		String strResult = super.toString();
		strResult += "," + m_strServiceName;
		return strResult;
	}
}

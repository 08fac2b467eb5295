/*
 * Holds the service names listed in an AVAILABLE event, split from a comma-separated body, and
 * joins them back with commas in toString.
 */
package com.renvovia.plugins.ntsvr;

public class EvtAvailableServices extends NsMessage
{
	public static final String VERB = "AVAILABLE";
	
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new EvtAvailableServices(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

	private String[] m_strServices;
	
	public EvtAvailableServices()
	{
		super("SERVICE", "AVAILABLE", 0);
	}
	
	public EvtAvailableServices(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("AE", strService, VERB, nInvokeId,nClientId);
		// strData must not be null; String.split drops trailing empty entries, so "A,B," gives two
		// services.
		m_strServices = strData.split(",");
	}
	
	public String[] getServices()
	{
		// Returns the stored array itself, not a copy.
		return m_strServices;
	}
	
	public void setServices(String[] value)
	{
		m_strServices = value;
	}
	
	public String toString()
	{
		String strResult;
		
		strResult = super.toString();
		// A null list, as after setServices(null) or the no-argument constructor, adds nothing.
		if (m_strServices!=null)
		{
			for (int ii=0;ii<m_strServices.length;ii++)
			{
				strResult += "," + m_strServices[ii];
			}
		}
		return strResult;
	}
}

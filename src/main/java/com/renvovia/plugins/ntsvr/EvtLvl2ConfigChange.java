/*
 * Carries a configuration change type for the LVL2OAI_CONFIG service. One constructor takes the
 * type for sending; the other takes the whole received body as the type, with the verb always
 * VERB.
 */
package com.renvovia.plugins.ntsvr;

public class EvtLvl2ConfigChange extends NsMessage
{
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new EvtLvl2ConfigChange(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
	
	public static final String VERB = "EVENT_CONFIGCHANGE"; 
	
	private String m_strChangeType;
	
	
	public EvtLvl2ConfigChange(String strChangeType)
	{
		super("LVL2OAI_CONFIG", VERB,0);
		m_strChangeType = strChangeType;
	}
	
	public EvtLvl2ConfigChange(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("AE", strService, VERB, nInvokeId,nClientId);
		// The full body is kept as is, commas included; nothing is split.
		m_strChangeType = strData;
	}
	
	public String getChangeType()
	{
		return m_strChangeType;
	}
	
	public void setChangeType(String value)
	{
		m_strChangeType = value;
	}
	
	public String toString()
	{
		String strResult;
		
		strResult = super.toString();
		// A null or empty change type adds nothing, leaving just the header.
		if (m_strChangeType!=null && m_strChangeType.length()>0)
		{
			strResult = strResult + "," + m_strChangeType;
		}
		return strResult;
	}
}

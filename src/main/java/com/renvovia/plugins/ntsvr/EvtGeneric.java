/*
 * Catch-all event that keeps its body text unparsed and, unlike the typed events, keeps whatever
 * verb it is given. Builder creates it from received parts, and getData and setData expose the raw
 * text.
 */
package com.renvovia.plugins.ntsvr;

public class EvtGeneric extends NsMessage
{
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new EvtGeneric(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

	private String m_strData;
    
    public EvtGeneric(String strService, String strVerb)
    {
        super("AE", strService, strVerb,0,0);
        // With no body, toString adds nothing after the header.
        m_strData = null;
    }
    
    public EvtGeneric(String strService, String strVerb, String strData)
    {
        super("AE", strService, strVerb,0,0);
        m_strData = strData;
    }
    
    public EvtGeneric(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        super("AE", strService, strVerb, nInvokeId,nClientId);
        
        m_strData = strData;
    }

	public String getData()
	{
		return m_strData;
	}
	
	public void setData(String value)
	{
		m_strData = value;
	}
	
	public String toString()
	{
		String strResult;
		
		strResult = super.toString();
		// An empty body is skipped as well, so toString never ends with a bare comma.
		if (m_strData!=null && m_strData.length()>0)
		{
			strResult = strResult + "," + m_strData;
		}
		return strResult;
	}
}

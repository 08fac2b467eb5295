/*
 * Parses an ACDCMD event body into a sequence token, an event type and up to MAX_FIELDS further
 * fields, and rebuilds a comma-separated text form in toString. Builder lets a message factory
 * create it from received parts. Every constructor forces the verb to VERB and the message type to
 * "AE", whatever strVerb holds.
 */
package com.renvovia.plugins.ntsvr;

import java.util.HashMap;

public class EvtAcdCmd extends NsMessage
{
	public static final String VERB = "ACDCMD";
	
	public static final int MAX_FIELDS = 1024;
	
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new EvtAcdCmd(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

	private String m_strMonRef;
	private String m_strSync;
	private String m_strSeq;
	private String m_strEventType;
	/**
	 * Fixed-size slots; slots past the parsed count stay null.
	 */
	private String[] m_strFields = new String[EvtAcdCmd.MAX_FIELDS];
	private String m_strData = "";

	private int m_count = 0;
	
	private HashMap<String, String> fields = new HashMap<String, String>();
	
	public EvtAcdCmd(String strService, String strVerb)
	{
		super("AE", strService, VERB,0,0);
	}
	
	public EvtAcdCmd(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("AE", strService, VERB,nInvokeId,nClientId);
		m_strData = strData;
		parseData(strData);
	}
	
	public EvtAcdCmd(String strService, String strVerb, String strData)
	{
		super("AE", strService, VERB,0,0);
		parseData(strData);
	}
	
	public int getFieldsCount(){
		return m_count;
	}
		
	private void parseData(String strData)
	{
		int []iStart = new int[1];	
		iStart[0]=0;
		
		String strField;		
		int ii;

		m_strSeq = NsMessage.GetToken(strData,',', iStart);
		m_strEventType = NsMessage.GetToken(strData,',', iStart);
		// Fields are read only if the cursor is still above zero after the event type; otherwise
		// m_count stays 0.
		if (iStart[0]>0)
		{
			for (ii=0;ii<MAX_FIELDS && iStart[0]>0;ii++)
			{
				strField = NsMessage.GetToken(strData,',',iStart,'|','|');				
				m_strFields[ii] = strField;
			}
			// ii is the number of tokens read, capped at MAX_FIELDS even when more text remains.
			m_count = ii;
		}	
		
	}
	
	public String getEventType()
	{
		return m_strEventType;
	}
	
	public String getField(int index)
	{
		// An out-of-range index gives an empty string, but an in-range index past getFieldsCount
		// gives null.
		return ((m_strFields!=null) && (index>=0) && (index<EvtAcdCmd.MAX_FIELDS)) ? m_strFields[index] : "";
	}
	
	public String toString()
	{
		String strResult;
		int ii;
		
		strResult = super.toString();
		strResult = strResult + "," + ((m_strSeq!=null && m_strSeq.length()>0) ? m_strSeq : "");
		strResult = strResult + "," + ((m_strEventType!=null && m_strEventType.length()>0) ? m_strEventType : "");
		strResult = strResult + "," + ((m_strSync!=null && m_strSync.length()>0) ? m_strSync : "");
		strResult = strResult + "," + ((m_strMonRef!=null && m_strMonRef.length()>0) ? m_strMonRef : "");
		String strTemp = "";
		// Walking backwards drops trailing empty fields but keeps empty ones between filled ones,
		// so fields A, null, C give ",A,,C".
		for (ii=EvtAcdCmd.MAX_FIELDS-1;ii>=0;ii--)
		{
			if (m_strFields[ii]!=null && m_strFields[ii].length()>0)
			{		
				strTemp = "," + m_strFields[ii] + strTemp;
			}
			else
			{
				if (strTemp.length()>0)
				{
					strTemp = "," + strTemp;
				}
			}
		}
		strResult += strTemp;
		return strResult;
	}
}

package com.renvovia.plugins.ntsvr;

/** DSS Monitor Message send from the netsrv when a monitored DSS has changed.
*/
public class EvtDssMonitor extends NsMessage
{
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new EvtDssMonitor(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

	public static final int MAX_FIELDS = 5;
	public static final String VERB = "INDSSMON";

	private String strData = "";	
	private String m_strEventType;
	private String m_strExtension;
	private String m_strStatus;
	private String[] m_strFields = new String[EvtDssMonitor.MAX_FIELDS];	
	
	/** Create a DSS Monitor message
	 * @param strService Service string for message
	 * @param strVerb Verb string for message
	*/
	public EvtDssMonitor(String strService, String strVerb)
	{		
		// Unlike the other event classes, the verb passed in is kept, so one class serves both
		// INDSSMON and DSSMON.
		super("AE", strService, strVerb,0,0);
	}
	
	/** Create an EvtDssMonitor from data
	 * @param strService Service for Message
	 * @param strVerb Verb for message
	 * @param nInvokeId Invoke id for message
	 * @param nClientId Client id for message
	 * @param strData Data for the body of the message
	*/
	public EvtDssMonitor(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("AE", strService, strVerb, nInvokeId,nClientId);
		this.strData = strData;
		parseData(strData);
	}
		
	/** Create an EvtDssMonitor from data
	 * @param strService Service for Message
	 * @param strVerb Verb for message
	 * @param strData Data for the body of the message
	*/
	public EvtDssMonitor(String strService, String strVerb, String strData)
	{
		super("AE", strService, strVerb,0,0);
		this.strData = strData;
		parseData(strData);
	}
	
	/** Split the body of the message into event type, extension, status and fields
	 * @param strData Body of the message
	*/
	private void parseData(String strData)
	{
		int []iStart = new int[1];	
		iStart[0]=0;
		String strField;
		
		// Order is event type, extension, status, then up to five '|'-quoted fields. Each step
		// runs only if iStart[0] is still positive after the previous token.
		m_strEventType = NsMessage.GetToken(strData,',', iStart);
		if (iStart[0]>0)
		{
			m_strExtension = NsMessage.GetToken(strData,',', iStart);
			if (iStart[0]>0)
			{
				m_strStatus = NsMessage.GetToken(strData,',',iStart);
				// Fields past MAX_FIELDS (5) are silently ignored.
				for (int ii=0;ii<MAX_FIELDS && iStart[0]>0;ii++)
				{
					strField = NsMessage.GetToken(strData,',',iStart,'|','|');				
					m_strFields[ii] = strField;
				}	
			}
		}		
	}
	
	/** Get the Event Type of the Monitor Message
	 * @return Event Type
	*/
	public String getEventType()
	{
		return m_strEventType;
	}
	
	/** Set the Event Type of the Monitor Message
	 * @param value Event Type
	*/
	public void setEventType(String value)
	{
		m_strEventType = value;
	}
	
	/** Get the Extension of the Message
	 * @return the Extension number associated with the Monitor
	*/
	public String getExtension()
	{
		return m_strExtension;
	}
	
	/** Set the Extension of the Message
	 * @param value Extension number associated with Message
	*/
	public void setExtension(String value)
	{
		m_strExtension = value;
	}
	
	/** Get a field from m_strFields
	 * @param index index of desired field
	 * @return String in desired field
	*/
	public String getField(int index)
	{
		// Out-of-range indexes give "". Unset slots in range give null.
		return ((m_strFields!=null) && (index>=0) && (index<EvtDssMonitor.MAX_FIELDS)) ? m_strFields[index] : "";
	}
	
	/** Set up a field string with index to value string
	 * @param index Index desired for field
	 * @param val string to set as field
	*/
	public void setField(int index, String val)
	{
		if ((index>=0) && (index<EvtDssMonitor.MAX_FIELDS))
		{
			m_strFields[index]=val;
		}
	}
	
	/** Get the Status of the Monitor Message
	 * @return the status string of the monitor
	*/
	public String getStatus()
	{
		return m_strStatus;
	}
	
	/** Set the Status associated with the Monitor Message
	 * @param value Status desired for the Monitor Msg
	 */
	public void setStatus(String value)
	{
		m_strStatus = value;
	}
	
	/** Get the string representation of the Monitor Msg
	 * @return The string representation of the Monitor Msg
	*/
	public String toString()
	{
		String strResult;
		int ii;
		
		strResult = super.toString();
		strResult = strResult + "," + ((m_strEventType!=null && m_strEventType.length()>0) ? m_strEventType : "");
		strResult = strResult + "," + ((m_strExtension!=null && m_strExtension.length()>0) ? m_strExtension : "");
		strResult = strResult + "," + ((m_strStatus!=null && m_strStatus.length()>0) ? m_strStatus : "");
		String strTemp = "";
		// Built backwards so trailing empty fields are omitted and inner empty ones keep their
		// comma. Example: x,null,y gives ",x,,y".
		for (ii=EvtDssMonitor.MAX_FIELDS-1;ii>=0;ii--)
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

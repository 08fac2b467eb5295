package com.renvovia.plugins.ntsvr;

/**
 * LVL2OAI RAWCMD event (call events). The data is "seq,eventType,f0,f1,..."; fields may be
 * wrapped in '|' so that they can hold commas.
 */
public class EvtLvl2RawCmd extends NsMessage
{
	public static final String VERB = "RAWCMD";

	public static final int MAX_FIELDS = 1024;

	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new EvtLvl2RawCmd(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

	private String m_strSeq = "";
	private String m_strEventType = "";
	private String[] m_strFields = new String[EvtLvl2RawCmd.MAX_FIELDS];

	private int m_count = 0;

	public EvtLvl2RawCmd(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		// The message type is always "AE" and the verb always RAWCMD, whatever the builder passed.
		super("AE", strService, VERB, nInvokeId, nClientId);
		parseData(strData);
	}

	private void parseData(String strData)
	{
		if (strData == null)
			return;

		// One-element array so GetToken can move the read position for the caller; a position
		// above 0 afterwards means more data follows.
		int []iStart = new int[1];
		iStart[0]=0;

		int ii;

		m_strSeq = NsMessage.GetToken(strData, ',', iStart);
		m_strEventType = NsMessage.GetToken(strData, ',', iStart);
		// No data after the event type leaves every field null and the count 0.
		if (iStart[0]>0)
		{
			// At most MAX_FIELDS fields are read; any extra data is dropped.
			for (ii=0;ii<MAX_FIELDS && iStart[0]>0;ii++)
			{
				// The '|' arguments let a field wrapped in '|' hold commas.
				m_strFields[ii] = NsMessage.GetToken(strData, ',', iStart, '|', '|');
			}
			// ii is the number of fields read. Example: "7,ES,a,b" gives seq "7", event type "ES"
			// and a count of 2.
			m_count = ii;
		}
	}

	/**
	 * Second token of the data, such as "ES" or "DE"; "" when the data has fewer tokens.
	 */
	public String getEventType()
	{
		return m_strEventType;
	}

	/**
	 * Returns null for an index outside 0..MAX_FIELDS-1 and for a slot that the data did not fill.
	 */
	public String getField(int index)
	{
		return ((index>=0) && (index<EvtLvl2RawCmd.MAX_FIELDS)) ? m_strFields[index] : null;
	}

	/**
	 * Number of fields after the event type.
	 */
	public int getFieldCount()
	{
		return m_count;
	}

	public String toString()
	{
		String strResult;
		int ii;

		strResult = super.toString();
		strResult = strResult + "," + m_strSeq;
		strResult = strResult + "," + m_strEventType;
		// Fields holding a comma are wrapped in '|' again, the form parseData reads.
		for (ii=0;ii<m_count;ii++)
		{
			// A null slot is written as an empty field so the number of fields written matches
			// m_count.
			String strField = (m_strFields[ii]!=null) ? m_strFields[ii] : "";
			if (strField.indexOf(',')>=0)
				strField = "|" + strField + "|";
			strResult = strResult + "," + strField;
		}
		return strResult;
	}
}

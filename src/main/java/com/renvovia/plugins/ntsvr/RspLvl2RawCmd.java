package com.renvovia.plugins.ntsvr;

/**
 * Confirmation of a LVL2OAI RAWCMD request. The data is
 * "cmdType,innerInvokeId,status,f0,f1,..."; fields may be wrapped in '|' so that they can hold
 * commas.
 */
public class RspLvl2RawCmd extends NsMessage
{
	public static final String VERB = "RAWCMD";
	/**
	 * Half of EvtLvl2RawCmd.MAX_FIELDS; getField returns null from index 512 on.
	 */
	public static final int MAX_FIELDS = 512;

	protected String m_strStatus = "";
	protected String[] m_strRawCmdFields = new String[MAX_FIELDS];
	private String m_strCmdType = "";

	public RspLvl2RawCmd(int nInvokeId, int nClientId, String strData)
	{
		// Message type, service and verb are fixed here, so every subclass reports CF, LVL2OAI and
		// RAWCMD.
		super("CF", "LVL2OAI", VERB, nInvokeId, nClientId);
		parseData(strData);
	}

	/**
	 * Returns null for an index outside 0..MAX_FIELDS-1 and for a slot that the data did not fill.
	 */
	public String getField(int index)
	{
		return ((index >= 0) && (index < MAX_FIELDS)) ? m_strRawCmdFields[index] : null;
	}

	/**
	 * First token of the data, such as "_MC"; "" when the data is empty.
	 */
	public String getRawCmdType()
	{
		return m_strCmdType;
	}

	/**
	 * Third token of the data ("0" means success); "" when the data has fewer than three tokens.
	 */
	public String getStatus()
	{
		return m_strStatus;
	}

	private void parseData(String strData)
	{
		if (strData == null)
			return;

		int[] iStart = { 0 };
		// Each nested check stops at the end of the data, leaving later values at "" and the
		// fields null. Example: "_MC,5" sets only the command type.
		m_strCmdType = GetToken(strData, ',', iStart);
		if (iStart[0] > 0)
		{
			// The inner invoke id is read and dropped: the header invoke id stays the one used to
			// match this reply to its request, since some requests send a literal 0 here.
			GetToken(strData, ',', iStart);
			if (iStart[0] > 0)
			{
				m_strStatus = GetToken(strData, ',', iStart);

				// At most MAX_FIELDS fields are kept; any further tokens are dropped, and slots not
				// reached stay null.
				for (int ii = 0; ii < MAX_FIELDS && iStart[0] > 0; ii++)
				{
					m_strRawCmdFields[ii] = GetToken(strData, ',', iStart, '|', '|');
				}
			}
		}
	}
}

/*
 * Reply to a GET_SERIAL_NUMBERS request whose description is a comma-separated list of serial
 * numbers. The parsing constructor splits that list only when the outcome is "0". The request
 * constructor joins a given array into the description with Android's TextUtils.join. toString
 * writes the base header, the outcome and the list when it is not empty.
 */
package com.renvovia.plugins.ntsvr;

import android.text.TextUtils;

public class RspNsGetSerialNumber extends NsMessage
{
	public static final String	VERB	= "GET_SERIAL_NUMBERS";

	private String		m_strOutcome;
	private String[]	m_strSerialNumbers;
	private String		m_strDescription;

	public RspNsGetSerialNumber(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("CF", strService, strVerb, nInvokeId, nClientId);
		int[] iStart = { 0 };
		m_strOutcome = GetToken(strData, ',', iStart);
		if (iStart[0] > 0)
			m_strDescription = strData.substring(iStart[0]);
		else
			m_strDescription = "";
		// For data "0,A1,B2" the array is ["A1","B2"]. With outcome "0" and nothing after it,
		// String.split yields one empty string. Any other outcome leaves the array null.
		if (m_strOutcome.compareTo("0") == 0)	// serial numbers are only present on outcome 0
			m_strSerialNumbers = m_strDescription.split(",");
	}

	/**
	 * The serial numbers, joined by commas, become the description that toString writes.
	 */
	public RspNsGetSerialNumber(NsMessage req, String strOutcome, String[] strSerialNumbers)
	{
		super(req);
		m_strOutcome = strOutcome;
		m_strSerialNumbers = strSerialNumbers;
		// A null array leaves the description null, so toString writes only the header and
		// outcome.
		if (strSerialNumbers != null)
			m_strDescription = TextUtils.join(",", strSerialNumbers);
	}

	public String getOutcome()
	{
		return m_strOutcome;
	}

	public void setOutcome(String value)
	{
		m_strOutcome = value;
	}

	public String[] getSerialNumbers()
	{
		return m_strSerialNumbers;
	}

	@Override
	public String toString()
	{
		String strResult = super.toString() + "," + m_strOutcome;
		if (m_strDescription != null && m_strDescription.length() > 0)
			strResult += ("," + m_strDescription);
		return strResult;
	}

	public static class Builder implements IMessageBuilder
	{
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspNsGetSerialNumber(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

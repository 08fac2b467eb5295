/*
 * Holds any reply whose data needs no decoding: the data text is stored as given, and toString
 * adds it after a comma.
 */
package com.renvovia.plugins.ntsvr;

public class RspGeneric extends NsMessage {

	public static class Builder implements IMessageBuilder {
		public NsMessage BuildMessage(String strMsgType, String strService,
				String strVerb, int nInvokeId, int nClientId, String strData) {
			return new RspGeneric(strService, strVerb, nInvokeId, nClientId,
					strData);
		}
	}

	private String m_strData;

	/**
	 * Data starts as null; toString treats null and empty data alike and adds nothing for either.
	 */
	public RspGeneric(String strService, String strVerb) {
		super("CF", strService, strVerb, 0, 0);
		m_strData = null;
	}

	/**
	 * Invoke and client ids are zero here; only the five-argument form sets them.
	 */
	public RspGeneric(String strService, String strVerb, String strData) {
		super("CF", strService, strVerb, 0, 0);
		m_strData = strData;
	}

	public RspGeneric(String strService, String strVerb, int nInvokeId,
			int nClientId, String strData) {
		super("CF", strService, strVerb, nInvokeId, nClientId);
		m_strData = strData;
	}

	public String getData() {
		return m_strData;
	}

	public void setData(String value) {
		m_strData = value;
	}

	@Override
	public String toString() {
		String strResult = super.toString();
		if (m_strData != null && m_strData.length() > 0) {
			strResult += "," + m_strData;
		}
		return strResult;
	}
}

/*
 * Represents a transfer-call reply whose data is handed to the RspLvl2RawCmd constructor; toString
 * adds the status after the parent's text when the status is non-empty.
 */
package com.renvovia.plugins.ntsvr;

public class RspLvl2BXferCall extends RspLvl2RawCmd {
	
	
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspLvl2BXferCall(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
	
	private String m_strCallID;
	
	/**
	 * After the parent constructor runs, the status is replaced by the whole data text, and both
	 * ids are zero.
	 */
	public RspLvl2BXferCall(String strData) {
		super(0, 0, strData);
		m_strStatus = strData;
		
	}

	/**
	 * The service and verb arguments are not used.
	 */
	public RspLvl2BXferCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
		super(nInvokeId, nClientId, strData);
	}

	@Override
	public String toString() {
		String strResult = super.toString();

		
		if (m_strStatus != null && m_strStatus.length() > 0)
		{
			strResult += "," + m_strStatus;
		}
		return strResult;
	}
}

/*
 * Represents a device snapshot reply whose data goes to the RspLvl2RawCmd constructor; toString
 * appends the status after the parent's text when the status is non-empty.
 */
package com.renvovia.plugins.ntsvr;

public class RspLvl2DevSnapshot extends RspLvl2RawCmd {

	public static class Builder implements IMessageBuilder {
		public NsMessage BuildMessage(String strMsgType, String strService,
				String strVerb, int nInvokeId, int nClientId, String strData) {
			return new RspLvl2DevSnapshot(strService, strVerb, nInvokeId,
					nClientId, strData);
		}
	}

	private String m_strCallID;

	/**
	 * The status is then overwritten with the whole data text, and both ids are zero.
	 */
	public RspLvl2DevSnapshot(String strData) {
		super(0, 0, strData);
		m_strStatus = strData;

	}

	public RspLvl2DevSnapshot(String strService, String strVerb, int nInvokeId,
			int nClientId, String strData) {
		// The service and verb arguments are not used.
		super(nInvokeId, nClientId, strData);
	}

	public String getCallId() {
		return this.m_strCallID;
	}

	@Override
	public String toString() {
		String strResult = super.toString();

		if (m_strStatus != null && m_strStatus.length() > 0) {
			strResult += "," + m_strStatus;
		}
		return strResult;
	}
}

/*
 * Decodes a device query resynch reply into an outcome token, keeps the remaining text as a
 * description, and writes both back after the base text.
 */
package com.renvovia.plugins.ntsvr;

public class RspDeviceQueryResynch extends NsMessage {

	public static final String VERB = "DEVQRYRESYNCH";

	public static class Builder implements IMessageBuilder {

		@Override
		public NsMessage BuildMessage(String strMsgType, String strService,
				String strVerb, int nInvokeId, int nClientId, String strData) {
			return new RspDeviceQueryResynch(strService, strVerb, nInvokeId,
					nClientId, strData);

		}

	}

	private String m_strOutcome;
	private String m_strDescription;

	public RspDeviceQueryResynch(String strService, String strVerb,
			int nInvokeId, int nClientId, String strData) {
		super("CF", strService, strVerb, nInvokeId, nClientId);
		// GetToken advances the cursor in iStart; when the cursor is not positive, no text is
		// left, and the description becomes empty rather than null.
		final int[] iStart = new int[] { 0 };
		m_strOutcome = NsMessage.GetToken(strData, ',', iStart);
		if (iStart[0] > 0) {
			m_strDescription = strData.substring(iStart[0]);
		} else {
			m_strDescription = "";
		}
	}

	/**
	 * Copies the base fields from the request; the description stays null until it is set.
	 */
	public RspDeviceQueryResynch(NsMessage req, String strOutcome) {
		super(req);
		m_strOutcome = strOutcome;
	}

	public String getOutcome() {
		return m_strOutcome;
	}

	public void setOutcome(String value) {
		m_strOutcome = value;
	}

	public String getDescription() {
		return m_strDescription;
	}

	public void setDescription(String value) {
		m_strDescription = value;
	}

	/**
	 * The outcome is always written, even when null; the description is written only when it is
	 * non-empty.
	 */
	@Override
	public String toString() {
		String strResult = super.toString();

		strResult += "," + m_strOutcome;
		if (m_strDescription != null && m_strDescription.length() > 0) {
			strResult += "," + m_strDescription;
		}
		return strResult;
	}
}

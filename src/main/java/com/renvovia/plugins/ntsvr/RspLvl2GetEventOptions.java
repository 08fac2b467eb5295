/*
 * Decodes the event options reply, which is an outcome token followed by four tab-separated Y/N
 * flags. toString writes them back in the same layout and always includes all four flags.
 */
package com.renvovia.plugins.ntsvr;

public class RspLvl2GetEventOptions extends NsMessage {

	public static final String VERB = "GETEVENTOPTIONS";

	public static class Builder implements IMessageBuilder {
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService,
				String strVerb, int nInvokeId, int nClientId, String strData) {
			return new RspLvl2GetEventOptions(strService, strVerb, nInvokeId,
					nClientId, strData);
		}
	}

	private String m_strOutcome;
	private boolean m_bDebugEnabled;
	private boolean m_bClientDumping;
	private boolean m_bMonitorDumping;
	private boolean m_bCheckMon;

	public RspLvl2GetEventOptions(String strService, String strVerb,
			int nInvokeId, int nClientId, String strData) {
		super("CF", strService, strVerb, nInvokeId, nClientId);

		// Only the text after the first comma is split on tabs; with no such text, all flags stay
		// false.
		final int[] iStart = new int[] { 0 };
		m_strOutcome = NsMessage.GetToken(strData, ',', iStart);
		if (iStart[0] > 0) {
			// An outcome "0" followed by Y, n and y separated by tabs gives debug true, client
			// dumping false and monitor dumping true, and check-mon stays false because there is
			// no fourth field. Fields past the fourth are ignored.
			String[] strFields = strData.substring(iStart[0]).split("\t");
			if (strFields != null && strFields.length > 0) {
				// The check ignores case, so "y" counts as set, and any other text, empty
				// included, counts as unset.
				m_bDebugEnabled = "Y".equalsIgnoreCase(strFields[0]);
				if (strFields.length > 1) {
					m_bClientDumping = "Y".equalsIgnoreCase(strFields[1]);
					if (strFields.length > 2) {
						m_bMonitorDumping = "Y".equalsIgnoreCase(strFields[2]);
						if (strFields.length > 3) {
							m_bCheckMon = "Y".equalsIgnoreCase(strFields[3]);
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the base fields from the request; all four flags start false.
	 */
	public RspLvl2GetEventOptions(NsMessage req, String strOutcome) {
		super(req);
		m_strOutcome = strOutcome;
	}

	public String getOutcome() {
		return m_strOutcome;
	}

	public void setOutcome(String value) {
		m_strOutcome = value;
	}

	public boolean getDebugEnabled() {
		return m_bDebugEnabled;
	}

	public void setDebugEnabled(boolean value) {
		m_bDebugEnabled = value;
	}

	public boolean getClientDumping() {
		return m_bClientDumping;
	}

	public void setClientDumping(boolean value) {
		m_bClientDumping = value;
	}

	public boolean getMonitorDumping() {
		return m_bMonitorDumping;
	}

	public void setMonitorDumping(boolean value) {
		m_bMonitorDumping = value;
	}

	public boolean getCheckMon() {
		return m_bCheckMon;
	}

	public void setCheckMon(boolean value) {
		m_bCheckMon = value;
	}

	/**
	 * Flags are written as uppercase Y or N, with a comma before the first flag and tabs between
	 * the rest, which matches what the constructor reads.
	 */
	@Override
	public String toString() {
		String strResult = super.toString();
		strResult += "," + m_strOutcome;
		strResult += "," + (m_bDebugEnabled ? "Y" : "N");
		strResult += "\t" + (m_bClientDumping ? "Y" : "N");
		strResult += "\t" + (m_bMonitorDumping ? "Y" : "N");
		strResult += "\t" + (m_bCheckMon ? "Y" : "N");
		return strResult;
	}
}

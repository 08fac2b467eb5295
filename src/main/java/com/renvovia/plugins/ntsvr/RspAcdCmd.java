/*
 * Decodes an ACD command reply: the constructor parses the comma-separated data into an invoke id,
 * a status and up to 512 raw fields that are read back by index.
 */
package com.renvovia.plugins.ntsvr;

public class RspAcdCmd extends NsMessage {

	public static final String VERB = "ACDCMD";
	public static final int MAX_FIELDS = 512;

	public static class Builder implements IMessageBuilder {

		@Override
		public NsMessage BuildMessage(String strMsgType, String strService,
				String strVerb, int nInvokeId, int nClientId, String strData) {
			return new RspAcdCmd(nInvokeId, nClientId, strData);
		}

	}

	protected String m_strStatus = "";
	protected String[] m_strRawCmdFields = new String[MAX_FIELDS];
	protected String strCmdType = "";

	public RspAcdCmd(int invokeId, int ClientId, String strData) {
		super("CF", "ACD", VERB, invokeId, ClientId);
		parseData(strData);
	}

	/**
	 * Indexes 0 to 511 are valid, and slots the data did not reach hold null.
	 */
	public String getField(int index) {
		return m_strRawCmdFields[index];
	}

	public String getRawCmdType() {
		return strCmdType;
	}

	public String getStatus() {
		return m_strStatus;
	}

	/**
	 * The first two tokens are skipped, and a positive cursor after them is taken to mean more
	 * text follows. For the tokens ACD, CMD, 42, 0, a, b, the invoke id comes from "42", the
	 * status is "0", and fields 0 and 1 are "a" and "b".
	 */
	private void parseData(String strData) {
		final int[] iStart = new int[] { 0 };
		NsMessage.GetToken(strData, ',', iStart); // ACD
		NsMessage.GetToken(strData, ',', iStart); // CMD

		if (iStart[0] > 0) {
			String invokeId = NsMessage.GetToken(strData, ',', iStart);
			// The id given to the constructor is passed as the second argument.
			super.setInvokeID(StringHelper.convertToInt(invokeId,
					super.getInvokeID()));
			if (iStart[0] > 0) {
				m_strStatus = NsMessage.GetToken(strData, ',', iStart);

				for (int ii = 0; ii < MAX_FIELDS && iStart[0] > 0; ii++) {
					m_strRawCmdFields[ii] = NsMessage.GetToken(strData, ',',
							iStart, '[', ']');
				}
			}
		}
	}
}

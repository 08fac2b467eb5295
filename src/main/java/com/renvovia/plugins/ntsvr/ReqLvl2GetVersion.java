/*
 * Builds a GETVERSION request on service LVL2OAI_CONFIG with no payload beyond the base message,
 * and its Builder recreates one from parsed header fields.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2GetVersion extends NsMessage {
	public static final String VERB = "GETVERSION";
	
	public ReqLvl2GetVersion() {
		super("LVL2OAI_CONFIG", VERB, 0, 0);
	}

	// generic constructor used by Builder
	public ReqLvl2GetVersion(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
		// The verb is always VERB, whatever strVerb says, and strData is not read, so nothing from
		// the payload survives.
		super(strService, VERB, nInvokeId, nClientId);
	}

	public static class Builder implements IMessageBuilder {
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
			return new ReqLvl2GetVersion(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

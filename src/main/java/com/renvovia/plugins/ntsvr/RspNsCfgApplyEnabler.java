package com.renvovia.plugins.ntsvr;

/**
 * Confirmation of APPLYENABLER (ReqNsCfgApplyEnabler), parsed as RspNsCfgSetPorts parses its
 * outcome: "outcome[,description]".
 */
public class RspNsCfgApplyEnabler extends RspNsCfgSetPorts
{
	public static final String VERB = "APPLYENABLER";

	public RspNsCfgApplyEnabler(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super(strService, strVerb, nInvokeId, nClientId, strData);
	}

	public static class Builder implements IMessageBuilder
	{
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			// strMsgType is dropped; the service and verb reach RspNsCfgSetPorts as received, not
			// taken from the VERB constant.
			return new RspNsCfgApplyEnabler(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

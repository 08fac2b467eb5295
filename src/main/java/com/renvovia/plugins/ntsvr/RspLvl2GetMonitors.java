package com.renvovia.plugins.ntsvr;

/**
 * Confirmation of GETMONITORS (ReqLvl2GetMonitors), parsed as RspNsCfgSetPorts parses its
 * outcome: "outcome[,description]".
 */
public class RspLvl2GetMonitors extends RspNsCfgSetPorts
{
	public static final String VERB = "GETMONITORS";

	public RspLvl2GetMonitors(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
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
			return new RspLvl2GetMonitors(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

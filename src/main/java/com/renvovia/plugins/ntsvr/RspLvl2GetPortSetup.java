package com.renvovia.plugins.ntsvr;

/**
 * Confirmation of GETPORTSETUP (ReqLvl2GetPortSetup), parsed as RspNsCfgSetPorts parses its
 * outcome: "outcome[,description]".
 */
public class RspLvl2GetPortSetup extends RspNsCfgSetPorts
{
	public static final String VERB = "GETPORTSETUP";

	public RspLvl2GetPortSetup(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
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
			return new RspLvl2GetPortSetup(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

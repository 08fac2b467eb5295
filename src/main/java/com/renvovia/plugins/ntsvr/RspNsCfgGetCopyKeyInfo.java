package com.renvovia.plugins.ntsvr;

/**
 * Confirmation of GETCOPYKEYINFO (ReqNsCfgGetCopyKeyInfo), parsed as RspNsCfgSetPorts parses its
 * outcome: "outcome[,description]".
 */
public class RspNsCfgGetCopyKeyInfo extends RspNsCfgSetPorts
{
	public static final String VERB = "GETCOPYKEYINFO";

	public RspNsCfgGetCopyKeyInfo(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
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
			return new RspNsCfgGetCopyKeyInfo(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

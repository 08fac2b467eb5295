package com.renvovia.plugins.ntsvr;

/**
 * Confirmation of CLIENT,NOTIFY_AVAILABLE_SERVICES (ReqNotifyAvailableServices). NsClient treats
 * any outcome other than "0" as a failure and only logs it.
 * Parsed as RspNsCfgSetPorts parses its outcome: "outcome[,description]".
 */
public class RspNotifyAvailableServices extends RspNsCfgSetPorts
{
	public static final String VERB = "NOTIFY_AVAILABLE_SERVICES";

	public RspNotifyAvailableServices(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super(strService, strVerb, nInvokeId, nClientId, strData);
	}

	public static class Builder implements IMessageBuilder
	{
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			// The builder's strMsgType is not passed on; the service and verb reach
			// RspNsCfgSetPorts as received, not taken from VERB.
			return new RspNotifyAvailableServices(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

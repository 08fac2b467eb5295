package com.renvovia.plugins.ntsvr;

/**
 * RAWCMD confirmation for a _MC request. Status and fields come from RspLvl2RawCmd.
 */
public class RspLvl2MakeCall extends RspLvl2RawCmd {

	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspLvl2MakeCall(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

	public RspLvl2MakeCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
		// Service and verb are not passed on: RspLvl2RawCmd always sets CF, LVL2OAI and RAWCMD.
		super(nInvokeId, nClientId, strData);
	}
}

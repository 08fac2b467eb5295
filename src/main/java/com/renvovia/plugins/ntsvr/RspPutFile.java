/*
 * Reply to a PUT_FILE request that keeps only the first comma-separated token of the data as its
 * outcome. The rest of the data is ignored, and toString is inherited.
 */
package com.renvovia.plugins.ntsvr;

public class RspPutFile extends NsMessage
{	
	public static final String	VERB = "PUT_FILE";
	String outcome;
	public RspPutFile(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("CF", strService, strVerb, nInvokeId, nClientId);
		// The raw data is printed to standard output before parsing.
		System.out.println(strData);
		int[] iStart = { 0 };
		outcome = NsMessage.GetToken(strData, ',', iStart);
	}
	public String getOutcome()
	{
		return outcome;
	}
	public static class Builder implements IMessageBuilder
	{
		@Override
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new RspPutFile(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

}

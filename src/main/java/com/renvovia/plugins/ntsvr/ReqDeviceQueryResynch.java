/*
 * Resynchronisation request on the DEVICEQUERY service with verb DEVQRYRESYNCH and ids of 0 by
 * default; the Builder creates one from parsed header values, and the verb and data passed there
 * are not used.
 */
package com.renvovia.plugins.ntsvr;

public class ReqDeviceQueryResynch extends NsMessage
{
	public static final String VERB = "DEVQRYRESYNCH";
	
	public ReqDeviceQueryResynch()
	{
		super("DEVICEQUERY", ReqDeviceQueryResynch.VERB, 0, 0);
	}
	
    public ReqDeviceQueryResynch(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super(strService, ReqDeviceQueryResynch.VERB, nInvokeId, nClientId);
	}
	
	
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new ReqDeviceQueryResynch(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
	

}

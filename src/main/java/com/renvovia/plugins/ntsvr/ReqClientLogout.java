/*
 * Logout request message whose Builder creates one from parsed header values; both constructors
 * always use the LOGOUT verb, ignoring the verb and data passed in.
 */
package com.renvovia.plugins.ntsvr;

public class ReqClientLogout extends NsMessage
{
	public static final String VERB = "LOGOUT";
	
	public ReqClientLogout(String strService)
	{
		super(strService, ReqClientLogout.VERB, 0, 0);
	}
	
    public ReqClientLogout(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super(strService, ReqClientLogout.VERB, nInvokeId, nClientId);
	}
	
	
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new ReqClientLogout(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
}

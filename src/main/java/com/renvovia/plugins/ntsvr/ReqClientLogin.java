/*
 * Login request message whose Builder lets a message factory create one from parsed header values;
 * both constructors always use the LOGIN verb, ignoring the verb and data passed in.
 */
package com.renvovia.plugins.ntsvr;

public class ReqClientLogin extends NsMessage
{
	public static final String VERB = "LOGIN";
		
	public ReqClientLogin(String strService)
	{
		super(strService, ReqClientLogin.VERB, 0, 0);
	}
	
    public ReqClientLogin(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super(strService, ReqClientLogin.VERB, nInvokeId, nClientId);
	}
	
	
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new ReqClientLogin(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
	
}

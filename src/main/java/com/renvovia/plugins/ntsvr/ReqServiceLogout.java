/*
 * Represents a LOGOUT request that carries only the base message fields; the Builder chooses the
 * concrete class from the service name.
 */
package com.renvovia.plugins.ntsvr;

public class ReqServiceLogout extends NsMessage {
	public static final String VERB = "LOGOUT";
	
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return (strService.compareTo("SERVICE") == 0) ? new ReqServiceLogout(strService,  strVerb,  nInvokeId,  nClientId,  strData) : new ReqNsLogout( strService,  strVerb,  nInvokeId,  nClientId,  strData); 
		}		
	}	
		
	
	public ReqServiceLogout(int nClientId) {
		super("SERVICE", VERB, 0, nClientId);
	}
	
	/**
	 * The verb and data arguments are ignored; VERB is always used.
	 */
	public ReqServiceLogout(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
		super(strService, VERB, nInvokeId, nClientId);
	}
}

/*
 * Event with verb DEVQRYDBUPDATED that holds no body of its own; only the NsMessage header is
 * kept.
 */
package com.renvovia.plugins.ntsvr;

public class EvtDeviceQueryDbUpdated extends NsMessage
{
	public static final String VERB = "DEVQRYDBUPDATED"; 
	
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new EvtDeviceQueryDbUpdated(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}
	
	public EvtDeviceQueryDbUpdated(String strChangeType)
	{
		super("DEVICEQUERY", VERB, 0);
	}
	
	/**
	 * Used by Builder; strData is not stored, and the verb is always VERB.
	 */
	public EvtDeviceQueryDbUpdated(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("AE", strService, VERB, nInvokeId,nClientId);
	}
}

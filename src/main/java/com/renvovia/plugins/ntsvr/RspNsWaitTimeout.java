/*
 * Header-only reply with message type "CF" and no data fields.
 */
package com.renvovia.plugins.ntsvr;

public class RspNsWaitTimeout extends NsMessage
{
	public RspNsWaitTimeout(String strService, String strVerb, int nInvokeId, int nClientId)
	{
		super("CF", strService, strVerb, nInvokeId, nClientId);
	}
}

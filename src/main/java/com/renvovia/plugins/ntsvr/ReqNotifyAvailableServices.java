/*
 * Builds a NOTIFY_AVAILABLE_SERVICES request on service CLIENT that carries nothing beyond the
 * base message fields, and its Builder recreates one.
 */
package com.renvovia.plugins.ntsvr;

public class ReqNotifyAvailableServices extends NsMessage {
    public static final String VERB = "NOTIFY_AVAILABLE_SERVICES";
    
    public ReqNotifyAvailableServices() {
	super("CLIENT", VERB, 0, 0);
    }
    
    // generic constructor used by Builder
    public ReqNotifyAvailableServices( String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
	// The verb is fixed to VERB, and the received strData is dropped.
	super(strService, VERB, nInvokeId, nClientId);
    }
    
    public static class Builder implements IMessageBuilder {
	@Override
	public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId,
		int nClientId, String strData) {
	    return new ReqNotifyAvailableServices(strService, strVerb, nInvokeId, nClientId, strData);
	}
    }
}

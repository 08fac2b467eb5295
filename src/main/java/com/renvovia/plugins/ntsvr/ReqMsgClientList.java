/*
 * Builds a CLIENTLIST request on service MSG that has no payload, and its Builder recreates one
 * from parsed header fields.
 */
package com.renvovia.plugins.ntsvr;

public class ReqMsgClientList extends NsMessage {
    public static final String VERB = "CLIENTLIST";
    
    public ReqMsgClientList() {
	super("MSG", VERB, 0, 0);
    }
    
    // generic constructor used by Builder
    public ReqMsgClientList( String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
	// The verb is forced to VERB and strData is not read.
	super(strService, VERB, nInvokeId, nClientId);
    }
    
    public static class Builder implements IMessageBuilder {
	@Override
	public ReqMsgClientList BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId,
		int nClientId, String strData) {
	    return new ReqMsgClientList(strService, strVerb, nInvokeId, nClientId, strData);
	}
    }
}

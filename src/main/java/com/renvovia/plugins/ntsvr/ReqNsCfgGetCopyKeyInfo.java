/*
 * Builds a GETCOPYKEYINFO request on service NETSERVER_CONFIG with no payload, and its Builder
 * recreates one from parsed header fields.
 */
package com.renvovia.plugins.ntsvr;

public class ReqNsCfgGetCopyKeyInfo extends NsMessage {
  public static final String VERB = "GETCOPYKEYINFO";
  
  public ReqNsCfgGetCopyKeyInfo() {
    super("NETSERVER_CONFIG", VERB, 0, 0);
  }
  
  // generic constructor used by Builder
  public ReqNsCfgGetCopyKeyInfo(String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
    // Both the parsed verb and strData are ignored, and the verb is always VERB.
    super(strService, VERB, nInvokeId, nClientId);
  }

  public static class Builder implements IMessageBuilder {
    @Override
    public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData) {
      return new ReqNsCfgGetCopyKeyInfo(strService, strVerb, nInvokeId, nClientId, strData);
    }
  }
}

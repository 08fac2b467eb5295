/*
 * Request with no data for the DSS service and the DSSLIST verb; the nested Builder turns parsed
 * fields into an instance.
 */
package com.renvovia.plugins.ntsvr;

public class ReqDssList extends NsMessage
{
    public static final String VERB = "DSSLIST";

    public ReqDssList()
    {
        super("DSS", VERB, 0, 0);
    }

    public ReqDssList(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        // Both the parsed verb and the data are dropped: the verb is forced to VERB and no payload
        // is kept.
        super(strService, VERB, nInvokeId, nClientId);
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqDssList(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

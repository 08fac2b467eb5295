/*
 * Request with no data for the LVL2OAI_CONFIG service and the FORCE_RESYNCH verb; the nested
 * Builder makes an instance from parsed fields.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2ForceResynch extends NsMessage
{
    public static final String VERB = "FORCE_RESYNCH";

    public ReqLvl2ForceResynch()
    {
        super("LVL2OAI_CONFIG", VERB, 0, 0);
    }

    public ReqLvl2ForceResynch(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        // The parsed verb and data are dropped; the verb is always VERB.
        super(strService, VERB, nInvokeId, nClientId);
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqLvl2ForceResynch(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

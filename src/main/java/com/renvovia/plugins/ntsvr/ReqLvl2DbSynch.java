/*
 * Request with no data for the LVL2OAI_CONFIG service and the DBSYNCH verb; the nested Builder
 * makes an instance from parsed fields.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2DbSynch extends NsMessage
{
    public static final String VERB = "DBSYNCH";

    public ReqLvl2DbSynch()
    {
        super("LVL2OAI_CONFIG", VERB, 0, 0);
    }

    public ReqLvl2DbSynch(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        // The parsed verb and data are dropped; the verb is always VERB.
        super(strService, VERB, nInvokeId, nClientId);
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqLvl2DbSynch(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

/*
 * Request for the LVL2OAI_CONFIG service with the DUMP verb, carrying a types string as its only
 * data. The TYPE_ constants give named values for that string. The nested Builder rebuilds an
 * instance from parsed fields and keeps the data as the types string.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2Dump extends NsMessage
{
    public static final String VERB = "DUMP";

    public static final String TYPE_CALLS       = "CALLS";
    public static final String TYPE_CLIENTS     = "CLIENTS";
    public static final String TYPE_DEVICES     = "DEVICES";
    public static final String TYPE_MONITORS    = "MONITORS";
    public static final String TYPE_TIMERS      = "TIMERS";

    private String m_strTypes;

    public ReqLvl2Dump(String strTypes)
    {
        super("LVL2OAI_CONFIG", VERB, 0, 0);

        setTypes(strTypes);
    }

    public ReqLvl2Dump(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        // The parsed verb is replaced by VERB.
        super(strService, VERB, nInvokeId, nClientId);

        m_strTypes = strData;
    }

    public String getTypes()
    {
        return m_strTypes;
    }

    public void setTypes(String value)
    {
        m_strTypes = value;
    }

    @Override
    public String toString()
    {
        String strResult = super.toString();
        // The comma is always added, so null types yield a bare trailing comma; "CALLS" yields
        // ",CALLS".
        strResult += "," + (m_strTypes != null ? m_strTypes : "");
        return strResult;
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqLvl2Dump(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

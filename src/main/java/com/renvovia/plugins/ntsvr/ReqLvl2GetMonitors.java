/*
 * Request for the LVL2OAI_CONFIG service with the GETMONITORS verb, carrying an integer type with
 * TYPE_MONITORS and TYPE_CLIENTS as named values. toString always appends the number, and the
 * nested Builder reads it back from the data text.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2GetMonitors extends NsMessage
{
    public static final String VERB = "GETMONITORS";

    public static final int TYPE_MONITORS = 0;
    public static final int TYPE_CLIENTS = 1;

    private int m_nType;

    public ReqLvl2GetMonitors(int nType)
    {
        super("LVL2OAI_CONFIG", VERB, 0, 0);

        setType(nType);
    }

    public ReqLvl2GetMonitors(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        super(strService, VERB, nInvokeId, nClientId);

        // The data text goes through StringHelper.convertToInt with 0 as the second argument, and
        // the parsed verb is replaced by VERB.
        m_nType = StringHelper.convertToInt(strData, 0);
    }

    public int getType()
    {
        return m_nType;
    }

    public void setType(int value)
    {
        m_nType = value;
    }

    @Override
    public String toString()
    {
        String strResult = super.toString();
        // There is no empty case here: TYPE_CLIENTS gives ",1" after the base text.
        strResult += "," + String.valueOf(m_nType);
        return strResult;
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqLvl2GetMonitors(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

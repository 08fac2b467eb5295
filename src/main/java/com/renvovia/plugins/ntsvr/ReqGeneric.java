/*
 * Request for any service and verb, with an optional free-form data string. Local code picks the
 * service and verb directly, while the nested Builder keeps every parsed field except the message
 * type.
 */
package com.renvovia.plugins.ntsvr;

public class ReqGeneric extends NsMessage
{
    private String m_strData;

    public ReqGeneric(String strService, String strVerb)
    {
        super(strService, strVerb, 0, 0);

        // Null data means toString adds no data part.
        m_strData = null;
    }

    public ReqGeneric(String strService, String strVerb, String strData)
    {
        super(strService, strVerb, 0, 0);

        m_strData = strData;
    }

    public ReqGeneric(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        super(strService, strVerb, nInvokeId, nClientId);

        m_strData = strData;
    }

    public String getData()
    {
        return m_strData;
    }

    public void setData(String value)
    {
        m_strData = value;
    }

    @Override
    public String toString()
    {
        String strResult = super.toString();
        // Null and empty data are treated alike; data "X" makes the output end in ",X", otherwise
        // the base text is returned unchanged.
        if (m_strData != null && m_strData.length() > 0)
            strResult += "," + m_strData;
        return strResult;
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqGeneric(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

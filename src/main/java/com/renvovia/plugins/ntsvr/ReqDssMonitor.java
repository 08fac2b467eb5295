/*
 * Request for the INDSS service with the MONSTART verb, carrying one extension as its only data.
 * toString appends the extension after the base text, and the nested Builder rebuilds an instance
 * from parsed fields.
 */
package com.renvovia.plugins.ntsvr;

public class ReqDssMonitor extends NsMessage
{
    public static final String VERB = "MONSTART";

    private String m_strExtension;

    public ReqDssMonitor(String strExtension)
    {
        super("INDSS", VERB, 0, 0);

        m_strExtension = strExtension;
    }

    public ReqDssMonitor(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        // Unlike the local constructor, this one keeps the service and verb exactly as parsed.
        super(strService, strVerb, nInvokeId, nClientId);

        m_strExtension = strData;
    }

    public String getExtension()
    {
        return m_strExtension;
    }

    public void setExtension(String value)
    {
        m_strExtension = value;
    }

    @Override
    public String toString()
    {
        String strResult = super.toString();
        // A null or empty extension adds nothing, so no trailing comma appears; extension "301"
        // makes the result end in ",301".
        if (m_strExtension != null && m_strExtension.length() > 0)
            strResult += "," + m_strExtension;
        return strResult;
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqDssMonitor(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

/*
 * Raw level-2 command made of a _TO record holding invoke id, extension, active id and
 * destination. The local constructor formats the record once, with invoke id 0, and passes it to
 * ReqLvl2RawCmd. The parsing constructor reads the three values from m_strRawCmdFields in that
 * same order, and toString writes them out again.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2BXferCall extends ReqLvl2RawCmd
{
    private String m_strExtension;
    private String m_strDest;
    private String m_strActiveID;

    public ReqLvl2BXferCall(String strExtension, String stractiveID, String dest)
    {

        super(0, 0, String.format("_TO,%d,%s,%s,%s,", 0, strExtension, stractiveID,dest));

        m_strExtension = strExtension;
        m_strDest=dest;
        m_strActiveID=stractiveID;
    }

    public ReqLvl2BXferCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        super(nInvokeId, nClientId, strData);

        // The fields after the type and invoke id: extension, active id, destination.
        m_strExtension = m_strRawCmdFields[0];
        m_strActiveID = m_strRawCmdFields[1];
        m_strDest = m_strRawCmdFields[2];
    }

    public String getExtension()
    {
        return m_strExtension;
    }

    /**
     * Only the field changes: the next toString uses it, but the record already given to the base
     * constructor stays as it was formatted.
     */
    public void setExtension(String value)
    {
        m_strExtension = value;
    }

    @Override
    public String toString()
    {
        String strResult = super.toString();
        if (m_strExtension != null && m_strExtension.length() > 0)
            strResult += String.format(",_TO,%d,%s,%s,%s,", getInvokeID(), m_strExtension,m_strActiveID,m_strDest);
        return strResult;
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqLvl2BXferCall(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

/*
 * Raw level-2 command made of a _CS record holding invoke id, extension, call id and dial string,
 * followed by a fixed 0 field. The local constructor formats it once, with invoke id 0, and passes
 * it to ReqLvl2RawCmd. The parsing constructor reads the first three values from
 * m_strRawCmdFields, and toString rebuilds the record from the current fields.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2CSCall extends ReqLvl2RawCmd
{
    private String m_strExtension;
    private String m_strDial;
    private String m_strCallID;

    public ReqLvl2CSCall(String strExtension, String callID,String strDial)
    {

        super(0, 0, String.format("_CS,%d,%s,%s,%s,0,", 0, strExtension,callID, strDial));

        m_strExtension = strExtension;
        m_strDial=strDial;
        m_strCallID=callID;
    }

    public ReqLvl2CSCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        // Service and verb are ignored; only the ids and the data reach the base class.
        super(nInvokeId, nClientId, strData);

        // The fields after the type and invoke id: extension, call id, dial string.
        m_strExtension = m_strRawCmdFields[0];
        m_strCallID = m_strRawCmdFields[1];
        m_strDial = m_strRawCmdFields[2];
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
        if (m_strExtension != null && m_strExtension.length() > 0)
            strResult += String.format(",_CS,%d,%s,%s,%s,0,", getInvokeID(), m_strExtension,m_strCallID,m_strDial);
        return strResult;
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqLvl2CSCall(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

/*
 * Raw level-2 command made of a _DF record holding invoke id, extension, call id and dial string.
 * The local constructor formats it once, with invoke id 0, and passes it to ReqLvl2RawCmd. The
 * parsing constructor reads the three values from m_strRawCmdFields, and toString rebuilds the
 * record from the current fields.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2DeflectCall extends ReqLvl2RawCmd
{
    private String m_strExtension;
    private String m_strDial;
    private String m_strCallID;

    public ReqLvl2DeflectCall(String strExtension, String callID, String strDial)
    {
        super(0, 0, String.format("_DF,%d,%s,%s,%s,", 0, strExtension, callID, strDial));
        m_strExtension = strExtension;
        m_strDial = strDial;
        m_strCallID = callID;
    }

    public ReqLvl2DeflectCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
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

    /**
     * Only the field changes: toString picks it up, but the record formatted for the base
     * constructor does not.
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
            strResult += String.format(",_DF,%d,%s,%s,%s,", getInvokeID(), m_strExtension, m_strCallID, m_strDial);
        return strResult;
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqLvl2DeflectCall(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

/*
 * Raw level-2 command made of a _CN record holding invoke id, extension, held id and active id.
 * The local constructor formats it once, with invoke id 0, and passes it to ReqLvl2RawCmd. The
 * parsing constructor reads the same three values from m_strRawCmdFields, and toString rebuilds
 * the record from whatever the fields now hold.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2ConfCall extends ReqLvl2RawCmd
{
    private String m_strExtension;
    private String m_strHeldID;
    private String m_strCallID;

    public ReqLvl2ConfCall(String strExtension, String HeldID,String activeID)
    {

        super(0, 0, String.format("_CN,%d,%s,%s,%s,", 0, strExtension,HeldID,activeID));

        m_strExtension = strExtension;
        m_strHeldID=HeldID;
        // The active id is kept in m_strCallID, the value toString writes last.
        m_strCallID =activeID;

    }

    public ReqLvl2ConfCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        super(nInvokeId, nClientId, strData);

        // The fields after the type and invoke id: extension, held id, active id.
        m_strExtension = m_strRawCmdFields[0];
        m_strHeldID = m_strRawCmdFields[1];
        m_strCallID = m_strRawCmdFields[2];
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
            strResult += String.format(",_CN,%d,%s,%s,%s,", getInvokeID(), m_strExtension,m_strHeldID,m_strCallID);
        return strResult;
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqLvl2ConfCall(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

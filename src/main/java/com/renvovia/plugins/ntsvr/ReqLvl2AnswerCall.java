/*
 * Raw level-2 command made of an _AC record holding invoke id, extension and call id. The local
 * constructor formats that record once, with invoke id 0, and passes it to ReqLvl2RawCmd. The
 * parsing constructor reads the values back from m_strRawCmdFields.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2AnswerCall extends ReqLvl2RawCmd
{
    private String m_strExtension;
    private String m_strCallID;

    public ReqLvl2AnswerCall(String strExtension, String strCallID)
    {
        super(0, 0, String.format("_AC,%d,%s,%s,", 0, strExtension,strCallID));

        m_strExtension = strExtension;
        m_strCallID = strCallID;
    }

    public ReqLvl2AnswerCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        super(nInvokeId, nClientId, strData);

        // The fields after the type and invoke id: extension, call id.
        m_strExtension = m_strRawCmdFields[0];
        m_strCallID = m_strRawCmdFields[1];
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
            strResult += String.format(",_AC,%d,%s,%s,", getInvokeID(), m_strExtension,m_strCallID);
        return strResult;
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqLvl2AnswerCall(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

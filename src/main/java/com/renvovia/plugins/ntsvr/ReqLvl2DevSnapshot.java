/*
 * Raw level-2 command for one extension, made of a !nSP record holding invoke id and extension.
 * The local constructor formats it once, with invoke id 0, and passes it to ReqLvl2RawCmd. The
 * parsing constructor takes the extension from m_strRawCmdFields, and toString rebuilds the
 * record.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2DevSnapshot extends ReqLvl2RawCmd
{
    private String m_strExtension;

    public ReqLvl2DevSnapshot(String strExtension)
    {
        super(0, 0, String.format("!nSP,%d,%s,", 0, strExtension));

        m_strExtension = strExtension;
    }

    public ReqLvl2DevSnapshot(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        // Service and verb are ignored; only the ids and the data reach the base class.
        super(nInvokeId, nClientId, strData);

        // The fields after the type and invoke id: extension.
        m_strExtension = m_strRawCmdFields[0];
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
            strResult += String.format(",!nSP,%d,%s,", getInvokeID(), m_strExtension);
        return strResult;
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqLvl2DevSnapshot(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

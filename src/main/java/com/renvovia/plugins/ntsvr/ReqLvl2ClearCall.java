/*
 * Raw level-2 command for an extension and call id, with RAWCMD as its verb constant. The local
 * constructor formats a _CC record, with invoke id 0, for ReqLvl2RawCmd and stores the conf flag.
 * The parsing constructor reads the extension and call id from m_strRawCmdFields.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2ClearCall extends ReqLvl2RawCmd
{
    public static final String VERB = "RAWCMD";

    private String m_strExtension;
    private String m_strCallID;
    /**
     * When this is true, toString stops after the base text. Only the local constructor can set
     * it.
     */
    private  boolean m_conf = false;

    public ReqLvl2ClearCall(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
    {
        super(nInvokeId, nClientId, strData);

        // Parsed messages leave m_conf false; the fields after the type and invoke id: extension,
        // call id.
        m_strExtension = m_strRawCmdFields[0];
        m_strCallID = m_strRawCmdFields[1];
    }

    public ReqLvl2ClearCall(String strExtension, String strCallID, boolean conf)
    {
        super(0, 0, String.format("_CC,%d,%s,%s,", 0, strExtension,strCallID));

        m_strExtension = strExtension;
        m_strCallID = strCallID;
        m_conf = conf;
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
        // A record is added only when conf is false and the extension is non-empty; then invoke id
        // 6, extension "201" and call id "8" append ",_CX,6,201,8,".
        if (!m_conf&&m_strExtension != null && m_strExtension.length() > 0)
            strResult += String.format(",_CX,%d,%s,%s,", getInvokeID(), m_strExtension,m_strCallID);
        return strResult;
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
        {
            return new ReqLvl2ClearCall(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

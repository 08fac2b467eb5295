package com.renvovia.plugins.ntsvr;

/// <summary>
/// A client-to-service Message sent by TONetServer when an authorized service logout occurs
/// </summary>
public class EvtServiceLogout extends NsMessage
{
    /// <summary>
    /// The NS-style Message Verb.
    /// </summary>
    public static final String VERB = "LOGOUT";

    private String m_strReason;

    /// <summary>
    /// Create an empty, outbound message of the specified type.
    /// </summary>
    /// <param name="strService">The destination service.</param>
    public EvtServiceLogout(String strService)
    {
        super(strService, VERB, 0);
    }

    /// <summary>
    /// Create a received message for dynamic object creation
    /// </summary>
    /// <param name="strService">The source service.</param>
    /// <param name="strVerb">The NetServer Message Verb.</param>
    /// <param name="nInvokeId">The response sequence number.</param>
    /// <param name="nClientId">The client id.</param>
    /// <param name="strData">The text data associated with the Message.</param>
    public EvtServiceLogout(String strService, String strVerb, int nInvokeId,
                            int nClientId, String strData)
    {
        // The whole data text, commas included, is kept as the reason without splitting.
        super("AE", strService, VERB, nInvokeId, nClientId);

        m_strReason = strData;
    }

    //---- -Properties
    public String getReason(){
        return m_strReason;
    }
    public void setReason(String value) {
        this.m_strReason = value;
    }

    //---- -Functions

    /// <summary>
    /// Override toString in order to output the non-message data.
    /// </summary>
    /// <returns>The formatted message string.</returns>
    public String toString()
    {
        String strResult = super.toString();

        // The reason is appended only when non-empty, so a logout with no reason has no trailing
        // comma.
        if (m_strReason != null && m_strReason.length() > 0)
            strResult += "," + m_strReason;

        return strResult;
    }

    public static class Builder implements IMessageBuilder
    {
        /**
         * strMsgType is ignored; the message is always built as an EvtServiceLogout.
         */
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId,
                                      int nClientId, String strData)
        {
            return new EvtServiceLogout(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

package com.renvovia.plugins.ntsvr;

/// <summary>
/// A service-to-service Message sent by TONetServer when a currently online service(s) is
/// no longer available for communication.
/// </summary>
public class EvtUnAvailableServices extends NsMessage
{
    /// <summary>
    /// The NS-style Message Verb.
    /// </summary>
    public static final String VERB = "UNAVAILABLE";

    /// <summary>
    /// The Services that have changed their UnAvailable status
    /// </summary>
    private String[] m_strServices;

    /// <summary>
    /// Create an empty, outbound message of the specified type.
    /// </summary>
    public EvtUnAvailableServices()
    {
        // Outbound form addresses "SERVICE" with invoke id 0.
        super("SERVICE", VERB, 0);
    }

    /// <summary>
    /// Create a received message for dynamic object creation
    /// </summary>
    /// <param name="strService">The source service.</param>
    /// <param name="strVerb">The NetServer Message Verb.</param>
    /// <param name="nInvokeId">The response sequence number.</param>
    /// <param name="nClientId">The client id.</param>
    /// <param name="strData">The text data associated with the Message.</param>
    public EvtUnAvailableServices(String strService, String strVerb, int nInvokeId,
                                  int nClientId, String strData)
    {
        super("AE", strService, VERB, nInvokeId, nClientId);

        // Java split drops trailing empty strings. For example, "A,B," gives {"A","B"}, while an
        // empty string gives one empty element.
        m_strServices = strData.split(",");
    }

    //---- -Properties
    public String[] getServices(){
        return this.m_strServices;
    }
    public void setServices(String[] value){
        this.m_strServices = value;
    }

    //---- -Functions
    /// <summary>
    /// Override toString in order to output the non-message data.
    /// </summary>
    /// <returns>The formatted message string.</returns>
    public String toString()
    {
        String strResult = super.toString();

        // Each service name is written with a leading comma, which mirrors the split in the
        // received constructor.
        if (m_strServices != null) {
            for (int ii = 0; ii<m_strServices.length; ii++)
                strResult += "," + m_strServices[ii];
        }

        return strResult;
    }

    /// <summary>
    /// Dynamic Message Builder that creates explicitly typed instances of EvtUnAvailableServices.
    /// Enrolling this builder with the Message Factory allows a Service Proxy to automatically parse the incoming verb into a proper NsMessage of
    /// the appropriate type.
    /// </summary>
    public static class Builder implements IMessageBuilder
    {
        /**
         * strMsgType is ignored; the message is always built as an EvtUnAvailableServices.
         */
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId,
                                      int nClientId, String strData)
        {
            return new EvtUnAvailableServices(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }
}

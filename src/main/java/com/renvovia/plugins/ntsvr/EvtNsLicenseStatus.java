package com.renvovia.plugins.ntsvr;

import java.util.Random;

/// <summary>
/// A service-to-client Message sent by TONetServer when the status of the application's license changes.
/// </summary>
public class EvtNsLicenseStatus extends NsMessage
{
    /// <summary>
    /// The NS-style Message Verb.
    /// </summary>
    public static final String VERB = "SRVSTATUSEVT";

    private String m_strSalt;
    private NsLicense.RunningMode m_eRunningMode;
    private String m_strProductMessage;
    private String m_strMaintenanceMessage;
    private String m_strAdditionalInfo;

    /// <summary>
    /// Create an empty, outbound message of the specified type.
    /// </summary>
    /// <param name="strService">The destination service.</param>
    public EvtNsLicenseStatus(String strService)
    {
        super(strService, VERB, 0);

        Random rand = new Random();
        int salt = rand.nextInt();
        m_strSalt = String.format("%d", salt);
    }

    /// <summary>
    /// Create a received message for dynamic object creation
    /// </summary>
    /// <param name="strService">The source service.</param>
    /// <param name="strVerb">The NetServer Message Verb.</param>
    /// <param name="nInvokeId">The response sequence number.</param>
    /// <param name="nClientId">The client id.</param>
    /// <param name="strData">The obfuscated text data associated with the Message.</param>
    public EvtNsLicenseStatus(String strService, String strVerb, int nInvokeId,
                       int nClientId, String strData)
    {
        super("AE", strService, VERB, nInvokeId, nClientId);

        ObfuscationHelper cipher = new ObfuscationHelper();

        String strEncryptedData = cipher.DeObfuscateString(strData);

        // Single-element array so GetToken can move the read position for the caller between
        // calls.
        int[] iStart = {0};
        m_strSalt = GetToken(strEncryptedData, ',', iStart);

        // Each later field is read only while iStart[0] stays above zero, so fields missing from
        // the end of the payload stay null.
        if (iStart[0] > 0)
        {
            // The running mode arrives as its ordinal; text that is not a number converts as 0.
            m_eRunningMode = NsLicense.convertToRunningMode(StringHelper.convertToInt(GetToken(strEncryptedData, ',', iStart), 0));

            if (iStart[0] > 0)
            {
                if (iStart[0] > 0)
                {
                    m_strProductMessage = GetToken(strEncryptedData, ',', iStart);

                    if (iStart[0] > 0)
                    {
                        m_strMaintenanceMessage = GetToken(strEncryptedData, ',', iStart);

                        if (iStart[0] > 0)
                            m_strAdditionalInfo = GetToken(strEncryptedData, ',', iStart);
                    }
                }
            }
        }
    }

    //---- -Properties

    public NsLicense.RunningMode getRunningMode(){
        return m_eRunningMode;
    }
    public void setRunningMode(NsLicense.RunningMode value){
        m_eRunningMode = value;
    }

    public String getProductLicenseMessage(){
        return ExpandProductMessage(m_strProductMessage);
    }
    public void setProductLicenseMessage(String value) {
        m_strProductMessage = value;
    }

    public String getMaintenanceLicenseMessage(){
        return ExpandMaintenanceMessage(m_strMaintenanceMessage);
    }
    public void setMaintenanceLicenseMessage(String value) {
        m_strMaintenanceMessage = value;
    }

    public String getAdditionalInfo(){
        return m_strAdditionalInfo;
    }
    public void setAdditionalInfo(String value) {
        m_strAdditionalInfo = value;
    }

    //---- -Functions

    /// <summary>
    /// Override toString in order to output the non-message data.
    /// </summary>
    /// <returns>The formatted message string.</returns>
    public String toString()
    {
        // Field order here must match the parse order in the received constructor. Null text
        // fields are written as empty so the comma count stays fixed. m_eRunningMode must be set,
        // since its ordinal is written.
        String strResult = super.toString();

        String strData2Encrypt = m_strSalt + String.format(",%d", m_eRunningMode.ordinal()) +
                "," + (m_strProductMessage!=null ? m_strProductMessage : "") +
                "," + (m_strMaintenanceMessage!=null ? m_strMaintenanceMessage : "") +
                "," + (m_strAdditionalInfo!=null ? m_strAdditionalInfo : "");

        ObfuscationHelper obfuscator = new ObfuscationHelper();

        return strResult + ","  + obfuscator.ObfuscateString(strData2Encrypt);
    }

    /**
     * An empty short message gives an empty string; otherwise it is wrapped in the purchase
     * prompt.
     */
    public static String ExpandProductMessage(String strShortMessage)
    {
        String strResult = "";

        if (strShortMessage.length() > 0)
            strResult = "The License for this Application " +
                    strShortMessage +
                    ".\r\nPlease contact your selling Vendor to purchase software.\r\n\r\n";

        return strResult;
    }

    public static String ExpandMaintenanceMessage(String strShortMessage)
    {
        String strResult;

        // Empty text means the version cannot be used at all. Text starting with "is" (any case)
        // is a status report with no vendor prompt, e.g. "is valid" gives "Your maintenance
        // contract is valid.\r\n\r\n". Any other text also gets the prompt to extend the contract.
        if (strShortMessage.length() == 0)
            strResult = "The version of the software cannot be used on this system.\r\nPlease contact your selling Vendor to extend your maintenance contract.\r\n\r\n";

        else if (strShortMessage.toLowerCase().startsWith("is"))
            strResult = "Your maintenance contract " +
                    strShortMessage +
                    ".\r\n\r\n";

        else
            strResult = "Your maintenance contract " +
                    strShortMessage +
                    ".\r\nPlease contact your selling Vendor to extend your maintenance contract.\r\n\r\n";

        return strResult;
    }

    /// <summary>
    /// Dynamic Message Builder that creates explicitly typed instances of EvtNsLicenseStatus.
    /// Enrolling this builder with the Message Factory allows a Service Proxy to automatically parse the incoming verb into a proper NsMessage of
    /// the appropriate type.
    /// </summary>
    public static class Builder implements IMessageBuilder
    {
        /**
         * strMsgType is ignored; the message is always built as an EvtNsLicenseStatus.
         */
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId,
                                      int nClientId, String strData)
        {
            return new EvtNsLicenseStatus(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }

}

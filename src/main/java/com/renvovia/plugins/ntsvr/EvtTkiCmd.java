package com.renvovia.plugins.ntsvr;

import java.util.HashMap;

/// <summary>
/// A client-to-service Message that emulates the functionality seen when using NetServer
/// Tool Kit Interface to drive a message-based service.
/// </summary>
public class EvtTkiCmd extends NsMessage
{
    /// <summary>
    /// The Maximum number of field delimiters to expect in the NetServer data
    /// </summary>
    public static final int MAX_FIELDS = 1024;

    /// <summary>
    /// The fully parsed list of fields within the NetServer Message
    /// </summary>
    private String[] m_strFields = new String[MAX_FIELDS];
    /**
     * Stays empty for outbound messages; only the received constructor stores the raw data.
     */
    private String m_strData = "";

    /**
     * This map is never filled by the code here; getField reads from m_strFields.
     */
    private HashMap<String,String> fields = new HashMap<String,String>();

    /// <summary>
    /// Create an empty, outbound message of the specified type.
    /// </summary>
    /// <param name="strService">The destination service.</param>
    /// <param name="strVerb">The Message Verb (TKI).</param>
    public EvtTkiCmd(String strService, String strVerb)
    {
        super("AE", strService, strVerb, 0, 0);
    }

    /// <summary>
    /// Create a received message for dynamic object creation
    /// </summary>
    /// <param name="strService">The source service.</param>
    /// <param name="strVerb">The NetServer Message Verb.</param>
    /// <param name="nInvokeId">The response sequence number.</param>
    /// <param name="nClientId">The client id.</param>
    /// <param name="strData">The text data associated with the Message.</param>
    public EvtTkiCmd(String strService, String strVerb, int nInvokeId,
                     int nClientId, String strData)
    {
        super("AE", strService, strVerb, nInvokeId, nClientId);

        m_strData = strData;

        parseData(strData);
    }

    /// <summary>
    /// Create an outbound message of the specified type with the given field data.
    /// </summary>
    /// <param name="strService">The destination service.</param>
    /// <param name="strVerb">The Message Verb (TKI).</param>
    /// <param name="strData">The comma separated field data.</param>
    public EvtTkiCmd(String strService, String strVerb, String strData)
    {
        // Outbound form: the field data is split the same way as received data, so toString can
        // write it back out.
        super("AE", strService, strVerb, 0, 0);

        parseData(strData);

    }

    //---- -Functions

    private void parseData(String strData){
        // Fields are read in order until GetToken sets iStart[0] negative or MAX_FIELDS fields are
        // read. Slots after the last field stay null.
        int[] iStart = {0};

        if (iStart[0] >= 0)
        {
            for (int ii = 0; ii < MAX_FIELDS; ii++)
            {
                if (iStart[0] >= 0){
                    m_strFields[ii] = GetToken(strData, ',', iStart, '|', '|');
                }
                else
                    break;
            }
        }
    }


    /// <summary>
    /// Returns the data associated with the requested field
    /// </summary>
    /// <param name="index">The index to retrieve</param>
    /// <returns>The text of the specified field.</returns>
    public String getField(int index)
    {
        String strResult ="";
        // An index outside 0 to MAX_FIELDS-1 gives "". An in-range slot that was never parsed
        // gives null.
        if (m_strFields != null && index >= 0 && index < MAX_FIELDS)
            strResult = m_strFields[index];

        return strResult;
    }


    /// <summary>
    /// Override toString in order to output the non-message data.
    /// </summary>
    /// <returns>The formatted message string.</returns>
    public String toString()
    {
        String strResult = super.toString();

        String strTemp = "";

        // Built from the last slot backwards so trailing empty fields add nothing while empty
        // fields in the middle keep their commas. Example: fields {"a","","b"} give ",a,,b".
        for (int ii = MAX_FIELDS - 1; ii >= 0; ii--)
        {
            if (m_strFields[ii] != null && m_strFields[ii].length() > 0)
                strTemp = "," + m_strFields[ii] + strTemp;
            else
            {
                if (strTemp.length() > 0)
                    strTemp = "," + strTemp;
            }
        }

        return strResult + strTemp;
    }

    /// <summary>
    /// Dynamic Message Builder that creates explicitly typed instances of EvtTkiCmd.
    /// Enrolling this builder with the Message Factory allows a Service Proxy to automatically parse the incoming verb into a proper NsMessage of
    /// the appropriate type.
    /// </summary>
    public static class Builder implements IMessageBuilder
    {
        public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId,
                                      int nClientId, String strData)
        {
            return new EvtTkiCmd(strService, strVerb, nInvokeId, nClientId, strData);
        }
    }

}

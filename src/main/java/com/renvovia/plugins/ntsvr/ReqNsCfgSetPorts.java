package com.renvovia.plugins.ntsvr;

/**
 * This message can be sent to the server to set the configured port numbers on
 * which clients will connect to the server. MESSAGE INCORPORATES: Verb SETPORTS
 * 1 Indicates that the server is to set its port numbers to the values provided
 * in this message ClientPortNumber 2 The TCP port number on which clients will
 * connect to the server ClientAddress 3 The IP address on which clients will
 * connect to the server RemotePortNumber 4 The TCP port number on which remote
 * services will connect to the server RemoteAddress 5 The IP address on which
 * remote services will connect to the server RemotePortEnabled 6 Indicates
 * whether or not remote services will be allowed to connect to the server
 * MaxClientCount 7 Designates the maximum number of simultaneous client
 * connections allowed MESSAGE REQUIRES: Verb SETPORTS 1 Indicates that the
 * server is to set its port numbers to the values provided in this message
 * ClientPortNumber 2 The TCP port number on which clients will connect to the
 * server ClientAddress 3 The IP address on which clients will connect to the
 * server RemotePortNumber 4 The TCP port number on which remote services will
 * connect to the server
 */
public class ReqNsCfgSetPorts extends NsMessage {

  /**
   * Defines the verb that identifies a ReqNsCfgSetPorts message.
   */
  public static final String VERB = "SETPORTS";

  /**
   * A field the parsing constructor never reaches keeps its Java default: 0 for the ints, null for
   * the addresses and false for the flag. The no-argument constructor leaves every field at these
   * defaults.
   */
  private int m_nClientPortNumber;
  private String m_strClientAddress;
  private int m_nRemotePortNumber;
  private String m_strRemoteAddress;
  private boolean m_bRemotePortEnabled;
  private int m_nMaxClientCount;

  /**
   * Initializes a new instance of the ReqNsCfgSetPorts class.
   */
  public ReqNsCfgSetPorts() {
    // Targets NETSERVER_CONFIG with IDs of zero. The port fields stay at their defaults until the
    // setters are called.
    super("NETSERVER_CONFIG", "SETPORTS", 0, 0);
  }

  /**
   * Initializes a new instance of the ReqNsCfgSetPorts class.
   * 
   * @param strService
   *          The target service for the message.
   * @param strVerb
   *          The command to execute on the server service.
   * @param nInvokeId
   *          A unique ID specific to this message.
   * @param nClientId
   *          A ID specific to the client.
   * @param strData
   *          Itemized list of required data.
   */
  public ReqNsCfgSetPorts(String strService, String strVerb, int nInvokeId,
      int nClientId, String strData) {
    // The verb is always SETPORTS, whatever strVerb holds.
    super(strService, "SETPORTS", nInvokeId, nClientId);
    String strTemp;

    // A one-element array lets GetToken advance the read position across calls. After each call
    // the code takes a position not above zero to mean that no comma remained.
    int[] iStart = new int[1];
    iStart[0] = 0;

    // assume the message starts like this: 8765,10.0.0.3

    // The first token is the TCP port number to wait for clients
    strTemp = NsMessage.GetToken(strData, ',', iStart);
    // 8767 is the fallback handed to convertToInt for the client port.
    m_nClientPortNumber = StringHelper.convertToInt(strTemp, 8767);
    if (iStart[0] > 0) {
      // The second token is the IP address to wait for clients
      m_strClientAddress = NsMessage.GetToken(strData, ',', iStart);
      if (iStart[0] > 0) {
        // the third token is the TCP port number to listen for remote services
        strTemp = NsMessage.GetToken(strData, ',', iStart);
        // The remote port uses the same 8767 fallback as the client port.
        m_nRemotePortNumber = StringHelper.convertToInt(strTemp, 8767);
        if (iStart[0] > 0) {
          // The fourth token is the IP address to listen for remote services
          m_strRemoteAddress = NsMessage.GetToken(strData, ',', iStart);
          if (iStart[0] > 0) {
            // The fifth token is the Y/N remote port enabled flag
            strTemp = NsMessage.GetToken(strData, ',', iStart);
            // Only "Y" or "y" enables the remote port. Any other token, an empty one included,
            // disables it.
            if ("Y".equalsIgnoreCase(strTemp)) {
              m_bRemotePortEnabled = true;
            } else {
              m_bRemotePortEnabled = false;
            }

            if (iStart[0] > 0) {
              // The sixth token is the maximum client count
              strTemp = NsMessage.GetToken(strData, ',', iStart);
              // 500 is the fallback only when a sixth token exists. If the data stops after the
              // flag, the count stays 0.
              m_nMaxClientCount = StringHelper.convertToInt(strTemp, 500);
            }
          }
        }
      }
    }
  }

  /**
   * @return The TCP port number on which clients will connect to the server.
   */
  public int getClientPortNumber() {
    return m_nClientPortNumber;
  }

  /**
   * Sets the TCP port number on which clients will connect to the server.
   * 
   * @param value
   *          The new TCP port number.
   */
  public void setClientPortNumber(int value) {
    m_nClientPortNumber = value;
  }

  /**
   * @return The IP address on which clients will connect to the server.
   */
  public String getClientAddress() {
    return m_strClientAddress;
  }

  /**
   * Sets the IP address on which clients will connect to the server.
   * 
   * @param value
   *          The new IP address.
   */
  public void setClientAddress(String value) {
    m_strClientAddress = value;
  }

  /**
   * @return The TCP port number on which remote services will connect to the
   *         server.
   */
  public int getRemotePortNumber() {
    return m_nRemotePortNumber;
  }

  /**
   * Sets the TCP port number on which remote services will connect to the
   * server.
   * 
   * @param value
   *          The new TCP port number.
   */
  public void setRemotePortNumber(int value) {
    m_nRemotePortNumber = value;
  }

  /**
   * @return The IP address on which remote services will connect to the server.
   */
  public String getRemoteAddress() {
    return m_strRemoteAddress;
  }

  /**
   * Sets the IP address on which remote services will connect to the server.
   * 
   * @param value
   *          The new IP address.
   */
  public void setRemoteAddress(String value) {
    m_strRemoteAddress = value;
  }

  /**
   * @return Indicates whether or not remote services will be allowed to connect
   *         to the server.
   */
  public boolean getRemotePortEnabled() {
    return m_bRemotePortEnabled;
  }

  /**
   * Sets whether or not remote services will be allowed to connect to the
   * server.
   * 
   * @param value
   *          True if remote services are allowed to connect to the server, false
   *          otherwise.
   */
  public void setRemotePortEnabled(boolean value) {
    m_bRemotePortEnabled = value;
  }

  /**
   * @return The maximum number of simultaneous client connections allowed.
   */
  public int getMaxClientCount() {
    return m_nMaxClientCount;
  }

  /**
   * Sets the maximum number of simultaneous client connections allowed.
   * 
   * @param value
   *          The new maximum connection count.
   */
  public void setMaxClientCount(int value) {
    m_nMaxClientCount = value;
  }

  /**
   * Returns a string containing all the message data passed to the server.
   * 
   * @return The message as a string.
   */
  @Override
  public String toString() {
    String strResult = super.toString();

    // add to that the ClientPortNumber
    strResult += "," + String.valueOf(m_nClientPortNumber);

    // followed by the ClientAddress
    strResult += ","
        + (m_strClientAddress != null ? m_strClientAddress : "");

    // followed by the RemotePortNumber
    strResult += "," + String.valueOf(m_nRemotePortNumber);

    // followed by the RemoteAddress
    strResult += ","
        + (m_strRemoteAddress != null ? m_strRemoteAddress : "");

    // followed by the RemotePortEnabled Y/N
    strResult += ",";
    // Y and N match the case-insensitive "Y" test in the parsing constructor.
    if (m_bRemotePortEnabled) {
      strResult += "Y";
    } else {
      strResult += "N";
    }

    // followed by the MaxClientCount
    strResult += "," + String.valueOf(m_nMaxClientCount);
    return strResult;
  }

  /**
   * Builds an instance of the ReqNsCfgSetPorts class.
   */
  public static class Builder implements IMessageBuilder {
    /**
     * Initializes a new instance of the Builder class.
     */
    public Builder() {
    }

    /**
     * Instantiates a message object based on the verb.
     * 
     * @param strMsgType
     *          The type of message (reply or request).
     * @param strService
     *          The target service for the message.
     * @param strVerb
     *          The command to execute on the server service.
     * @param nInvokeId
     *          A unique ID specific to this message.
     * @param nClientId
     *          A ID specific to the client.
     * @param strData
     *          Itemized list of required data.
     * @return A message object containing the command and required data of this
     *         message.
     */
    @Override
    public NsMessage BuildMessage(String strMsgType, String strService,
        String strVerb, int nInvokeId, int nClientId, String strData) {
      // strMsgType is ignored, so every verb routed here yields a ReqNsCfgSetPorts.
      return new ReqNsCfgSetPorts(strService, strVerb,
          nInvokeId, nClientId, strData);
    }
  }
}

package com.renvovia.plugins.ntsvr;

/**
 * This message can be sent by a client (service class name="CLIENT" ) or
 * service (service class name="SERVICE" ) to validate the username and
 * password. An optional salt may be set to send a one way hashed password.
 * MESSAGE INCORPORATES: Verb LOGIN 1 Request that the netserver validate the
 * username and password provided UserName 2 The username to be validated
 * Password 3 The password to be validated MESSAGE REQUIRES: Verb LOGIN 1
 * Request that the netserver validate the username and password provided
 * UserName 2 The username to be validated Password 3 The password to be
 * validated
 */
public class ReqNsLogin extends NsMessage {

  /**
   * Defines the verb that identifies a ReqNsLogin message.
   */
  public static final String VERB = "LOGIN";

  /**
   * Defaults to empty, so toString writes an empty ",||" field when no extension was set.
   */
  private String m_strExt = "";
  private String m_strUser;
  private String m_strPwd;
  private String m_strSalt;

  /**
   * Initializes a new instance of the ReqNsLogin class.
   * 
   * @param strUser
   *          User name the client wishes to login with.
   * @param strPwd
   *          Password for the user account name.
   */
  public ReqNsLogin(String strUser, String strPwd) {
    // Uses the CLIENT service. The builder routes CLIENT back to this class.
    super("CLIENT", VERB, 0, 0);
    m_strUser = strUser;
    m_strPwd = strPwd;
    // An empty salt makes toString use the byte-shift form of the password.
    m_strSalt = "";
  }

  /**
   * Sets the value written as the fourth, pipe-enclosed field by toString.
   */
  public void setExtension(String ext) {
    m_strExt = ext;
  }

  /**
   * Initializes a new instance of the ReqNsLogin class.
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
  public ReqNsLogin(String strService, String strVerb, int nInvokeId,
      int nClientId, String strData) {
    // The verb is always LOGIN, whatever strVerb holds.
    super(strService, VERB, nInvokeId, nClientId);
    int[] iStart = new int[1];
    iStart[0] = 0;

    // The user name is stored exactly as read. Only the password below is trimmed of '|'.
    m_strUser = NsMessage.GetToken(strData, ',', iStart);
    // assume the message starts like this: |user name|,|password|
    // - make sure there is a comma
    if (iStart[0] > 0) {
      // password is in the rest of the string
      // - strip off both || at the beginning and end of string
      m_strPwd = strData.substring(iStart[0]);
      // Everything after the first comma is taken as the password before the pipes are trimmed.
      m_strPwd = StringHelper.trim(m_strPwd, '|');
    } else {
      // password is missing default it to blank
      m_strPwd = "";
    }

    // The received data carries no salt, so a parsed message always starts unsalted.
    m_strSalt = "";
  }

  /**
   * @return The user name the client wishes to login with.
   */
  public String getUsername() {
    return m_strUser;
  }

  /**
   * Sets the user name the client wishes to login with.
   * 
   * @param value
   *          The new user name.
   */
  public void setUsername(String value) {
    m_strUser = value;
  }

  /**
   * @return The password for the user account name.
   */
  public String getPassword() {
    return m_strPwd;
  }

  /**
   * Sets the password for the user account name.
   * 
   * @param value
   *          The new password.
   */
  public void setPassword(String value) {
    m_strPwd = value;
  }

  /**
   * Getter for OneWay hash salt.
   * 
   * @return The salt to be used for hashing the password.
   */
  public String getSalt() {
    return m_strSalt;
  }

  /**
   * Setter for OneWay hash salt.
   * 
   * @param value
   *          The new salt for hashing a password.
   */
  public void setSalt(String value) {
    m_strSalt = value;
  }

  /**
   * Returns a string representation of this message.
   * 
   * @return An encrypted text representation of the request message.
   */
  @Override
  public String toString() {
    // Appends three pipe-enclosed fields after SERVICE,VERB: the user, the encoded password and
    // the extension.
    String strResult = super.toString();

    // assume the message starts like this: SERVICE,VERB,|USER|,|oneway|

    // add to that the username
    strResult += ("," + "|" + m_strUser + "|");

    // A null or empty salt selects the byte-shift branch. For password "abc" and salt "42", the
    // one-way input is "abc,42".
    if ((m_strSalt != null) && m_strSalt.length() > 0) {
      // Concatenate the password and salt together
      String obfuscatedPassword = m_strPwd + "," + m_strSalt;

      // obfuscation algorithm that uses a one way hash
      ObfuscationHelper cipher = new ObfuscationHelper();

      strResult += (",|" + cipher.OneWayObfuscateString(obfuscatedPassword) + "|");
    } else {
      // without a salt, shift each byte of the password
      byte[] msg = m_strPwd.getBytes();

      // Bytes come from the platform default charset. Each byte drops by 21 with byte wraparound.
      // For example, 'a' (97) becomes 76, which is 'L', and a byte of 10 becomes -11.
      for (int ii = 0; ii < msg.length; ii++) {
        msg[ii] -= 21;
      }
      strResult += (",|" + new String(msg) + "|");
    }

    // add on the extension
    strResult += String.format(",|%s|", m_strExt);

    return strResult;
  }

  /**
   * Builds an instance of the ReqNsLogin class.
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
      // check to see if the service is a CLIENT/SERVICE
      if (strService.compareTo("CLIENT") == 0) {
        // Routing depends on the service name: CLIENT gives this class, SERVICE gives
        // ReqServiceLogin, and any other name gives ReqClientLogin. A null service throws
        // NullPointerException at compareTo.
        return new ReqNsLogin(strService, strVerb, nInvokeId, nClientId, strData);
      } else {
        if (strService.compareTo("SERVICE") == 0) {
          return new ReqServiceLogin(strService, strVerb, nInvokeId, nClientId, strData);
        } else {
          return new ReqClientLogin(strService, strVerb, nInvokeId, nClientId, strData);
        }
      }
    }
  }
}

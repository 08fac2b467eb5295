package com.renvovia.plugins.ntsvr;

/**
 * This message can be sent by a client (service class name="CLIENT" ) to
 * request a new user be created. MESSAGE INCORPORATES: Verb NEWUSER 1 Defines
 * the verb to create a new user UserName 2 The username to be reserved or
 * registered Password 3 A new password to be assigned to the reservation
 * Extension 4 Extension returned from the download MESSAGE REQUIRES: Verb
 * NEWUSER 1 UserName 2 The username to be reserved or registered Password 3 A
 * new password to be assigned to the reservation Extension 4 Optional
 */
public class ReqNsNewUser extends NsMessage {

  /**
   * Defines the verb that identifies a ReqNsNewUser message.
   */
  public static final String VERB = "NEWUSER";

  private String m_strUser;
  private String m_strPwd;
  private String m_strExtension;

  // Initializes a new instance of the ReqNsNewUser class without an extension
  public ReqNsNewUser(String strUser, String strPwd) {
    // Uses the CLIENT service with IDs of zero.
    super("CLIENT", VERB, 0, 0);
    m_strUser = strUser;
    m_strPwd = strPwd;
    // An empty extension makes toString write only the user and password fields.
    m_strExtension = "";
  }

  /**
   * Initializes a new instance of the ReqNsNewUser class.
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
  public ReqNsNewUser(String strService, String strVerb, int nInvokeId,
      int nClientId, String strData) {
    // The verb is always NEWUSER, whatever strVerb holds.
    super(strService, VERB, nInvokeId, nClientId);

    // A one-element array lets GetToken advance the read position. A position not above zero means
    // that no comma remained.
    int[] iStart = new int[1];
    iStart[0] = 0;

    // assume the message starts like this: |user name|,|password|
    m_strUser = NsMessage.GetToken(strData, ',', iStart);

    // Pipes are stripped from both ends, so "|bob|" becomes "bob".
    m_strUser = StringHelper.trim(m_strUser, '|');

    // make sure there is a comma
    if (iStart[0] > 0) {
      // The password is a single token, so a comma ends it.
      m_strPwd = NsMessage.GetToken(strData, ',', iStart);
      m_strPwd = StringHelper.trim(m_strPwd, '|');
    } else {
      // password is missing, default it to blank
      m_strPwd = "";
    }

    // If no comma followed the password, the extension is empty.
    if (iStart[0] > 0) {
      // The rest, commas included, is kept as the extension without pipe trimming. This matches
      // toString, which writes the extension without pipes.
      m_strExtension = strData.substring(iStart[0]);
    } else {
      m_strExtension = "";
    }
  }

  /**
   * @return The username to be reserved or registered.
   */
  public String getUsername() {
    return m_strUser;
  }

  /**
   * Sets the username to be reserved or registered.
   * 
   * @param value
   *          The new username.
   */
  public void setUsername(String value) {
    m_strUser = value;
  }

  /**
   * @return The password to be reserved or registered.
   */
  public String getPassword() {
    return m_strPwd;
  }

  /**
   * The password to be reserved or registered.
   * 
   * @param value
   *          The new password.
   */
  public void setPassword(String value) {
    m_strPwd = value;
  }

  /**
   * @return The extension from the download.
   */
  public String getExtension() {
    return m_strExtension;
  }

  /**
   * Sets the extension from the download.
   * 
   * @param value
   *          The new extension.
   */
  public void setExtension(String value) {
    m_strExtension = value;
  }

  /**
   * Returns a string representation of this message.
   * 
   * @return the stringified representation of this message.
   */
  @Override
  public String toString() {
    String strResult = super.toString();

    // assume the message starts like this: SERVICE,VERB

    // add the username enclosed by pipe delimiters
    strResult += ("," + "|" + m_strUser + "|");
    // add the password enclosed by pipe delimiters
    strResult += ("," + "|" + m_strPwd + "|");

    // A null or empty extension is left out. For example, "|bob|,|pw|,EXT" is written only when an
    // extension is set.
    if (m_strExtension != null && m_strExtension.length() > 0) {
      strResult += ("," + m_strExtension);
    }
    return strResult;
  }

  /**
   * Builds an instance of the ReqNsNewUser class.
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
      // strMsgType is ignored, so every verb routed here yields a ReqNsNewUser.
      return new ReqNsNewUser(strService, strVerb, nInvokeId, nClientId, strData);
    }
  }
}

package com.renvovia.plugins.ntsvr;

import java.util.Random;

/**
 * This message can be sent to the COPYKEY service of the server to check a key
 * against the CopyKey.dat file. When a salt is used, the message invoke ID is
 * appended and the verb and data are obfuscated. MESSAGE INCORPORATES: Verb
 * CK_KEY 1 The key containing the information required AppName 2 The
 * application name issuing the request Count 3 The number of credits to check
 * Salt 4 Optional value, also used as the invoke ID
 */
public class ReqNsCheckKey extends NsMessage {
  /**
   * Defines the verb that identifies a ReqNsCheckKey message.
   */
  public static final String VERB = "CK_KEY";

  private String m_strKey;
  private String m_strAppName;
  private int m_nCount;
  private String m_strSalt;

  /**
   * Initializes a new instance of the ReqNsCheckKey class.
   * 
   * @param strKey
   *          Key containing the information required.
   * @param strAppName
   *          Name of the user application.
   * @param nCount
   *          Number of keys to query for.
   * @param bEncrypted
   *          Set this flag to use a salt.
   */
  public ReqNsCheckKey(String strKey, String strAppName, int nCount,
      boolean bEncrypted) {
    // Always targets COPYKEY with invoke ID 0. This constructor does not turn the salt into the
    // invoke ID.
    super("COPYKEY", VERB, 0, 0);
    m_strKey = strKey;
    m_strAppName = strAppName;
    m_nCount = nCount;

    // The salt is a signed decimal int, such as "-1234567". Without the flag the salt is an empty
    // string, which makes toString emit plain text.
    if (bEncrypted) {
      Random rand = new Random();
      int nSalt = rand.nextInt();
      m_strSalt = String.format("%d", nSalt);
    } else {
      m_strSalt = "";
    }
  }

  /**
   * Initializes a new instance of the ReqNsCheckKey class.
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
  public ReqNsCheckKey(String strService, String strVerb, int nInvokeId,
      int nClientId, String strData) {
    // The verb is always CK_KEY, whatever strVerb holds.
    super(strService, VERB, nInvokeId, nClientId);
    int[] iStart = new int[1];
    iStart[0] = 0;

    // assume the data starts like this:
    // 12345678901234567890,Test App,1

    // The first token is the activation key
    m_strKey = NsMessage.GetToken(strData, ',', iStart);
    // The second token is the application name
    if (iStart[0] > 0) {
      // When a comma is missing, later fields keep their defaults: a null app name and a count of
      // 0.
      m_strAppName = NsMessage.GetToken(strData, ',', iStart);
    }

    // The third token is the expected count
    if (iStart[0] > 0) {
      String strTemp = NsMessage.GetToken(strData, ',', iStart);
      m_nCount = StringHelper.convertToInt(strTemp, 0);
    }

    // The rest is the salt, which also becomes the invoke ID
    if (iStart[0] > 0) {
      // Everything after the third comma, commas included, becomes the salt. It is also read as
      // the invoke ID, with 0 as the fallback. For example, "KEY,Test App,1,42" gives salt "42"
      // and invoke ID 42.
      m_strSalt = strData.substring(iStart[0]);
      setInvokeID(StringHelper.convertToInt(m_strSalt, 0));
    } else {
      // ensure remaining fields are initialized
      m_strSalt = "";
    }

  }

  /**
   * @return The key containing information to be used in the request.
   */
  public String getKey() {
    return m_strKey;
  }

  /**
   * @return The name of the application issuing the request.
   */
  public String getAppName() {
    return m_strAppName;
  }

  /**
   * @return The number of credits to be verified.
   */
  public int getCount() {
    return m_nCount;
  }

  /**
   * @return The salt of this message.
   */
  public String getSalt() {
    return m_strSalt;
  }

  /**
   * String representation of this message.
   * 
   * @return The message as a string.
   */
  @Override
  public String toString() {
    String strResult = getVerb();
    strResult += "," + m_strKey;

    strResult += "," + m_strAppName;

    // output the count as a decimal number
    strResult += "," + String.format("%d", m_nCount);

    if (m_strSalt.length() > 0) {
      // tag our message ID
      strResult += "," + String.format("%d", getInvokeID());

      // create a obfuscator to hide certain data
      ObfuscationHelper obfuscator = new ObfuscationHelper();

      // obfuscate the string
      strResult = obfuscator.ObfuscateString(strResult);
    }

    return getService() + "," + strResult;
  }

  /**
   * Builds an instance of the ReqNsCheckKey class.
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
      // strMsgType is ignored, so every verb routed here yields a ReqNsCheckKey.
      ReqNsCheckKey msgRet = new ReqNsCheckKey(strService, strVerb, nInvokeId,
          nClientId, strData);
      return msgRet;
    }
  }
}

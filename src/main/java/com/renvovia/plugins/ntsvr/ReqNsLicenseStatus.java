package com.renvovia.plugins.ntsvr;

import java.security.SecureRandom;
import java.util.Random;

/**
 * This message is used to determine the number of clients supported by the
 * configuration. MESSAGE INCORPORATES: Verb SRVSTATUS 1 Indicates that the
 * server is to return its supported number of clients Salt 2 A salt value to
 * encrypt the expected data MESSAGE REQUIRES: Verb SRVSTATUS 1 Indicates that
 * the server is to return its supported number of clients Salt 2
 */
public class ReqNsLicenseStatus extends NsMessage {

  /**
   * Defines the verb that identifies a ReqNsLicenseStatus message.
   */
  public static final String VERB = "SRVSTATUS";

  private String m_strSalt;

  /**
   * Initializes a new instance of the ReqNsLicenseStatus class.
   * 
   * @param strService
   *          The target service for the message.
   */
  public ReqNsLicenseStatus(String strService) {
    // Every instance built here gets a fresh salt, so two status requests carry different salts.
    super(strService, VERB, 0, 0);

    // create a salt
    Random rand = new SecureRandom();
    // SecureRandom supplies the salt. The full signed int range is possible.
    int salt = rand.nextInt();

    // The salt is the signed decimal text of the int, such as "-1234567".
    m_strSalt = String.format("%d", salt);
  }

  /**
   * Initializes a new instance of the ReqNsLicenseStatus class.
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
  public ReqNsLicenseStatus(String strService, String strVerb, int nInvokeId,
      int nClientId, String strData) {
    // The verb is always SRVSTATUS, whatever strVerb holds.
    super(strService, VERB, nInvokeId, nClientId);

    ObfuscationHelper cipher = new ObfuscationHelper();
    m_strSalt = cipher.DeObfuscateString(strData);
  }

  /**
   * @return The salt to be used in encryption of this message.
   */
  public String getSalt() {
    return m_strSalt;
  }

  /**
   * Returns a string containing all the message data passed to the server.
   * 
   * @return The message as a string.
   */
  @Override
  public String toString() {
    // assume the message starts like this: SERVICE,VERB

    String strResult = super.toString();

    // Create the obfuscation algorithm
    ObfuscationHelper obfuscator = new ObfuscationHelper();

    // add the obfuscated salt
    strResult += "," + obfuscator.ObfuscateString(m_strSalt);

    // return the constructed message
    return strResult;
  }

  /**
   * Builds an instance of the ReqNsLicenseStatus class.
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
      // strMsgType is ignored, so every verb routed here yields a ReqNsLicenseStatus.
      ReqNsLicenseStatus msgRet = new ReqNsLicenseStatus(strService, strVerb,
          nInvokeId, nClientId, strData);
      return msgRet;
    }
  }
}

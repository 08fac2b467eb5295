/*
 * Decodes a GET_FILE reply into an outcome token and keeps the text after it as the file data.
 */
package com.renvovia.plugins.ntsvr;

public class RspGetFile extends NsMessage {

	
	public static class Builder implements IMessageBuilder {
		public NsMessage BuildMessage(String strMsgType, String strService,
				String strVerb, int nInvokeId, int nClientId, String strData) {
			return new RspGetFile(strService, strVerb, nInvokeId, nClientId,
					strData);
		}
	}

	public static final String VERB = "GET_FILE";
    String strData;
	String outcome;

	public RspGetFile(String strService, String strVerb, 
			int nInvokeId, int nClientId, String strData) {
		// The verb comes from the caller, not from VERB.
		super("CF", strService, strVerb, nInvokeId, nClientId);
		// Writes the raw data to standard output before parsing.
		System.out.println(strData);
		final int[] iStart = new int[] { 0 };
		outcome = NsMessage.GetToken(strData, ',', iStart);
		// With no text after the outcome, the data is empty rather than null.
		if (iStart[0] > 0)
		 this.strData = strData.substring(iStart[0]);
		else
			this.strData = "";
	}
	public String getData()
	{
		return this.strData; 
	}
	public String getOutcome()
	{
		return this.outcome; 
	}
}

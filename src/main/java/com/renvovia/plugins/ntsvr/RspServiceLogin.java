/*
 * Holds a login reply whose data is an outcome code, optionally followed by a description. It is
 * either parsed from the raw reply or built from a request with a given outcome, and toString
 * writes it back in the same comma layout. The nested Builder chooses among three login reply
 * types by service name.
 */
package com.renvovia.plugins.ntsvr;

public class RspServiceLogin extends NsMessage {

	public static final String VERB = "LOGIN";
	
	private String 	m_strOutcome;		
	private String 	m_strDescription;
	
	public RspServiceLogin( String strService, String strVerb, 
							int nInvokeId, 
					        int nClientId, 
					        String strData){
		super("CF", strService, strVerb, nInvokeId, nClientId);
		// Data: <outcome>[,<description>]
		int iStart[] = { 0 };
		// Everything after the first comma becomes the description, commas included: "2,Bad
		// password, retry" gives outcome "2" and description "Bad password, retry", while "0"
		// alone leaves the description empty.
		m_strOutcome = NsMessage.GetToken(strData, ',', iStart);
		if (iStart[0] > 0){
			m_strDescription = strData.substring(iStart[0]);
		}
		else{
			m_strDescription = "";
		}	
	}

	/**
	 * The description stays null here, and toString leaves it out when it is null or empty.
	 */
	public RspServiceLogin(NsMessage req, String strOutcome)
	{
		super(req);
		this.m_strOutcome = strOutcome;
	}

	public String getOutcome() {
		return m_strOutcome;
	}

	public void setOutcome(String value) {
		m_strOutcome = value;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return m_strDescription;
	}

	/**
	 * @param value the description to set
	 */
	public void setDescription(String value) {
		this.m_strDescription = value;
	}

	public String toString()
	{
		String strResult = super.toString();
		strResult += "," + m_strOutcome;
		if ((m_strDescription != null) && (m_strDescription.length() > 0))
			strResult += "," + m_strDescription;
		return strResult;
	}

	/**
	 * Picks the login response type by service name.
	 */
	public static class Builder implements IMessageBuilder {
		
		public NsMessage BuildMessage( String strMsgType, String strService, String strVerb, 
				int nInvokeId, int nClientId, String strData){
			if (strService.compareTo("CLIENT") == 0)
				return new RspNsLogin(strService, strVerb, nInvokeId, nClientId, strData);
			else if (strService.compareTo("SERVICE") == 0)
				return new RspServiceLogin(	strService, strVerb, nInvokeId, nClientId, strData);
			else
				return new RspClientLogin(strService, strVerb, nInvokeId, nClientId, strData);
		}	     
    }
}

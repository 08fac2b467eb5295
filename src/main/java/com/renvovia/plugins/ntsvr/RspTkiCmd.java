package com.renvovia.plugins.ntsvr;

public class RspTkiCmd extends NsMessage {
	
	protected String m_strStatus = "";
	
	/**
	 * 
	 * @param strVerb: name of the verb
	 * @param invokeId: 
	 * @param ClientId
	 * @param strData: Data portion of the raw command
	 */
	public RspTkiCmd(String strVerb, int invokeId, int ClientId, String strData){
		super("CF", "TKI", strVerb, invokeId, ClientId);
		// Data: <invoke id>,<status>,...
		
		 parseData(strData);
	}
	
	public String getStatus(){
		return m_strStatus;
	}
	
	/**
	 * The first data token overrides the invoke id passed to the constructor; a non-numeric token
	 * keeps the old id.
	 */
	private void parseData(String strData){
		int iStart[] = { 0 };
		
		String invokeId = NsMessage.GetToken(strData, ',', iStart);
		
		//Update invoke ID
		super.setInvokeID(
				StringHelper.convertToInt(invokeId, super.getInvokeID()));
		
		// Status stays "" when the data has no comma after the invoke id.
		if (iStart[0] > 0){
			//status
			m_strStatus = NsMessage.GetToken(strData, ',', iStart);
		}
		
	}
	
	public static class Builder implements IMessageBuilder {
		
		public NsMessage BuildMessage( String strMsgType, String strService, String strVerb,
				int nInvokeId, int nClientId, String strData){
			return new RspTkiCmd(strVerb, nInvokeId, nClientId, strData);
		}
    }
}

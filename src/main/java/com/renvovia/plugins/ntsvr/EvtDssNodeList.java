package com.renvovia.plugins.ntsvr;

import java.util.HashMap;

/** Response from netserver to request for DSS node list information
*/
public class EvtDssNodeList extends NsMessage
{
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new EvtDssNodeList(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

	public static final String VERB = "INDSSNODELIST";
	
	private HashMap<String,String> nodes = new HashMap<String,String>();
	
	/** Create a DssNodeList Msg
	 * @param strService Service string for message
	 * @param strVerb Verb string for message
	*/
	public EvtDssNodeList(String strService, String strVerb)
	{
		super("AE", strService, VERB,0,0);
	}
	
	public EvtDssNodeList(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super("AE", strService, VERB,nInvokeId,nClientId);
		parseData(strData);
	}
	
	public EvtDssNodeList(String strService, String strVerb, String strData)
	{
		super("AE", strService, VERB,0,0);
		parseData(strData);
	}
	
	private void parseData(String strData)
	{
		// The data alternates node key and value. A repeated key keeps its last value.
		String fields[]=strData.split(",");
		
		// only complete key/value pairs are taken
		for (int ii=0;ii*2+1<fields.length;ii++)
		{
			nodes.put(fields[ii*2],fields[ii*2+1]);
		}
	}
	
	public HashMap<String,String> getNodes()
	{
		// Returns the live map, so a caller's changes alter this message.
		return nodes;
	}

}

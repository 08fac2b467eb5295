package com.renvovia.plugins.ntsvr;

/**
 * SERVICEUPDATED event. The data is kept unparsed and only written back by toString (EvtGeneric).
 */
public class EvtNsCfgServiceUpdated extends EvtGeneric
{
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			// The verb is always SERVICEUPDATED, whatever strVerb holds; strMsgType from the
			// builder is not passed on to the message.
			return new EvtNsCfgServiceUpdated(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

	public static final String VERB = "SERVICEUPDATED";

	public EvtNsCfgServiceUpdated(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super(strService, VERB, nInvokeId, nClientId, strData);
	}
}

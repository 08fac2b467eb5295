package com.renvovia.plugins.ntsvr;

/**
 * CLIENTREMOVED event. The data is kept unparsed and only written back by toString (EvtGeneric).
 */
public class EvtNsCfgClientRemoved extends EvtGeneric
{
	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			// The verb is always CLIENTREMOVED, whatever strVerb holds; strMsgType from the
			// builder is not passed on.
			return new EvtNsCfgClientRemoved(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

	public static final String VERB = "CLIENTREMOVED";

	public EvtNsCfgClientRemoved(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super(strService, VERB, nInvokeId, nClientId, strData);
	}
}

package com.renvovia.plugins.ntsvr;

/**
 * COPYKEYCHANGED event: the copy key changed on the server. It carries no body; NsLicense reacts
 * to its arrival only.
 */
public class EvtNsCopyKeyChanged extends NsMessage
{
	public static final String VERB = "COPYKEYCHANGED";

	public static class Builder implements IMessageBuilder
	{
		public NsMessage BuildMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId, String strData)
		{
			return new EvtNsCopyKeyChanged(strService, strVerb, nInvokeId, nClientId, strData);
		}
	}

	/**
	 * The message type is always "AE" and the verb always COPYKEYCHANGED; the builder's strMsgType
	 * and strVerb are not used.
	 */
	public EvtNsCopyKeyChanged(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		// strData is discarded.
		super("AE", strService, VERB, nInvokeId,nClientId);
	}
}

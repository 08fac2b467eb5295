/*
 * Sends dial-plan lookups for a phone number to the DIALPLAN service and passes each reply, as an
 * NsMessage in Message.obj, to the caller's Android Handler, using the client stored by subscribe.
 */
package com.renvovia.plugins.ntsvr;

import android.os.Handler;
import android.os.Message;

public class DialPlanSubscriber extends SvcSubscriber
{	
	@SuppressWarnings("LeakingThis")
	public DialPlanSubscriber()
	{
		strService = "DIALPLAN";
	}
	
	public void subscribe(NsClient client)
	{
		this.ns = client;		
	}
	
	public void getDialNumber(String phoneNumber, final Handler handler)
	{
		ns.SendRequest(new ReqDialPlanGetDialNum(phoneNumber), new IMessageHandler() {
			@Override
			public void OnMessageReceived(NsMessage msg)
			{
				Message message = Message.obtain();
				message.obj = msg;
				handler.sendMessage(message);	
			}
		});
	}
}

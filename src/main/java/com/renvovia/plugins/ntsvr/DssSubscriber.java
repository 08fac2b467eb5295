package com.renvovia.plugins.ntsvr;

import android.os.Handler;
import android.os.Message;

/** Direct Station Select Client to provide access to the netsrv DSS/INDSS functions
*/
public class DssSubscriber extends SvcSubscriber
{
	/** Create a new DssSubscriber Object
	*/
	@SuppressWarnings("LeakingThis")
	public DssSubscriber(boolean bInter)
	{
		if (bInter==true)
		{
			strService = "INDSS";
		}
		else
		{
			strService = "DSS";
		}		
	}
	
	/** Select if client is selecting internode or standard DSS
	 * @param bInter true => use INDSS; false => use DSS
	*/
	public void setInternode(boolean bInter)
	{
		if (bInter==true)
		{
			strService = "INDSS";
		}
		else
		{
			strService = "DSS";
		}		
	}
	
	/** Request a list of DSS from the netsrv
	 * @param handler A Handler we provide to handle results.
	*/
	public void getDssList(final Handler handler)
	{
		// The reply is posted as Message.obj on the caller's Handler.
		ns.SendRequest(new ReqDssList(), new IMessageHandler()
		{
            @Override
            public void OnMessageReceived(NsMessage msg)
            {
                Message message = Message.obtain();
                message.obj=msg;
                handler.sendMessage(message);
            }
		});
	}
	
	/** Initiate extension monitoring for a given DSS
	 * @param strDss DSS to monitor
	 * @param handler function to call on completion
	*/
	public void monitorExt(String strDss,IMessageHandler handler)
	{
		if (strService.equals("INDSS"))
		{			
			ns.SendRequest(new ReqDssMonitor(strDss),handler);
		}
		else
		{
			// Standard DSS needs the service and verb spelled out explicitly, with zero invoke and
			// client ids. INDSS uses the short constructor.
			ns.SendRequest(new ReqDssMonitor("DSS","DSSMON",0,0,strDss),handler);
		}
	}
	
	/** Stop extension monitoring for a given DSS
	 * @param strDss DSS to stop monitoring
	 * @param handler function to call on completion
	*/
	public void stopMonitorExt(String strDss,IMessageHandler handler)
	{
		// INDSS and DSS use different stop verbs, so the verb must follow the current strService.
		String strVerb="MONSTOP";
		if (!strService.equals("INDSS"))
		{
			strVerb="DSSMONSTOP";
		}
		// strService at call time picks the service, so a setInternode call between monitor and
		// stop changes which service receives the stop.
		ns.SendRequest(new ReqGeneric(strService,strVerb,strDss),handler);
	}
	
	/** Subscribe to the DSS service
	*/
	public void subscribe(NsClient client,IClientConnectionListener listener)
	{
		// Both INDSS and DSS are subscribed regardless of mode, so setInternode can switch later
		// without resubscribing.
		ns = client;
		ns.AddSubscription("INDSS",listener);
		ns.AddSubscription("DSS",listener);
	}
	
	/** Register a monitor for the DSS system
	 * @param handler Handle events for the monitoring 
	*/
	public void registerMonitor(final Handler handler)
	{
		// The trailing semicolon ends this if, so all three handlers below are always registered
		// whatever strService holds.
		if (strService.equals("INDSS"));
			ns.RegisterEventHandler("INDSSMON",new IMessageHandler()
			{
				@Override
				public void OnMessageReceived(NsMessage msg)
				{
					Message message = Message.obtain();
					message.obj=msg;
					handler.sendMessage(message);
				}
			});
			ns.RegisterEventHandler("DSSMON",new IMessageHandler()
			{
				@Override
				public void OnMessageReceived(NsMessage msg)
				{
					Message message = Message.obtain();
					message.obj=msg;
					handler.sendMessage(message);
				}
			});
			ns.RegisterEventHandler("INDSSNODELIST",new IMessageHandler()
			{
				@Override
				public void OnMessageReceived(NsMessage msg)
				{
					Message message = Message.obtain();
					message.obj=msg;
					handler.sendMessage(message);
				}
			});
	}
}

/*
 * Base for service subscribers. A subclass sets strService, subscribe stores the NsClient and
 * registers a listener for that service, and unsubscribe removes this object, so subscribe must
 * come first.
 */
package com.renvovia.plugins.ntsvr;

import android.os.Handler;

public abstract class SvcSubscriber implements IClientConnectionListener{

	protected NsClient ns = null;
	protected String strService = null;
	
	public void OnClientConnectionChanged(String strService, boolean bLoggedIn){
		System.out.print(strService);
	}
	
	public void subscribe(NsClient client, IClientConnectionListener listener){
		ns = client;
		client.AddSubscription(strService, listener);
	}
	
	public void subscribe(NsClient client){
		ns = client;
		client.AddSubscription(strService, this);
	}
	
	public void registerMonitor(Handler handler){
	}
	
	public void unsubscribe(){
		ns.RemoveSubscription(strService, this);
	}
}

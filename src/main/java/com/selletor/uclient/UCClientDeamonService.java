package com.selletor.uclient;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Runs while UCClient is paused. It marks the app "Background" and holds a worker thread busy
 * until the service is destroyed.
 */
public class UCClientDeamonService extends Service {
	boolean stopWork = false;
  private ServiceHandler mServiceHandler;
  private Looper mServiceLooper;

  @Override
  public void onCreate() {
	Logger.log("UCClientDaemonService.java", "  onCreate");
    
	 ((ApplicationState)getApplicationContext()).setState("Background");
	// Start up the thread running the service.  Note that we create a
    // separate thread because the service normally runs in the process's
    // main thread, which we don't want to block.
    HandlerThread thread = new HandlerThread("ServiceStartArguments");
    thread.start();
    
    // Get the HandlerThread's Looper and use it for our Handler 
    mServiceLooper = thread.getLooper();
    mServiceHandler = new ServiceHandler(mServiceLooper);
    this.startInForeground();
  }
  
  private void startInForeground() {
	    Logger.log("UCClientDaemonService.java", "  startInForeground");

  }
  
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
      Logger.log("UCClientDaemonService.java", "  onStartCommand");

      
      // For each start request, send a message to start a job and deliver the
      // start ID so we know which request we're stopping when we finish the job
      Message msg = mServiceHandler.obtainMessage();
      msg.arg1 = startId;
      mServiceHandler.sendMessage(msg);
      
      // If we get killed, after returning from here, restart
      return START_STICKY;
  }
	
  // Handler that receives messages from the thread
  private final class ServiceHandler extends Handler {
      public ServiceHandler(Looper looper) {
          super(looper);
      }
      @Override
      public void handleMessage(Message msg) {
          Logger.log("UCClientDaemonService.java", "  handleMessage");

          
          // The loop ends only when onDestroy sets stopWork. It checks the flag every 5 seconds,
          // so the thread can stay busy for up to that long after destroy. Each later start
          // message waits behind this loop on the same thread.
          while (!stopWork) {
	          	try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
          }


          // Stop the service using the startId, so that we don't stop
          // the service in the middle of handling another job
          stopSelf(msg.arg1);
      }
  }

  @Override
  public IBinder onBind(Intent intent) {
      Logger.log("UCClientDaemonService.java", "  onBind");

      // We don't provide binding, so return null
      return null;
  }
  
  @Override
  public void onDestroy() {
      Logger.log("UCClientDaemonService.java", "  onDestroy");
      ApplicationState appState = ((ApplicationState)getApplicationContext());
      
      // Sets "Foreground" only when the ApplicationState flag is 0. UCClient.onCreate sets the
      // flag to 0, so another flag value keeps the "Background" state.
      if (appState.getFlag() == 0) {
    	  appState.setState("Foreground");
      }
      
      try {
          stopForeground(true);    	  
    	  // Setting this flag is the only thing that ends the handler loop; its thread's looper
    	  // then quits.
    	  stopWork = true;
    	  mServiceLooper.quit();
    	  super.onDestroy();
	} catch (Exception e) {
		System.out.print("UCClientDaemonService Exception");
		System.out.print(e.toString());
	}
  }
  
}

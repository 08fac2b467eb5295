/*
 * Acts as a Cordova bridge that maps action strings from JavaScript onto Android notification,
 * task, log redirection and network lookups. Each execute call refreshes the notification manager
 * and activity fields and clears the telephony and voice mail flags, then branches on the action;
 * showNotification, clearNotification and moveAppToBackground read those fields, so they need an
 * execute call to have run first. The register and unregister actions keep one callback in a
 * static field, which every instance shares, so sendRemoteNoteToJS can push any number of later
 * results through it. The IP action resolves a host and scans the local interfaces on a Cordova
 * pool thread, then answers its callback from that thread.
 */
package com.selletor.uclient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class StatusBarNotification extends CordovaPlugin {
    public static final String    CLEAR = "clear";
    public static final String    REGISTERCB = "registerCBRemoteNote";
    public static final String    UNREGISTERCB = "unregisterCBRemoteNote";
    public static final String    NOTIFY = "notify";
    public final static String    GET_IP = "getIP";
    public final static String    MOVE_BACKGROUND = "moveAppToBackground";
    public final static String    CREATE_FILE = "createFile";  
    /**
     * Badge number put on the notification; clearNotification sets it back to 1.
     */
    private       int             count=1;
    /**
     * Static, so a single JavaScript listener is shared by every instance and outlives any one
     * execute call; null means no listener is registered.
     */
    private static CallbackContext gcmCallbackId = null;
    private Activity activity;
    /**
     * Set by showNotification from the title and reset to false at the start of each execute call;
     * they decide whether the launch intent carries the isTelephony extra.
     */
    boolean isTelephony;
    boolean isVoiceMail;
  public NotificationManager mNotificationManager;
   Notification.Builder notification;
   String msgFrom;
   String msg;
   String[] splittedMsg;
   /**
    * Every notification is posted under this one id, so a new notification replaces the one
    * already shown, and clearNotification cancels it.
    */
   final int notif_ID=1234;
   PendingIntent contentIntent;
   String delimiter="\\$\\!\\$\\#\\$";

    
    public StatusBarNotification() {
        
    }
    /**
     * The notify, clear, move, file and unknown actions fall through to the single send at the
     * end; register, unregister and getIP return early because they answer the callback
     * themselves. The method returns true on every path, even for an unknown action, which gets
     * INVALID_ACTION through the callback instead.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackId) {
    	Logger.log("StatusBarNotfication.java ", " execute");
       PluginResult result = null;
       // Looked up again on every call because the notification helpers read these fields rather
       // than fetching the services themselves.
       mNotificationManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
       activity = cordova.getActivity();
       isTelephony =false;
       isVoiceMail =false;
       
       if (NOTIFY.equals(action)) {
                
                try {
                	// Argument 0 is the sender, used as the notification title, and argument 1 is
                	// the body; a missing index throws JSONException, which is answered with
                	// JSON_EXCEPTION.
                	msgFrom = data.getString(0);
                	Logger.log("msgFrom ",msgFrom.toString());
                	msg=data.getString(1);
                	Logger.log("message body",msg.toString());
                	
                    Log.d("NotificationPlugin", "Notification: " + msg + ", " + msgFrom);

                	Logger.log("message "+msg.toString(),"count "+ count );
                	String aMsg = msg;
                	//decode XML entities in the message body
                	if(aMsg.contains("&")){
                		 // The ampersand entity is replaced last so escaped text decodes only one
                		 // level: "&amp;lt;" matches none of the first four patterns and ends up
                		 // as "&lt;", not "<".
                		 aMsg = aMsg.replaceAll("&gt;", ">").
                				 replaceAll("&apos;", "'").replaceAll("&quot;", "\"").
                				 replaceAll("&lt;", "<").replaceAll("&amp;", "&");
                	}
                	showNotification(msgFrom, aMsg);
                

                    
                    result = new PluginResult(PluginResult.Status.OK);
                } catch (JSONException jsonEx) {
                    Log.d("NotificationPlugin", "Got JSON Exception "
                            + jsonEx.getMessage());
                    result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
                }
            } else if (CLEAR.equals(action)) {
                clearNotification();
                result = new PluginResult(PluginResult.Status.OK);
            } 
       else if(MOVE_BACKGROUND.equals(action))
       {
    	   
    	   moveAppToBackground();
    	   result= new PluginResult(PluginResult.Status.OK);
       }else if (CREATE_FILE.equals(action)) {
    	    
            try {
            	// Argument 0 is the path that System.out is redirected to; argument 1 is still
            	// read, so a call with only one argument gets JSON_EXCEPTION.
            	createLogFile(data.getString(0),data.getString(1));
            	result = new PluginResult(PluginResult.Status.OK);
            } catch (JSONException e) {
				e.printStackTrace();
                result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			} 
            
            
       }else if (REGISTERCB.equals(action)) {

           // A second registration is refused with ERROR while the first listener stays in place,
           // so unregister has to come before a new register.
           if (gcmCallbackId != null) {
               callbackId.sendPluginResult(
                       new PluginResult(PluginResult.Status.ERROR,
                             "Ntwork listener already running."));
               return true;
           }

           //Save Call back id to send Remote Notes to JS
           gcmCallbackId = callbackId;

           //Send a No RESULT and keep the call back 
           PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
           // Keeping the callback open after NO_RESULT lets sendRemoteNoteToJS deliver results
           // through the same callback later.
           pluginResult.setKeepCallback(true);
           callbackId.sendPluginResult(pluginResult);

           //All OK.. Return TRUE
           return true;
       } else if (UNREGISTERCB.equals(action)) {

           //Send a no Result
           PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        
           //reset the call back Id
           gcmCallbackId = null;

           //Send Result
           callbackId.sendPluginResult(pluginResult);

           //Retrun TRUE things are ok..
           return true;

       } else if (GET_IP.equals(action)) {
    	   
    	   //Run the thread to fetch the iP address.
    	   cordova.getThreadPool().execute(new Runnable() {
               // Runs on a pool thread because name resolution and the interface scan can block;
               // execute has already returned, and this runnable sends the only answer to the
               // callback.
               public void run() {
                   try {
                       // Argument 0 is the host name; when getAllByName cannot resolve it,
                       // UnknownHostException is caught below and reported as Network Unavailable.
                       String domain = data.getString(0);
                       String hostIPv6address = "";
                       String hostIPv4address = "";
                       InetAddress[] addrs = InetAddress.getAllByName(domain);

                       /*----------------------------
                       * Resolving host IPV4 Address
                       -----------------------------*/
                       try {
                           // When the host has no IPv4 address the helper returns null,
                           // getHostAddress then throws, and the catch leaves hostIPv4address
                           // empty; the IPv6 lookup below behaves the same way.
                           hostIPv4address = getIPv4Addresses(addrs).getHostAddress();
                           Log.d("NotificationPlugin", "GET_IP: Host IPv4 " + hostIPv4address);
                       } catch (Exception ef) {
                           Log.d("NotificationPlugin", "GET_IPV4: Error: " + ef.getMessage());
                       }
                       /*----------------------------
                       * Resolving host IPV6 Address
                       -----------------------------*/
                       try {
                           hostIPv6address = getIPv6Addresses(addrs).getHostAddress();
                           Log.d("NotificationPlugin", "GET_IP: Host IPv6 " + hostIPv6address);
                       } catch (Exception ef) {
                           Log.d("NotificationPlugin", "GET_IPV6: Error: " + ef.getMessage());
                       }

                       /*----------------------------
                        * Resolving Local IP Address
                        -----------------------------*/
                       /*Iterating over all the interfaces*/
                       Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
                       // The loops overwrite these each time an address qualifies, so with several
                       // usable addresses the last one seen wins; an empty string means none
                       // qualified.
                       String localIPv4 = "";
                       String localIPv6 = "";
                       /*iterating over all nterfaces*/
                       while (enumNetworkInterfaces.hasMoreElements()) {
                           NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                           Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();

                           /*iterating over all Addresses of an Interface*/
                           while (enumInetAddress.hasMoreElements()) {
                               /*******************************************
                                * Resolving IPV4 Local IP Address
                                *******************************************/
                               InetAddress inetAddress = enumInetAddress.nextElement();
                               String addressIPv4;
                               if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                                   // The first byte is masked with 0xff because Java bytes are
                                   // signed: a first octet of 224 reads as -32, which would pass
                                   // the test unmasked, while masked it is 224 and is rejected
                                   // along with every higher octet.
                                   addressIPv4 = inetAddress.getHostAddress();
                                   //Skip link local, reserved, test-net and multicast/broadcast addresses
                                   if ( !inetAddress.isLinkLocalAddress() &&
                                           !addressIPv4.startsWith("0.") && !addressIPv4.startsWith("127.") && !addressIPv4.startsWith("169.254.") &&
                                           !addressIPv4.startsWith("192.0.2.") &&
                                           !addressIPv4.startsWith("192.88.99.") &&
                                           !addressIPv4.startsWith("198.51.100.") &&
                                           !addressIPv4.startsWith("203.0.113.") &&
                                           !addressIPv4.startsWith("203.0.113.") &&
                                           !addressIPv4.contains("192.0.0.4") &&
                                           (inetAddress.getAddress()[0] & 0xff) < 224) {
                                       localIPv4 = addressIPv4;
                                       Log.d("NotificationPlugin", "GET_LOCAL_IPv4" + localIPv4);
                                   }
                               }
                               /*******************************************
                                * Resolving IPV6 Local IP Address
                                *******************************************/
                               if (inetAddress instanceof Inet6Address ) {
                                       /*******************************************************************
                                        * Rules for a usable local IPv6 address
                                        *------------------------------------------------------------------
                                        * 1) Not a linkLocal Address and Not a loop back address
                                        * 2) Not a documentation, unspecified, mapped or discard address
                                        * 3) Not in 2001:10:: ~ 2001:1f:ffff:ffff:ffff:ffff:ffff:ffff
                                        * 4) Not in 2001:20:: ~ 2001:2f:ffff:ffff:ffff:ffff:ffff:ffff
                                        * 5) Not in fe80:: ~ febf:ffff:ffff:ffff:ffff:ffff:ffff:ffff
                                        *******************************************************************/
                                   String addressIPv6 = inetAddress.getHostAddress();
                                   // The range tests compare the text form lexicographically, not
                                   // numerically: for "2001:1a::5", after the shared "2001:1" the
                                   // character a sorts after 0 and before f, so it lies between
                                   // the rule 3 bounds and the address is rejected.
                                   if ( !inetAddress.isLinkLocalAddress() && !inetAddress.isLoopbackAddress() &&
                                           !addressIPv6.startsWith("::1") && !addressIPv6.equals("::") && !addressIPv6.equals("2001:db8:") && !addressIPv6.startsWith("::ffff:") &&
                                           !addressIPv6.startsWith("100::") &&
                                           (!addressIPv6.equals("0000:0000:0000:0000:0000:0000:0000:0000") && !addressIPv6.equals("0000:0000:0000:0000:0000:0000:0000:0001")) &&
                                           (!addressIPv6.equals("0:0:0:0:0:0:0:0") && !addressIPv6.equals("0:0:0:0:0:0:0:1")) &&
                                           (addressIPv6.compareToIgnoreCase("2001:10:") < 0 || addressIPv6.compareToIgnoreCase("2001:1f:ffff:ffff:ffff:ffff:ffff:ffff") > 0) &&
                                           (addressIPv6.compareToIgnoreCase("2001:20::") < 0 || addressIPv6.compareToIgnoreCase("2001:2f:ffff:ffff:ffff:ffff:ffff:ffff") > 0) &&
                                           (addressIPv6.compareToIgnoreCase("fe80::") < 0 || addressIPv6.compareToIgnoreCase("febf:ffff:ffff:ffff:ffff:ffff:ffff:ffff") > 0)) {
                                       localIPv6 = addressIPv6;
                                       Log.d("NotificationPlugin", "GET_LOCAL_IP: Resolved IPv6 " + localIPv6);
                                   }
                               }
                           }
                       }

                       // With both a local and a resolved host IPv4 address, the host's IPv4 text
                       // is returned; otherwise a usable local IPv6 address plus any resolved host
                       // address returns the marker AF_INET6, and anything else is an error. For
                       // example, no local IPv4 but a local IPv6 and a host that resolves only to
                       // IPv6 gives AF_INET6.
                       if (localIPv4.equals("") || hostIPv4address.equals("")) {
                           if(!localIPv6.equals("") && ((!hostIPv4address.equals("")) || (!hostIPv6address.equals("")))) {
                               Log.d("NotificationPlugin", "GET_IP: Resolved IPv6 " + hostIPv6address);
                               callbackId.success("AF_INET6");
                           } else {
                               Log.d("NotificationPlugin", "GET_IP: Resolved IP ::  Network Unavailable");
                               callbackId.error("Network Unavailable");
                           }
                       } else {
                           Log.d("NotificationPlugin", "GET_IP: Resolved IPv4 " + hostIPv4address);
                           callbackId.success(hostIPv4address);
                       }
                   } catch (JSONException jsonEx) {
                       jsonEx.printStackTrace();
                       Log.d("NotificationPlugin", "GET_IP: Error: " + jsonEx.getMessage());
                       callbackId.error(jsonEx.getMessage());
                   } catch (UnknownHostException e) {
                       e.printStackTrace();
                       Log.d("NotificationPlugin", "GET_IP: Error: " + e.getMessage());
                       callbackId.error("Network Unavailable");
                   } catch (Exception e) {
                       e.printStackTrace();
                       Log.d("NotificationPlugin", "GET_IP: Error: " + e.getMessage());
                       callbackId.error(e.getMessage());
                   }
               }
   	    });
    	   // Nothing is sent here; returning skips the shared send below, and the runnable later
    	   // sends success or error.
    	   return true;
       } else {
           result = new PluginResult(PluginResult.Status.INVALID_ACTION);
           Log.d("NotificationPlugin", "Invalid action : "+action+" passed");
       }

        // Every branch that reaches this point has set result, so exactly one result goes back for
        // these actions.
        if (result != null) callbackId.sendPluginResult(result);

        return true;
    }
    /**
     * This function used to sepret out IPV6 address from a hostName.
     *
     * @param addrs Array of IINetAddress conating all the addresses contains in a host.
     * @return IPV6 IpAddress
     */
    public Inet6Address getIPv6Addresses(InetAddress[] addrs) {
        Inet6Address address = null;
        // Returns the first IPv6 entry in array order, or null when there is none; getIP relies on
        // that null reaching its catch.
        for (InetAddress addr : addrs) {
            if (addr instanceof Inet6Address) {
                address = (Inet6Address)addr;
                break;
            }
        }
        return address;
    }
    /**
     * This function used to sepret out IPV4 address from a hostName.
     *
     * @param addrs Array of IINetAddress conating all the addresses contains in a host.
     * @return IPV4 IpAddress
     */
    public Inet4Address getIPv4Addresses(InetAddress[] addrs) {
        Inet4Address address = null;
        // Same first-match rule as the IPv6 helper, for IPv4 entries.
        for (InetAddress addr : addrs) {
            if (addr instanceof Inet4Address) {
                address = (Inet4Address)addr;
                break;
            }
        }
        return address;
    }

    /**
     * Method to send a Remote Note To JS via a call back
     * @param remNote - Remote notification in string format that needs to be send to JS
     */
    public static void sendRemoteNoteToJS(String remNote){
    	Logger.log("NetwrokListner.java", " sendRemoteNoteToJS");
        // With no registered listener the note is only logged and dropped; it is not held for a
        // later registration.
        if (gcmCallbackId != null) {
            //Sending a success result to JS and save the call back
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, remNote);
            // Keeping the callback lets the same JavaScript handler receive every later note.
            pluginResult.setKeepCallback(true);
            gcmCallbackId.sendPluginResult(pluginResult);
        } else {
        	Logger.log("NetwrokListner.java", "Call back id is not Initialized");
        }
    }
    
    private void moveAppToBackground()
    {
    	 // Passing true lets the task move back even when this activity is not the task root;
    	 // activity must already have been set by execute.
    	 activity.moveTaskToBack(true);
    }
    
    /**
     * Posts or replaces the single notification under notif_ID, using the arguments as title and
     * text; tapping it opens UCClient.
     */
    public void showNotification(CharSequence contentTitle, CharSequence contentText)
    {
    	Logger.log("StatusBarNotfication.java ", " showNotification");
        Context context = activity.getApplicationContext();
        
        //set telephony when update is missed call
        if(contentTitle.toString().indexOf("Missed") != -1)
        {
        	// Missed is tested before Voice, so a title containing both words only sets
        	// isTelephony.
        	isTelephony=true;
        }else if(contentTitle.toString().indexOf("Voice")!=-1)
        {
        	isVoiceMail=true;
        }
       
        
        
        int icon_bar;
        if(isTelephony || isVoiceMail)
        	icon_bar = getStatusBarIcon();
        else
    	   icon_bar = getStatusBarIcon();
        long when = System.currentTimeMillis();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // The vibration pattern alternates wait and vibrate times in milliseconds, starting with a
        // wait, so its nine 500 ms values give four 500 ms pulses; auto cancel removes the
        // notification when it is tapped.
        mBuilder.setSmallIcon(icon_bar)
        		.setWhen(when)
        		.setDefaults(Notification.DEFAULT_SOUND)
        		.setNumber(count)
        		.setVibrate(new long[] { 500, 500, 500, 500, 500, 500, 500, 500, 500 })
  			   	.setAutoCancel(true);
     
        //only for api version lollipop and above, set largeIcon
        if (isLollipopOrAbove()) {
        	mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon));
        }
        UCClient.notiFlag = true; 
        Intent notificationIntent = new Intent(activity, UCClient.class);
        //if it is from voice mail do not want to recognise missed events.
        if(!isVoiceMail)
        { 
           // For voice mail the extra is left out entirely, so the opened activity gets no
           // isTelephony value at all rather than false.
           notificationIntent.putExtra("isTelephony", isTelephony);
           	
        }
       
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras, so a tap always carries the flags of the latest notification.
        contentIntent = PendingIntent.getActivity(activity, 0,
    				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setContentText(contentText);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(notif_ID, mBuilder.getNotification());
        
    }
    
    /**
     * This function returns the Notification Bar icon drawable suitable for different API versions
     * @return			Notification Bar Icon drawable is returned
     */
    private int getStatusBarIcon() {
        // Lollipop and above get icon_bar; older versions get the full-colour icon.
        boolean useWhiteIcon = isLollipopOrAbove();
        return useWhiteIcon ? R.drawable.icon_bar : R.drawable.icon;
    }
    
    /**
     * This function check whether the API version is Lollipop or not
     * @return			true if the current API version is Lollipop or above, else false
     */
    private boolean isLollipopOrAbove(){
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    
    
    public void clearNotification(){
    	Logger.log("StatusBarNotfication.java ", " clearNotification");
    	Logger.log("clearNotification 1",mNotificationManager.toString());
    	// Cancels the one fixed-id notification and resets the badge count; mNotificationManager
    	// must already have been set by execute.
    	mNotificationManager.cancel(notif_ID); 
    	count=1;
    }
    
    /** 
     * move the output  to file.
     * --- API used
     * ---java.io
     */
    public void createLogFile(String path ,String fileName)
    {
    	try
    	{
    		// From here on every System.out print in the process goes to this file until the
    		// stream is replaced again; an existing file at path is truncated, and a failure to
    		// open it is only printed.
    		PrintStream out = new PrintStream(new FileOutputStream(path));
    		 System.setOut(out);
    	}catch(Exception e)
    	{
    		e.printStackTrace();	
    	}
    }
}

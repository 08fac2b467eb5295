/*
 * Lets JavaScript pick a notification tone through the system ringtone picker and get the choice
 * back as JSON. execute stores the callback and sends a kept NO_RESULT so the JavaScript call
 * stays open, then registers this plugin for activity results and starts the picker.
 * onActivityResult later answers that stored callback. On success the tone's title and URI come
 * back under name and path; failures send ERROR with a JSON object whose error field holds a code
 * string.
 */
package com.selletor.uclient;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class handles picking the notification tone
 *
 */
public class ToneSettings extends CordovaPlugin {
	
	 /**  this variable is used for logging purposes. */
    private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(ToneSettings.class);
    /**
     *fetch tone 
     */
    public static final String FETCH_TONE = "fetchTone";
    
    
    /** this is used when the song is selected successfully */
    public final static int RESULT_OK = -1;
    
    /** Activity request code **/
	private final int REQ_CODE_PICK_SONG = 12;
	
	/**
	 * Overwritten by each execute call, so the picker result goes to the callback of the most
	 * recent call.
	 */
	CallbackContext callbackContext = null;
	
	 @Override
	  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
	      
		this.callbackContext = callbackContext;
		
		if (FETCH_TONE.equals(action)) {
			try {
				// Keeping the callback open lets onActivityResult answer the same JavaScript call
				// after the picker closes.
				PluginResult pResult = new PluginResult(PluginResult.Status.NO_RESULT);
	            pResult.setKeepCallback(true);
	            callbackContext.sendPluginResult(pResult);
				//Show the picker
								
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone for ACD notifications:") ;
				 // The Silent and Default entries are hidden from the picker list.
				 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false) ;
				 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false) ;
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
		                 RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				
				// TYPE_ALL lists ringtone, notification and alarm sounds together.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
		                RingtoneManager.TYPE_ALL);
				
				// This has to be set before the picker starts so that Cordova routes its result to
				// this plugin's onActivityResult.
				cordova.setActivityResultCallback(this);
				cordova.getActivity().startActivityForResult(intent, REQ_CODE_PICK_SONG);
					
				
                  

			} catch (Exception px) {
				
				log.error("ToneSettings :"+px.getMessage());
				callbackContext.sendPluginResult(new PluginResult(
	                    PluginResult.Status.ERROR, "SERVER_ERROR"));
			}
			 	
		} else {
			// Any other action gets ERROR, yet execute still returns true.
			callbackContext.sendPluginResult(new PluginResult(
		                      PluginResult.Status.ERROR, "Invalid method call"));
     }
  
		 return true;
	 
	  }
	 
	 /**
		 * The Function Verifies if the Toneselection has been done properly  and method is called when sound is selected 
		 * @param requestCode unique code for pick song
		 * @param resultCode result code to ensure that selection is done properly
		 * @param data intent resulted from the call passed to extract the song file
		 */
		 	@Override  public void onActivityResult(int requestCode, int resultCode,Intent data)

		    {
		 		super.onActivityResult(requestCode, resultCode, data);
		 		
		 		
		        Uri mAlarmToneUri=null;
		        String ringToneTitle = "";
		 		JSONObject returnVal = null;
		        try {

		 		returnVal = new JSONObject();
		          // Only the picker's request code 12 is handled; any other request code falls to
		          // default and sends nothing.
		          switch(requestCode)
		          {
		 		 case REQ_CODE_PICK_SONG:
		            // RESULT_OK is -1, the same value as Activity.RESULT_OK, so a cancelled picker
		            // goes to error 4.
		            if(resultCode == RESULT_OK)
		            {
		              if(data != null)
		              {
		            	  mAlarmToneUri = 
		                    data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		            	  
		            	  if(null!=mAlarmToneUri )
		                  {
		                	  
		            	       String mAlarmTonePath = mAlarmToneUri.getPath();
		            	       if( null != mAlarmTonePath)
		            	       {
		            	    	  // When the picked URI's path lacks audio, ERROR is sent, with an
		            	    	  // empty error field if the tone title contains Default and 0 if
		            	    	  // it does not.
		            	    	  boolean  filterFlag = mAlarmTonePath.contains("audio");
		            	    	
		            	    	  if(filterFlag == false)
		            	    	  {
		      	                	if(RingtoneManager.getRingtone(cordova.getActivity().getApplicationContext(), mAlarmToneUri).getTitle(cordova.getActivity().getApplicationContext()).contains("Default"))
		      	                	{
		      	                		//used dummy value for android to leave alert
		      	                		returnVal.put("error", "");
		      	                		
		      	                	}else
		      	                	{
		      	                		returnVal.put("error", "0"); 
		      	                	}
		      	                	
		      	                	callbackContext.sendPluginResult(new PluginResult(
		    	                          PluginResult.Status.ERROR,returnVal)); 
		            	    		  
		            	    	  }
		            	    	  else
		            	    	  {
		            	    		  
		            	    		  mAlarmToneUri.toString();
		            	    		  ringToneTitle = RingtoneManager.getRingtone(cordova.getActivity().getApplicationContext(), mAlarmToneUri).getTitle(cordova.getActivity().getApplicationContext());
		            	    		  log.debug("ringTonTitle :"+ringToneTitle+" :mAlarmTonUri path:"+mAlarmToneUri.getPath());
		            	    		  
		            	    	  }
		            	      }
		            	       
		                    }else
		                    {
		                    	// When no URI came back, this title is set, but the null URI still
		                    	// leads to error 3 below.
		                    	ringToneTitle ="ring tone not available";
		                    }
		            	  
		            	  // ringToneTitle starts as an empty string and is never null here, so the
		            	  // outcome depends on whether a URI came back: with a URI, name and path
		            	  // are sent; without one, error 3 is sent.
		            	  if(null!=ringToneTitle&&null!=mAlarmToneUri)
		            	  {
		            		  returnVal.put("name",ringToneTitle);
		            		  returnVal.put("path",mAlarmToneUri);
		            		  callbackContext.success(returnVal);
		            		 
		            	  }else
		            	  {
		            		  returnVal.put("error","3");
		      				callbackContext.sendPluginResult(new PluginResult(
			                          PluginResult.Status.ERROR,returnVal));
		            	  }
		            				              	
		            }
		            else
		            {
		            	returnVal.put("error","4");
		            	callbackContext.sendPluginResult(new PluginResult(
		                          PluginResult.Status.ERROR,returnVal));
		            	
		            }
		           }else
		           {
		        	   // An OK result with no intent data also gives error 3.
		        	   returnVal.put("error","3");
		        	   callbackContext.sendPluginResult(new PluginResult(
		                      PluginResult.Status.ERROR,returnVal));
		           }
		           break;
		          default:
		           break;
		          }
		          
		            }catch(JSONException exe)
		            {
		            	// JSON failures are reported with code 5 and any other exception with code
		            	// 6; if building that reply fails as well, nothing is sent.
		            	try{
		            		returnVal.put("error","5");
		            		callbackContext.sendPluginResult(new PluginResult(
	      	                          PluginResult.Status.ERROR,returnVal));		
		            	}catch(JSONException v){}
		            }
		            catch(Exception e)
		            {
		            	try
		            	{
		            	log.error("ToneSettings :"+e.getMessage());
		            	returnVal.put("error","6");	
		            	 callbackContext.sendPluginResult(new PluginResult(
	      	                          PluginResult.Status.ERROR,returnVal));
		            	}catch(JSONException excp){}
		            }
		        }
	 
}

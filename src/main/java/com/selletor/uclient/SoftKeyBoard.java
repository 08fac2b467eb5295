package com.selletor.uclient;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * uClient java Implementation for Software Keyboard display.
 */
public class SoftKeyBoard extends CordovaPlugin {
    public SoftKeyBoard(){
        
    }
    
    /**
     * showKeyBoard this is Used for Show the Virtual KeyBoard.
     * -------------  API use this   --------------
     * InputMethodManager(AndroidSDK) use for this MEthod.
     */
    public void showKeyBoard()
    {
    	// The keyboard is requested twice against the web view. The first request uses
    	// SHOW_IMPLICIT, which the input method may decline because it marks the request as not
    	// user-initiated. The second uses flags 0, which makes it an explicit request.
    	InputMethodManager  inputManager = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	
    	//Requesting the KeyBoard implicitly.
        inputManager.showSoftInput(this.webView.getView(), InputMethodManager.SHOW_IMPLICIT);
        
      //Requesting the KeyBoard again without flags.
       ((InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
      .showSoftInput(this.webView.getView(), 0);
       
    }
    
    /**
     * alwaysVisibleKeyBoard this is Used for Always Display the Virtual KeyBoard.
     * -------------  API use this   --------------
     * InputMethodManager(AndroidSDK) use for this MEthod.
     */
    public void alwaysVisibleKeyBoard()
    {
    	// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, for example by
    	// hideKeyBoard with flags 0.
    	InputMethodManager  inputManager = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        //Setting the KeyBoard to Always Visible.
    	inputManager.showSoftInput(this.webView.getView(), InputMethodManager.SHOW_FORCED);
        inputManager.showSoftInputFromInputMethod(this.webView.getView().getWindowToken(), InputMethodManager.SHOW_FORCED);
        
        //Forcing the KeyBoard again.
        ((InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
       .showSoftInput(this.webView.getView(),  InputMethodManager.SHOW_FORCED);
         
    }
   
    /** 
     * hideKeyBoard this is Used for HIDE the Virtual KeyBoard.
     * -------------  API use this   --------------
     * InputMethodManager(AndroidSDK) use for this MEthod.
     */
     public void hideKeyBoard()
     {
    	 InputMethodManager inputManager = (InputMethodManager) cordova.getActivity().
                 getSystemService(Context.INPUT_METHOD_SERVICE);
    	 // Flags 0 hide the keyboard however it was shown. HIDE_IMPLICIT_ONLY would leave a forced
    	 // keyboard up.
    	 inputManager.hideSoftInputFromWindow(this.webView.getView().getWindowToken(), 0);
     }
     
     
     /** 
      * isKeyBoardShowing this is Used for to identify is a Virtual KeyBoard Showing or not.
      * -------------  API use this   --------------
      * Logger(uClient) use for this MEthod.
      */
      public boolean isKeyBoardShowing()
      {
    	    //a height gap of more than 100 between root view and web view means the keyboard is up
    	    int chkH = this.webView.getView().getRootView().getHeight() - this.webView.getView().getHeight();
    	    // Example: a root view of 1920 px and a web view of 1200 px give a gap of 720, so the
    	    // result is true. A gap of exactly 100 gives false.
    	    Logger.log("SoftKeyBoard.java", "isKeyBoardShowing"+" result:"+(100<chkH));
    	    return 100<chkH;
      }
      
      /**
       * getDeviceOrientation this is Used from getting current screen orientation of the Device..
       * -------------  API use this   --------------
       * Logger(uClient) use for this MEthod.
       */
      public int getDeviceOrientation()
      {
    	  WindowManager windowManager = (WindowManager)cordova.getActivity().getSystemService(Context.WINDOW_SERVICE);
          DisplayMetrics metrics = new DisplayMetrics();
          windowManager.getDefaultDisplay().getMetrics(metrics);

          // Returns Configuration.orientation as a plain int, for example 1 for portrait or 2 for
          // landscape. This is the value the JS side receives.
          int orientation =cordova.getActivity().getResources().getConfiguration().orientation; // get current orientation

          Logger.log("SoftKeyBoard.java", " getDeviceOrientation"+" result:"+orientation);
          return orientation;
      }
      
      /**
       * Java Script Bridging for KeyBoard Methods
       * 
       * --AlwaysVisible
       * --Show
       * --Hide
       * --isShowing
       * --getDeviceOrientation..
       */ 

     @Override
     public boolean execute(String action, JSONArray args,CallbackContext callbackID) {
          Logger.log("SoftKeyBoard.java", "execute"+":"+action);
          boolean res;
          res = true;
          
          // action must not be null, since equals is called on it.
          if(action.equals("show")){
        	  String pluginResultMessage = "done";
        	  showKeyBoard();
              callbackID.sendPluginResult(new PluginResult(PluginResult.Status.OK, pluginResultMessage));
                                 
          }else if(action.equals("alwaysVisible")){
        	  alwaysVisibleKeyBoard();
        	  callbackID.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        	  
          }else if(action.equals("hide")){
        	  hideKeyBoard();
        	  callbackID.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        	  
          }else if(action.equals("isShowing")){
        	  // isShowing and getDeviceOrientation pass the value itself to JS, as a boolean or an
        	  // int, rather than a status text.
        	  callbackID.sendPluginResult(new PluginResult(PluginResult.Status.OK,isKeyBoardShowing()));
        	  
          }else if(action.equals("getDeviceOrientation")){
        	  callbackID.sendPluginResult(new PluginResult(PluginResult.Status.OK,getDeviceOrientation()));
        	               	  
          }else { 
              // Unknown actions get INVALID_ACTION and also return false. Every known action sends
              // exactly one OK result and returns true.
              callbackID.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
              res = false;
          } 
        
        return res;
     }

}

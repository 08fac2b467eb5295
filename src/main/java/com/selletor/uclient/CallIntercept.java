/*
 * Shows a choice screen for the URI this activity was launched with. withDialer stores a "dialer"
 * preference and sends the URI to the system dialer with ACTION_CALL, while withUCedge passes the
 * same URI on to UCClient.
 */
package com.selletor.uclient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import org.apache.cordova.CordovaActivity;

public class CallIntercept extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.log("CallIntercept" + ">>", "URI: " + getIntent().getData());
		setContentView(R.layout.intercept);
	}
	
	public void withDialer(View v) {
		// The "dialer" flag records that the user chose the system dialer.
		SharedPreferences settings = getSharedPreferences(UCClient.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("dialer", true);
		// commit writes the preference synchronously, before the dialer activity starts.
		editor.commit();

		Logger.log("Inside withDialer", "");
		Intent myIntent = new Intent(Intent.ACTION_CALL);
		myIntent.setData(getIntent().getData());
		startActivity(myIntent);

	}

	public void withUCedge(View v) {
		Logger.log("Inside withUCedge", "");
		Intent myIntent = new Intent(this, UCClient.class);
		myIntent.setData(getIntent().getData());
		startActivity(myIntent);
	}
}

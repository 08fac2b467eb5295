/*
 * Holds per-process values on the Application object: a state string, an integer flag and a
 * temporary registration id, each behind a plain getter and setter.
 */
package com.selletor.uclient;

import android.app.Application;

public class ApplicationState extends Application {
	private String myState;
	private int myFlag;
	private String GCMRegIdTemp;
	
	public String getState() { return myState; }
	public void setState(String s) { myState = s; };
	
	public int getFlag() { return myFlag; }
	public void setFlag(int flag) { myFlag = flag; };	
	
	public String getGCMRegIdTemp() { return GCMRegIdTemp; }
	public void setGCMRegIdTemp(String reg) { GCMRegIdTemp = reg; };

}

package com.selletor.uclient;

import org.apache.cordova.CordovaPlugin;

/**
 * Cordova plugin that owns the softphone agent (MgcoPlsAgent).
 */
public class MegacoManager extends CordovaPlugin {
	private static String licenseMode = null;

	/** The licence mode the front end handed to start; none given counts as "trial". */
	public static String getLicenseMode() {
		return licenseMode != null ? licenseMode : "trial";
	}
}

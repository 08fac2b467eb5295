package com.selletor.uclient;

/**
 * Debug log of the app's plugins and activities, written through log4j under this class's name,
 * so that it reaches logcat and the log file that ConfigureLog4J sets up.
 */
public final class Logger {
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(Logger.class);

	private Logger() {
	}

	public static void log(String tag, String msg) {
		// Tag and message are joined by one space into a single DEBUG record.
		log.debug(tag + " " + msg);
	}
}

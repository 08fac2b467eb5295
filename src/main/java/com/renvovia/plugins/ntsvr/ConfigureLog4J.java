package com.renvovia.plugins.ntsvr;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

import android.os.Environment;
import android.util.Log;

/**
 * Adds log4j appenders to the root logger: one that forwards to logcat and one that writes a
 * rolling log file. Each method adds its appender once; later calls find it by name and do
 * nothing.
 */
public class ConfigureLog4J
{
	/**
	 * Both enable methods look these names up on the root logger, which is how each appender gets
	 * added only once.
	 */
	public static final String LOGCAT_APPENDER_NAME = "LOGCAT";
	public static final String FILE_APPENDER_NAME = "LOGFILE";

	public static final String LOG_FILE_NAME = "ucclient.log";
	public static final String FILE_PATTERN = "%d{ISO8601} [%t] %-5p %c - %m%n";
	/**
	 * In the size form RollingFileAppender parses. With MAX_BACKUP_INDEX 5, disk use is up to six
	 * files of about 1MB each: ucclient.log plus .1 to .5.
	 */
	public static final String MAX_FILE_SIZE = "1MB";
	public static final int MAX_BACKUP_INDEX = 5;

	/**
	 * Writes each event to android.util.Log, tagged with the logger name. ERROR and FATAL go to
	 * Log.e, WARN to Log.w, INFO to Log.i, DEBUG to Log.d and anything lower (TRACE) to Log.v.
	 */
	static class LogCatAppender extends AppenderSkeleton
	{
		@Override
		protected void append(LoggingEvent event)
		{
			String tag = event.getLoggerName();
			// String.valueOf writes a null message as the text "null".
			String msg = String.valueOf(event.getRenderedMessage());
			Throwable tr = (event.getThrowableInformation() != null) ? event.getThrowableInformation().getThrowable() : null;
			int level = event.getLevel().toInt();

			// Checked from the highest level down, so each event takes the first branch its level
			// reaches; the order of the tests matters.
			if (level >= Level.ERROR_INT)
				Log.e(tag, msg, tr);
			else if (level >= Level.WARN_INT)
				Log.w(tag, msg, tr);
			else if (level >= Level.INFO_INT)
				Log.i(tag, msg, tr);
			else if (level >= Level.DEBUG_INT)
				Log.d(tag, msg, tr);
			else
				Log.v(tag, msg, tr);
		}

		@Override
		public void close()
		{
			// Nothing is held open; once closed is set, AppenderSkeleton no longer passes events
			// to append.
			closed = true;
		}

		@Override
		public boolean requiresLayout()
		{
			// The message goes out unformatted; logcat records its own time and level.
			return false;
		}
	}

	/**
	 * Synchronized so two callers cannot both pass the name check and add two appenders.
	 */
	public static synchronized void enableLogCat()
	{
		Logger root = Logger.getRootLogger();
		if (root.getAppender(LOGCAT_APPENDER_NAME) != null)
			return;

		LogCatAppender appender = new LogCatAppender();
		appender.setName(LOGCAT_APPENDER_NAME);
		root.addAppender(appender);
	}

	/**
	 * Writes "ucclient.log" in the external storage directory, the folder LogCollection reads, and
	 * rolls it over at MAX_FILE_SIZE keeping MAX_BACKUP_INDEX older copies (ucclient.log.1, ...).
	 * @throws IOException if the folder is unavailable, cannot be created or written, or the file
	 * cannot be opened; no appender is added then.
	 */
	public static synchronized void enableLogFile() throws IOException
	{
		Logger root = Logger.getRootLogger();
		if (root.getAppender(FILE_APPENDER_NAME) != null)
			return;

		RollingFileAppender appender;
		try
		{
			File dir = Environment.getExternalStorageDirectory();
			if (dir == null)
				throw new IOException("External storage directory unavailable");
			// isDirectory is tested first because mkdirs returns false for a folder that already
			// exists.
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("Cannot create " + dir.getAbsolutePath());
			if (!dir.canWrite())
				throw new IOException("Cannot write to " + dir.getAbsolutePath());

			File file = new File(dir, LOG_FILE_NAME);
			// true appends to an existing log instead of truncating it at each start.
			appender = new RollingFileAppender(new PatternLayout(FILE_PATTERN), file.getAbsolutePath(), true);
		}
		catch (SecurityException ex)
		{
			// Turned into IOException so that callers handle every failure to open the log the
			// same way.
			throw new IOException("No access to the log folder", ex);
		}
		appender.setMaxFileSize(MAX_FILE_SIZE);
		appender.setMaxBackupIndex(MAX_BACKUP_INDEX);
		appender.setName(FILE_APPENDER_NAME);
		root.addAppender(appender);
	}
}

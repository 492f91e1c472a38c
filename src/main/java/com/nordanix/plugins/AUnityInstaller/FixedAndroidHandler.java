/*
 * Formats each loggable record, or takes its raw message, and maps its level onto an Android
 * priority; flush and close do nothing because publish writes straight through.
 */
package com.nordanix.plugins.AUnityInstaller;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Publishes java.util.logging records to android.util.Log, tagged with the logger's name.
 */
public class FixedAndroidHandler extends Handler {
	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		// Without a formatter, the raw message is logged with its parameters left unsubstituted.
		String message = getFormatter() != null ? getFormatter().format(record) : record.getMessage();
		Log.println(getPriority(record.getLevel()), String.valueOf(record.getLoggerName()), message);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	/**
	 * Thresholds go by intValue: CONFIG (700) is below INFO (800) but at least FINE (500), so it
	 * logs as DEBUG, while FINER (400) logs as VERBOSE.
	 */
	private static int getPriority(Level level) {
		int value = level.intValue();
		if (value >= Level.SEVERE.intValue()) {
			return Log.ERROR;
		} else if (value >= Level.WARNING.intValue()) {
			return Log.WARN;
		} else if (value >= Level.INFO.intValue()) {
			return Log.INFO;
		} else if (value >= Level.FINE.intValue()) {
			return Log.DEBUG;
		}
		return Log.VERBOSE;
	}
}

/*
 * Static logging aliases over TLogger. debug and log call d, info calls i, warn calls w and error
 * calls e, passing the tag, message and optional throwable unchanged.
 */
package com.tencent.android.talk.log;

import com.tencent.android.talk.logging.TLogger;

/**
 * The logger under the names that 003's classes call; every line goes through TLogger.
 */
public class Logger extends TLogger {

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable tr) {
		d(tag, msg, tr);
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		w(tag, msg);
	}

	public static void error(String tag, String msg) {
		e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable tr) {
		e(tag, msg, tr);
	}

	public static void log(String tag, String msg) {
		// Same as debug: the same level and the same arguments.
		d(tag, msg);
	}

	public static void log(String tag, String msg, Throwable tr) {
		d(tag, msg, tr);
	}
}

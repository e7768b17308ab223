package com.dorvavo.magclonerreader.utils;

import android.util.Log;

/**
 * Writes to the Android log. log is the information level.
 */
public class Logger {

	public static void log(String tag, String message) {
		Log.i(tag, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}

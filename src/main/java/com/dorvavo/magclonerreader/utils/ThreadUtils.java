package com.dorvavo.magclonerreader.utils;

import android.content.Context;

public class ThreadUtils {

	/**
	 * The number of processor cores the device offers.
	 */
	public static int getThreadCount(Context context) {
		return Runtime.getRuntime().availableProcessors();
	}
}

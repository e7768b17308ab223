/*
 * Static checks of the running platform's API level against fixed release codes.
 */
package com.dorvavo.magclonerreader.utils;

import android.os.Build;

public class AndroidVersion {

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}

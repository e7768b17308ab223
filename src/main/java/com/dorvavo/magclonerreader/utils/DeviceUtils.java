package com.dorvavo.magclonerreader.utils;

import android.app.ActivityOptions;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.analytics.PreviewController;

/**
 * What the device is and can do: connection, screen, store and custom edition support.
 */
public class DeviceUtils {

	/** Page quality to download: HIGHRES pages are the retina files. */
	public enum Quality {
		LOWRES, HIGHRES
	}

	/** Screen density as the reader sizes its page bitmaps. */
	public enum DensityBucket {
		LOWRES, HIGHRES
	}

	/** Custom (phone) editions: NONE when this build does not offer them. */
	public enum CustomMode {
		NONE, PHONE, TABLET
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Kindle Fire and other Amazon devices, which buy through Amazon. */
	public static boolean isAmazonDevice(Context context) {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** A tablet has a smallest screen width of 600dp or more. */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static Quality getQuality(Context context) {
		return isHighDensity(context) ? Quality.HIGHRES : Quality.LOWRES;
	}

	public static DensityBucket getDensity(Context context) {
		return isHighDensity(context) ? DensityBucket.HIGHRES : DensityBucket.LOWRES;
	}

	private static boolean isHighDensity(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
	}

	public static CustomMode getCustomMode(Context context) {
		if (!context.getResources().getBoolean(R.bool.app_custom_editions)) {
			return CustomMode.NONE;
		}
		return isTablet(context) ? CustomMode.TABLET : CustomMode.PHONE;
	}

	/** Whether subscription plans keep the names the store gives them. */
	public static boolean usesStoreSubscriptionNames(Context context) {
		return context.getResources().getBoolean(R.bool.app_store_subscription_names);
	}

	/** Options that let the started activity scale up from the view. */
	public static Bundle makeTransitionBundle(View view) {
		return ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
	}

	public static PreviewController getPreviewController(Context context) {
		return PreviewController.getInstance(context);
	}
}

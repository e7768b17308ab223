package com.dorvavo.magclonerreader.network.request;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Scanner;

/**
 * Base of the Volley clients of the store service: queue, host, common URL parameters, and the
 * last reply body of every URL, kept on disk and served by CachedFetchTask.
 */
public abstract class CachingApiClient {
	/** Default SharedPreferences key of the service host (e.g. "http://127.0.0.1:8080"); unset keeps the built-in host. */
	public static final String HOST_SETTING = "service_host";
	/** Default SharedPreferences key of the Amazon user id. */
	public static final String AMAZON_ID_SETTING = "amazon_user_id";
	protected static final int STORE_ID = 11;

	protected RequestQueue requestQueue;
	protected String baseUrl;
	/** One long attempt and no retry, so a purchase is never sent twice; without retries and backoff it keeps no state, so requests share it. */
	protected RetryPolicy retryPolicy = new DefaultRetryPolicy(30000, 0, 0f);

	protected int getStoreId(Context context) {
		return STORE_ID;
	}

	protected String getPlatform(Context context) {
		return DeviceUtils.isAmazonDevice(context) ? "amazon" : "android";
	}

	/** Never null: "" when unknown. */
	protected String getAmazonId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(AMAZON_ID_SETTING, "");
	}

	/** Never null: "" when unknown. */
	protected String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	protected String getExtraParams() {
		return "&lang=" + Locale.getDefault().getLanguage();
	}

	private static File bodyFile(Context context, String url) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
		File dir = new File(context.getCacheDir(), "api");
		dir.mkdirs();
		return new File(dir, new BigInteger(1, digest).toString(16));
	}

	/** Keeps the reply body of url for CachedFetchTask. */
	protected static void storeBody(Context context, String url, String body) {
		try (FileOutputStream out = new FileOutputStream(bodyFile(context, url))) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The kept reply body of url, or null. */
	protected static String readBody(Context context, String url) {
		try (Scanner in = new Scanner(bodyFile(context, url), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		} catch (Exception e) {
			return null;
		}
	}

	/** Serves the kept reply of a URL; with none (or an unreadable one) it asks the network. */
	protected class CachedFetchTask<T> extends AsyncTask<Void, Void, T> {
		private final Context context;
		private final String url;
		private final Listener<T> listener;
		private final Class<T> cls;
		private final ErrorListener errorListener;

		public CachedFetchTask(Context context, String url, Listener<T> listener, Class<T> cls, ErrorListener errorListener) {
			this.context = context.getApplicationContext();
			this.url = url;
			this.listener = listener;
			this.cls = cls;
			this.errorListener = errorListener;
		}

		@Override
		protected T doInBackground(Void... params) {
			String body = readBody(context, url);
			try {
				return body == null ? null : new Gson().fromJson(body, cls);
			} catch (RuntimeException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(T result) {
			if (result == null) {
				requestQueue.add(new JsonRequest<T>(url, cls, null, listener, errorListener, context, false));
			} else if (listener != null) {
				listener.onResponse(result);
			}
		}
	}
}

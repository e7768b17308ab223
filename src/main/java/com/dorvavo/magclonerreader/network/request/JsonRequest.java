/*
 * Volley request that turns a reply body into an object of the given class with gson and keeps
 * that body on disk. The two public constructors make a GET, set Volley's HTTP-cache flag and
 * optionally a retry policy; the protected one takes any method and is what PostRequest uses.
 * parseNetworkResponse runs on Volley's worker thread: it decodes, parses and stores the body.
 * deliverResponse then hands the result to the listener on the main thread.
 */
package com.dorvavo.magclonerreader.network.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.util.Map;

/**
 * GET whose JSON reply gson parses into the given class. Every parsed body is kept under its URL
 * for CachingApiClient.CachedFetchTask. Either listener may be null.
 */
public class JsonRequest<T> extends Request<T> {
	private static final Gson GSON = new Gson();
	private final Class<T> cls;
	private final Map<String, String> headers;
	private final Listener<T> listener;
	private final Context context;

	/** noHttpCache: the reply is not taken from, nor put in, Volley's HTTP cache. */
	public JsonRequest(String url, Class<T> cls, Map<String, String> headers, Listener<T> listener, ErrorListener errorListener,
			Context context, boolean noHttpCache) {
		this(Method.GET, url, cls, headers, listener, errorListener, context);
		setShouldCache(!noHttpCache);
	}

	public JsonRequest(String url, Class<T> cls, Map<String, String> headers, Listener<T> listener, ErrorListener errorListener,
			Context context, boolean noHttpCache, RetryPolicy retryPolicy) {
		// Chains to the GET constructor first, so the cache flag is already set; the given policy
		// then replaces Volley's default one.
		this(url, cls, headers, listener, errorListener, context, noHttpCache);
		setRetryPolicy(retryPolicy);
	}

	/** context null: the body is not kept. */
	protected JsonRequest(int method, String url, Class<T> cls, Map<String, String> headers, Listener<T> listener,
			ErrorListener errorListener, Context context) {
		super(method, url, errorListener);
		this.cls = cls;
		this.headers = headers;
		this.listener = listener;
		this.context = context == null ? null : context.getApplicationContext();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// With no headers given, Volley's default headers are sent.
		return headers != null ? headers : super.getHeaders();
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the reply's Content-Type header, with UTF-8 when none is
			// named.
			String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			T result = GSON.fromJson(body, cls);
			// The body is stored only after gson parsed it without throwing, so a reply that
			// cannot be parsed never replaces the kept one.
			if (context != null) {
				CachingApiClient.storeBody(context, getUrl(), body);
			}
			// The cache headers are used by Volley's HTTP cache only when the request allows
			// caching.
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Any failure, whether decoding or JSON, reaches the error listener as a ParseError.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}
}

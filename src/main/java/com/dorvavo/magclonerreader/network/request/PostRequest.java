package com.dorvavo.magclonerreader.network.request;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/** POST of an object as JSON; the JSON reply is parsed into the given class. */
public class PostRequest<T> extends JsonRequest<T> {
	private final Object body;

	public PostRequest(String url, Class<T> cls, Object body, Listener<T> listener, ErrorListener errorListener) {
		super(Method.POST, url, cls, null, listener, errorListener, null);
		this.body = body;
		setShouldCache(false);
	}

	@Override
	public String getBodyContentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	public byte[] getBody() {
		return new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
	}
}

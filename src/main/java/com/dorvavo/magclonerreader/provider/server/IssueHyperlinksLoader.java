package com.dorvavo.magclonerreader.provider.server;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.Volley;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.account.AccountUtils.UserDetails;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;
import com.dorvavo.magclonerreader.network.request.JsonRequest;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Client of the store service for the issues of a title and the hyperlinks (pickers) of an issue.
 */
public class IssueHyperlinksLoader extends CachingApiClient {
	private static final String SERVICE_HOST = "https://appservice.example";
	private static final String ISSUES_PATH = "/GetIssues/GetIssues?storeid=";
	private static final String HYPERLINKS_PATH = "/GetIssueHyperlinks/GetIssueHyperlinks?issueId=";

	private static IssueHyperlinksLoader sInstance = null;

	public static IssueHyperlinksLoader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new IssueHyperlinksLoader(context.getApplicationContext());
		}
		return sInstance;
	}

	protected IssueHyperlinksLoader(Context context) {
		requestQueue = Volley.newRequestQueue(context);
		baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(HOST_SETTING, SERVICE_HOST);
	}

	/**
	 * The issues of a title as the signed-in user sees them (price tiers). Served from the last
	 * reply unless forceReload; listeners may be null (prefetch).
	 */
	public void getIssues(Context context, Magazine magazine, Listener<GetIssues> listener, ErrorListener errorListener,
			boolean forceReload) {
		UserDetails ua = AccountUtils.getUserDetails(context);
		String url = baseUrl + ISSUES_PATH + getStoreId(context) + "&titleGuid=" + Uri.encode(magazine.Guid)
				+ "&userGuid=" + ua.userGuid + "&platform=" + getPlatform(context);
		if (forceReload) {
			requestQueue.add(new JsonRequest<GetIssues>(url, GetIssues.class, null, listener, errorListener, context, true));
		} else {
			new CachedFetchTask<GetIssues>(context, url, listener, GetIssues.class, errorListener).execute();
		}
	}

	/**
	 * The hyperlinks of an issue; from the last reply when cache and refresh is false, otherwise
	 * from the network.
	 */
	public void loadHyperlinks(Context context, Issue issue, Listener<GetIssueHyperlinks> listener, ErrorListener errorListener,
			boolean cache, boolean refresh) {
		String url = baseUrl + HYPERLINKS_PATH + issue.Id;
		if (cache && !refresh) {
			new CachedFetchTask<GetIssueHyperlinks>(context, url, listener, GetIssueHyperlinks.class, errorListener).execute();
		} else {
			requestQueue.add(new JsonRequest<GetIssueHyperlinks>(url, GetIssueHyperlinks.class, null, listener, errorListener, context, true));
		}
	}

	/**
	 * Synchronous form of loadHyperlinks, for worker threads; null on failure. With cache, a kept
	 * reply is used first.
	 */
	public GetIssueHyperlinks getIssueHyperlinks(Context context, Issue issue, boolean cache) {
		String url = baseUrl + HYPERLINKS_PATH + issue.Id;
		String body = cache ? readBody(context, url) : null;
		try {
			if (body == null) {
				try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
					body = s.useDelimiter("\\A").next();
				}
				storeBody(context, url, body);
			}
			return new Gson().fromJson(body, GetIssueHyperlinks.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

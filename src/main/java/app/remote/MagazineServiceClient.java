/*
 * Builds query-string URLs for a remote magazine store service and queues them as Volley requests,
 * passing each parsed reply to the caller's Listener or ErrorListener. getInstance keeps one
 * shared client, built from the application context, which owns the request queue and a base URL
 * chosen by app type and then replaceable by a saved preference. Account, sign-in and purchase
 * calls read device or user identifiers through AccountUtils, DeviceUtils and the inherited id
 * helpers, and mostly go straight to the network. Passwords and referral data travel as POST
 * bodies. Many catalogue fetches choose between a live request and a CachedFetchTask using the
 * caller's cache flag, network availability and a per-URL 24-hour timestamp kept by
 * isCacheExpired.
 */
package app.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.Volley;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.account.AccountUtils.UserDetails;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetCategoryRecommended;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetMagazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetPMPointsData;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetPromotions;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetRecommendedTitles;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetStoreCategories;
import com.dorvavo.magclonerreader.datamodel.post.ReferralData;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.datamodel.v5.GetPrintSubs;
import com.dorvavo.magclonerreader.datamodel.v5.GetPublisherTitles;
import com.dorvavo.magclonerreader.datamodel.v5.PurchaseIssueResponse;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;
import com.dorvavo.magclonerreader.network.request.JsonRequest;
import com.dorvavo.magclonerreader.network.request.PostRequest;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;

/**
 * Relies on the inherited requestQueue, baseUrl, retryPolicy, STORE_ID and HOST_SETTING members
 * and the getStoreId, getPlatform, getAndroidId, getAmazonId and getExtraParams helpers. Every
 * method returns void and reports only through the listeners it is given, and some methods return
 * without calling either listener.
 */
public class MagazineServiceClient extends CachingApiClient {
	private static final String REAL_SERVICE_HOST = "https://appservice.example";
	private static final String TEST_SERVICE_HOST = "https://appservice.example";

	// API paths.

	private static final String ANDROID_ISSUE_PURCHASE_PATH = "/AndroidPurchase/IssuePurchase?userGuid=";
	/**
	 * Every path constant except REFERRAL_LINK_PATH ends with its first query key and '=', so
	 * callers append that value directly and add any further parameters with '&'.
	 */
	private static final String ANDROID_AUTO_RENEWABLE_SUBSCRIPTION_PATH = "/createsubscription/CreateAndroidAutoRenewableSubscription2?userGuid=";
	private static final String ANDROID_CREDIT_SUBSCRIPTION_PATH = "/createsubscription/CreateAndroidCreditBaseSubscription?userGuid=";
	private static final String AMAZON_ISSUE_PURCHASE_PATH = "/amazonpurchase/issuepurchase?loginstoreid=";
	private static final String AMAZON_SUBSCRIPTION_PATH = "/amazonpurchase/createsubscription?loginstoreid=";

	private static final String PUBLISHER_TITLES_PATH = "/GetPublisherInfo/GetPublisherTitlesInfo?titleguid=";
	private static final String PRINT_SUBSCRIPTION_PATH = "/getsubscriptioninfo/getprintsubscriptioninfo?titleGuid=";
	private static final String CATEGORIES_PATH = "/getcategories/getcategories?storeid=";
	private static final String SUBCATEGORY_TITLES_PATH = "/gettitlesforsubcategory/gettitlesforsubcategory?storeid=";
	private static final String TOP_CATEGORY_ISSUES_PATH = "/getcategories/GetTopCategoryIssues?storeid=";
	private static final String TOP_ISSUES_PATH = "/GetTopIssues/GetTopIssues?storeid=";
	private static final String TOP_SUBSCRIPTIONS_PATH = "/GetTopsubscriptions/GetTopsubscriptions?storeid=";
	private static final String LATEST_ISSUES_PATH = "/getlatestissues/getlatestissues?storeid=";
	private static final String LATEST_CATEGORY_ISSUES_PATH = "/GetCategories/GetLatestCategoryIssues?StoreId=";
	private static final String RECOMMENDED_CATEGORY_PATH = "/getcategories/getcategoryrecommended?storeid=";
	private static final String MAGAZINE_OF_THE_DAY_PATH = "/getmagoftheday/getmagoftheday?storeid=";
	private static final String FEATURED_ISSUES_PATH = "/GetIssues/GetFeaturedIssues?storeid=";
	private static final String SEARCH_PATH = "/search/search?storeid=";

	private static final String PROMOTIONS_PATH = "/getpmpromotions/getpmpromotions?storeid=";
	private static final String CROSS_PROMOTIONS_PATH = "/GetCrossPromotions/GetRandomTitlesFromTitleSubCategory?storeid=";
	private static final String USER_TITLES_PATH = "/getallusertitles/getallusertitles?storeid=";
	private static final String USER_LATEST_ISSUES_PATH = "/GetLatestIssues/GetUserLatestIssues?storeid=";
	private static final String RECOMMENDED_USER_TITLES_PATH = "/GetIssues/GetRecommendedUserTitles?storeid=";
	private static final String POINT_BALANCE_PATH = "/Points/GetUserPointBalance?userGuid=";
	private static final String PENDING_POINTS_PATH = "/Points/GetUserPendingPoints?userGuid=";
	private static final String COMPLIMENTARY_ISSUES_PATH = "/GetComplimentaryIssues/GetRegistrationComplimentaryIssues?storeid=";
	private static final String IS_USER_PATH = "/login/IsAnUser?storeid=";
	private static final String GIFT_CODE_PATH = "/Gifts/UseGiftCode?storeid=";
	private static final String GIFT_CODE_PM_PATH = "/Gifts/UseGiftCodePM?storeid=";
	private static final String REFERRAL_LINK_PATH = "/Android/SendReferralLink";
	private static final String REGISTER_DEVICE_PATH = "/Android/RegisterDevice?registrationId=";

	// Get subscriptions.
	private static final String SUBSCRIPTION_INFO_PATH = "/GetSubscriptionInfo/GetSubscriptionInfo?titleGuid=";


	/**
	 * The value after appname and the missingiaps list are both percent-encoded by URLEncoder in
	 * reportMissingInAppPurchases, not by Uri.encode as in the other builders.
	 */
	private static final String MISSING_IN_APP_PATH = "/amazon/missinginapp?appname=";
	
	private static final String ANDROID_ID_SIGN_IN_PATH = "/Android/AndroidIdSignIn?loginstoreid=";
	private static final String ANDROID_ANON_REGISTER_PATH = "/android/RegisterAnonAndroidUser?loginstoreid=";
	private static final String ANDROID_LINK_ACCOUNTS_PATH = "/android/androidLinkAccounts?loginstoreid=";
	private static final String ANDROID_REGISTER_PATH = "/Android/AndroidRegister?loginstoreid=";
	private static final String USER_OPT_IN_PATH = "/UserOptIn/UserOptInAndroid?userGuid=";

	private static final String AMAZON_ID_SIGN_IN_PATH = "/Amazon/AmazonIdSignIn?loginstoreid=";
	private static final String AMAZON_REGISTER_PATH = "/Amazon/AmazonRegister?loginstoreid=";
	private static final String AMAZON_LINK_ACCOUNTS_PATH = "/Amazon/AmazonLinkAccounts?loginstoreid=";
	private static final String AMAZON_ANON_REGISTER_PATH = "/amazon/RegisterAnonAmazonUser?loginstoreid=";

	private static final String LOGIN_PM_PATH = "/Login/LoginPmAndroid?storeid=";
	private static final String LOGIN_PROOFING_PATH = "/Login/LoginProofingApp?storeid=";

	private static final String SUBSCRIPTION_CREDIT_PURCHASE_PATH = "/SubscriptionCreditPurchase/SubscriptionCreditPurchase?userGuid=";
	private static final String FREE_APPLE_PURCHASE_PATH = "/Purchase/CreateFreeAppleUserPurchase?userGuid=";

	/**
	 * Written only by getInstance; once set it is never cleared, so the host and queue chosen on
	 * first use stay for the life of the process.
	 */
	private static MagazineServiceClient sInstance = null;

	/**
	 * Only the first call's context is used; later calls ignore the argument and return the
	 * existing instance. The application context is stored so the client does not hold on to an
	 * Activity.
	 */
	public static MagazineServiceClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MagazineServiceClient(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Protected, so code outside the package and its subclasses reaches the client through
	 * getInstance.
	 */
	protected MagazineServiceClient(Context context) {
		requestQueue = Volley.newRequestQueue(context);
		if (AppUtils.isStoreApp(context)) {
			baseUrl = REAL_SERVICE_HOST;
		} else {
			baseUrl = TEST_SERVICE_HOST;
		}
		// A stored HOST_SETTING value takes precedence over the host picked above. getString
		// returns the default when the key is absent, so with no saved setting baseUrl stays as
		// chosen by isStoreApp.
		baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(HOST_SETTING, baseUrl);
	}

	/**
	 * Fetch information for a magazine.
	 * 
	 * @param context
	 * @param titleGuid
	 * @param listener
	 * @param errorListener
	 */
	public void fetchPublisherTitles(Context context, String titleGuid, Listener<GetPublisherTitles> listener, ErrorListener errorListener) {
		// Never cached and needs no signed-in user; titleGuid is appended as given, without
		// encoding.
		String url = baseUrl + PUBLISHER_TITLES_PATH + titleGuid;
		requestQueue.add(new JsonRequest<GetPublisherTitles>(url, GetPublisherTitles.class, null, listener, errorListener, context, false));
	}

	/**
	 * Get the details of available print subscriptions.
	 * 
	 * @param context
	 * @param titleGuid
	 * @param listener
	 * @param errorListener
	 */
	public void fetchPrintSubscriptions(Context context, String titleGuid, Listener<GetPrintSubs> listener, ErrorListener errorListener) {
		String url = baseUrl + PRINT_SUBSCRIPTION_PATH + titleGuid;
		requestQueue.add(new JsonRequest<GetPrintSubs>(url, GetPrintSubs.class, null, listener, errorListener, context, false));
	}

	/**
	 * Fetch the user subscriptions.
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 */
	public void fetchSubscriptions(Context context, Magazine magazine, Listener<GetSubscriptions> listener, ErrorListener errorListener,
			boolean cache) {

		// With no signed-in user the method returns before building the URL, and neither listener
		// is called. The magazine must be non-null because its Guid is read for the URL.
		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}

		String userGuid = ua.userGuid;
		String url = baseUrl
				+ SUBSCRIPTION_INFO_PATH
				+ magazine.Guid
				+ "&storeid="
				+ getStoreId(context)
				+ "&userGuid="
				+ userGuid
				+ "&platform="
				+ getPlatform(context);
		
		// Only two paths here: a live request when the caller asks for fresh data and the device
		// is online, otherwise the stored copy. Unlike the other fetches there is no
		// isCacheExpired check, so cache=false always goes to CachedFetchTask.
		if (cache && DeviceUtils.isNetworkAvailable(context))
		{
			requestQueue.add(new JsonRequest<GetSubscriptions>(url, GetSubscriptions.class, null, listener, errorListener, context, true));
		}
		else
		{
			new CachedFetchTask<GetSubscriptions>(context, url, listener, GetSubscriptions.class, errorListener).execute();
		}
	}



	/**
	 * Chooses the identifier by device type: the isAmazonDevice branch sends getAmazonId plus the
	 * app package name, the other branch sends getAndroidId. Both go through the shared
	 * retryPolicy.
	 */
	public void signIn(Context context, Listener<GetLogin> listener, ErrorListener errorListener) {
		// A null context is reported as onErrorResponse(null), so the error listener must accept a
		// null error, and it must itself be non-null or this line throws.
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}
		String url;

		if (DeviceUtils.isAmazonDevice(context)) {
			url = baseUrl + AMAZON_ID_SIGN_IN_PATH + getStoreId(context)
					+ "&amazonId=" + getAmazonId(context) + "&appPackage=" + context.getPackageName();
		} else {
			url = baseUrl + ANDROID_ID_SIGN_IN_PATH + getStoreId(context)
					+ "&androidid=" + getAndroidId(context);
		}

		requestQueue.add(new JsonRequest<GetLogin>(url, GetLogin.class, null, listener, errorListener, context, true,retryPolicy));
	}

	/**
	 * Always labels the device as android and identifies it only by getAndroidId; there is no
	 * device-type switch as in signIn.
	 */
	public void registerAnonAndroidUser(Context context, Listener<GetLogin> listener, ErrorListener errorListener) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}
		String url;


		url = baseUrl + ANDROID_ANON_REGISTER_PATH + getStoreId(context)
				+ "&androidid=" + getAndroidId(context) + "&device=" + "android";

		requestQueue.add(new JsonRequest<GetLogin>(url, GetLogin.class, null, listener,
				errorListener, context, true,retryPolicy));
	}

	/**
	 * The email is percent-encoded because it can hold '+' and '@'. The device identifier is
	 * chosen the same way as in signIn.
	 */
	public void linkAccounts(Context context, String email,
							 Listener<BaseJsonResponse> listener, ErrorListener errorListener) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}
		String url;

		if (DeviceUtils.isAmazonDevice(context)) {
			url = baseUrl + AMAZON_LINK_ACCOUNTS_PATH + getStoreId(context) + "&email=" + Uri.encode(email)
					+ "&" + "amazonid=" + getAmazonId(context) + "&apppackage=" + context.getPackageName();
		} else {
			url = baseUrl + ANDROID_LINK_ACCOUNTS_PATH + getStoreId(context) + "&email=" + Uri.encode(email) + "&androidid=" + getAndroidId(context);
		}

		requestQueue.add(new JsonRequest<BaseJsonResponse>(url, BaseJsonResponse.class, null, listener, errorListener, context, true,retryPolicy));
	}

	/**
	 * Fails early with onErrorResponse(null) when the identifier for the current device type is
	 * empty, so no request is sent without one. Names and email are Uri-encoded, and the opt-in
	 * flags are written as true or false.
	 */
	public void registerUser(Context context, String firstName, String lastName,
							 String email, String internalPlainPassword, boolean optIn,
							 boolean partnerOptIn,
							 Listener<BaseJsonResponse> listener, ErrorListener errorListener) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}
		String url;

		if (DeviceUtils.isAmazonDevice(context)) {


			// getAmazonId is called again when the URL is built below, so both calls are expected
			// to return the same value.
			if (getAmazonId(context).equals("")) {
				errorListener.onErrorResponse(null);
				return;
			}
			url = baseUrl + AMAZON_REGISTER_PATH + getStoreId(context)
					+ "&firstname=" + Uri.encode(firstName) +
					"&lastname=" + Uri.encode(lastName) +
					"&email=" + Uri.encode(email) +
					"&optIn=" + optIn +
					"&partnerOptIn=" + partnerOptIn +
					"&amazonid=" + getAmazonId(context) +
					"&apppackage=" + context.getPackageName();
		} else {

			if (getAndroidId(context).equals("")) {
				errorListener.onErrorResponse(null);
				return;
			}

			url = baseUrl + ANDROID_REGISTER_PATH + getStoreId(context) +
					"&firstname=" + Uri.encode(firstName) +
					"&lastname=" + Uri.encode(lastName) +
					"&email=" + Uri.encode(email) +
					"&optIn=" + optIn +
					"&partnerOptIn=" + partnerOptIn +
					"&androidId=" + getAndroidId(context);
		}

		// The password goes in the POST body, never in the URL.
		requestQueue.add(new PostRequest<BaseJsonResponse>(url, BaseJsonResponse.class, Collections.singletonMap("password", internalPlainPassword), listener,
				errorListener).setRetryPolicy(retryPolicy));
	}

	/**
	 * Unlike registerAnonAndroidUser it parses the reply as BaseJsonResponse and adds the app
	 * package name; it does not check isAmazonDevice before calling getAmazonId.
	 */
	public void registerAnonAmazonUser(Context context,
									   Listener<BaseJsonResponse> listener, ErrorListener errorListener) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}
		String url;

		String appPackage = context.getPackageName();
		url = baseUrl + AMAZON_ANON_REGISTER_PATH + getStoreId(context)
				+ "&" + "amazonid=" + getAmazonId(context) + "&" + "device=" + "android"
				+ "&appPackage=" + appPackage;

		requestQueue.add(new JsonRequest<BaseJsonResponse>(url, BaseJsonResponse.class, null, listener,
				errorListener, context, true,retryPolicy));
	}

	/**
	 * Performs an opt-in on the user for messaging.
	 * The response is ignored.
	 * 
	 * @param context
	 * @param isOptIn
	 */
	public void optInUser(Context context, String registrationId,
	                      boolean isOptIn, boolean isPartnerOptIn) {
		if (context == null) {
			return;
		}

		// The title id comes from an app string resource, not from a caller argument, so every
		// opt-in from this build names the same title.
		String titleGuid = context.getString(R.string.title_id);

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}
		String userGuid = ua.userGuid;

		// The booleans become 1 or 0 here, while other methods write true or false. registrationId
		// is appended without encoding.
		String url = baseUrl + USER_OPT_IN_PATH + userGuid
				+ "&registrationId=" + registrationId + "&platform="
				+ getPlatform(context) + "&titleGuid=" + titleGuid
				+ "&optin=" + (isOptIn ? "1" : "0")
				+ "&partnerOptIn=" + (isPartnerOptIn ? "1" : "0");
		// Null listeners mean the result and any failure are dropped, as the method comment says.
		requestQueue.add(new JsonRequest<BaseJsonResponse>(url, BaseJsonResponse.class, null, null, null, context, true));
	}

	/**
	 * Returns onErrorResponse(null) for a null context; otherwise exactly one of two login paths
	 * is used, chosen by isProofingApp.
	 */
	public void logIn(Context context, String email, String password,
			Listener<GetLogin> listener, ErrorListener errorListener) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}
		String url;

		// The proofing-app branch adds a fixed titleGuid parameter that the other branch does not
		// send.
		if (AppUtils.isProofingApp(context)) {
			url = baseUrl + LOGIN_PROOFING_PATH + getStoreId(context)
					+ "&email=" + Uri.encode(email) + "&titleGuid=1916";
		} else {
			url = baseUrl + LOGIN_PM_PATH + getStoreId(context)
					+ "&email=" + Uri.encode(email);
		}

		// The password goes in the POST body, never in the URL.
		requestQueue.add(new PostRequest<GetLogin>(url, GetLogin.class, Collections.singletonMap("password", password), listener, errorListener).setRetryPolicy(retryPolicy));
	}

	/**
	 * Purchase out the credit issue on mvc service.
	 *
	 * @param context
	 * @param issueId
	 * @param listener
	 * @param errorListener
	 */
	public void purchaseCreditIssue(Context context, int issueId,
			Listener<PurchaseIssueResponse> listener, ErrorListener errorListener) {
		// Missing user details end the call silently, so a caller waiting on the purchase listener
		// gets no callback in that case; the same holds for the purchase methods that follow.
		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}

		String userId = ua.userGuid;

		String url = baseUrl + SUBSCRIPTION_CREDIT_PURCHASE_PATH + userId
				+ "&issueId=" + issueId
				+ "&platform=" + getPlatform(context);
		requestQueue.add(new JsonRequest<PurchaseIssueResponse>(url, PurchaseIssueResponse.class, null, listener, errorListener, context, true,retryPolicy));
	}

	/**
	 * Purchase out an Apple free issue on MVC Service.
	 * @param context
	 * @param issueId
	 * @param listener
	 * @param errorListener
     */
	public void purchaseFreeAppleIssue(Context context, int issueId,
							 Listener<PurchaseIssueResponse> listener, ErrorListener errorListener) {
		// Built the same way as purchaseCreditIssue and differs only in the path, so both take an
		// int issueId and the user's guid.
		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}

		String userId = ua.userGuid;

		String url = baseUrl + FREE_APPLE_PURCHASE_PATH + userId
				+ "&issueId=" + issueId
				+ "&platform=" + getPlatform(context);
		requestQueue.add(new JsonRequest<PurchaseIssueResponse>(url, PurchaseIssueResponse.class, null, listener, errorListener, context, true,retryPolicy));
	}

	/**
	 * Sends a store purchase record and its signature for the server to record. Both go in the
	 * query string and are Uri-encoded, because JSON text contains quotes, braces, colons and
	 * commas.
	 */
	public void verifyIssuePurchase(Context context, String iap,
			String signature, Listener<PurchaseIssueResponse> listener,
			ErrorListener errorListener) {

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}

		String userId = ua.userGuid;

		// getExtraParams is appended last, so whatever it returns must begin with '&' or be empty
		// for the query to stay well formed.
		String url = baseUrl + ANDROID_ISSUE_PURCHASE_PATH + userId
				+ "&jsonData=" + Uri.encode(iap)
				+ "&signature=" + Uri.encode(signature)
				+ "&platform=" + getPlatform(context)
				+ "&storeid=" + getStoreId(context) + getExtraParams();

		requestQueue.add(new JsonRequest<PurchaseIssueResponse>(url, PurchaseIssueResponse.class, null, listener, errorListener, context, true,retryPolicy));

	}

	/**
	 * All values are appended as given, with only userGuid taken from the stored account, and
	 * getExtraParams is added at the end.
	 */
	public void createAutoRenewableSubscription(Context context,
                                                String titleStoreSubscriptionId, String purchaseTransactionId,
                                                String subToken, String packageName, String subName,
                                                Listener<BaseJsonResponse> listener, ErrorListener errorListener) {
		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}

		String userId = ua.userGuid;

		// titleStoreSubscriptionId is a String here but an int in createCreditSubscription; both
		// are written into the same titleSubscriptionId query key.
		String url = baseUrl + ANDROID_AUTO_RENEWABLE_SUBSCRIPTION_PATH
				+ userId
				+ "&titleSubscriptionId=" + titleStoreSubscriptionId
				+ "&storeid=" + getStoreId(context)
				+ "&platform=" + getPlatform(context)
				+ "&transactionid=" + purchaseTransactionId
				+ "&subToken=" + subToken
				+ "&packagename=" + packageName
				+ "&subname=" + subName + getExtraParams();

		requestQueue.add(new JsonRequest<BaseJsonResponse>(url, BaseJsonResponse.class, null, listener, errorListener, context, true,retryPolicy));

	}

	/**
	 * Records a credit-based subscription for the title; the transaction id is appended as given,
	 * followed by getExtraParams.
	 */
	public void createCreditSubscription(Context context, String titleGuid,
			int titleStoreSubscriptionId,  String purchaseTransactionId, Listener<BaseJsonResponse> listener, ErrorListener errorListener) {
		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}

		String userId = ua.userGuid;

		String url = baseUrl + ANDROID_CREDIT_SUBSCRIPTION_PATH
				+ userId
				+ "&titleGuid=" + titleGuid
				+ "&titleSubscriptionId="
				+ titleStoreSubscriptionId
				+ "&storeid=" + getStoreId(context)
				+ "&platform=" + getPlatform(context)
				+ "&transactionid="
				+ purchaseTransactionId + getExtraParams();

		// Writes the full URL, including the user guid and transaction id, through the app's
		// Logger.
		Logger.log("SeverData", url);

		requestQueue.add(new JsonRequest<BaseJsonResponse>(url, BaseJsonResponse.class, null, listener, errorListener, context, true,retryPolicy));

	}

	/**
	 * Needs both a context and a non-empty getAmazonId result, and each failure is reported as
	 * onErrorResponse(null) before any request is queued.
	 */
	public void purchaseAmazonIssue(Context context, String titleGuid,
			String purchaseToken, boolean isFree,
			Listener<PurchaseIssueResponse> listener, ErrorListener errorListener) {

		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		if (getAmazonId(context).equals("")) {
			errorListener.onErrorResponse(null);
			return;
		}

		String p = Uri.encode(purchaseToken);
		// The store id is sent twice, under the path's loginstoreid key and again as storeId.
		// titleGuid is sent as sku, and isFree is written as true or false. Only the purchase
		// token is encoded.
		String url = baseUrl + AMAZON_ISSUE_PURCHASE_PATH + getStoreId(context)
				+ "&" + "storeId=" + getStoreId(context) + "&amazonid=" + getAmazonId(context)
				+ "&packageName=" + context.getPackageName()
				+ "&purchaseToken=" + p + "&sku=" + titleGuid
				+ "&free=" + isFree + getExtraParams();

		requestQueue.add(new JsonRequest<PurchaseIssueResponse>(url, PurchaseIssueResponse.class, null, listener, errorListener, context, true, retryPolicy));
	}

	/**
	 * Same guards as purchaseAmazonIssue. No user guid is sent; the server is given the device id
	 * and app package instead.
	 */
	public void createAmazonSubscription(Context context,
			String titleStoreSubscriptionId, Listener<BaseJsonResponse> listener, ErrorListener errorListener) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		if (getAmazonId(context).equals("")) {
			errorListener.onErrorResponse(null);
			return;
		}

		// The subscription id is encoded and sent under the purchaseToken key; no separate token
		// parameter is passed.
		String p = Uri.encode(titleStoreSubscriptionId);
		String url = baseUrl + AMAZON_SUBSCRIPTION_PATH
				+ getStoreId(context) + "&storeId=" + getStoreId(context) + "&amazonid="
				+ getAmazonId(context) + "&packageName=" + context.getPackageName()
				+ "&purchaseToken=" + p;
		requestQueue.add(new JsonRequest<BaseJsonResponse>(url, BaseJsonResponse.class, null, listener, errorListener, context, true,retryPolicy));
	}

	/**
	 * Reports missing in app purchases for Amazon to a server. No listeners
	 * are attached, so the user is not told if it fails.
	 * 
	 * @param context
	 * @param productIds
	 */
	public void reportMissingInAppPurchases(Context context, String bundleId, String productIds) {

		// Lets encode the stuff going into the URL.
		String url;
		// URLEncoder turns spaces into '+', whereas Uri.encode elsewhere gives %20. Both values
		// must be non-null or encode throws.
		try {
			url = baseUrl + MISSING_IN_APP_PATH
					+ URLEncoder.encode(bundleId, "UTF-8")
					+ "&missingiaps="
					+ URLEncoder.encode(productIds, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so in practice this branch does
			// not run; if it did, nothing is sent.
			e.printStackTrace();
			return;
		}

		requestQueue.add(new JsonRequest<BaseJsonResponse>(url, BaseJsonResponse.class, null, null, null, context, false));
	}

	/**
	 * Fetch the store categories from the server.
	 *
	 * @param context
	 * @param listener
	 * @param errorListener
	 */
	public void fetchStoreCategories(Context context,
			Listener<GetStoreCategories> listener, ErrorListener errorListener,
			boolean cache) {

		// We will cache the data for the store categories for 24 hours.
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		// The URL carries only the store id, so every user on a device shares one cache timestamp
		// for categories.
		String url = baseUrl + CATEGORIES_PATH + getStoreId(context);

		// Three-way choice used by many fetches below. cache=true and online gives a live request.
		// Otherwise an expired timestamp gives a live request even when offline, which then
		// reaches the error listener. Anything else reads the stored copy.
		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetStoreCategories>(url, GetStoreCategories.class, null, listener, errorListener,
					context, false));

		} else if (isCacheExpired(context, url)) {
			// isCacheExpired has already stamped the URL with the current time before this request
			// is queued, so a failed request still counts as fresh for the next 24 hours.
			requestQueue.add(new JsonRequest<GetStoreCategories>(url,
					GetStoreCategories.class, null, listener, errorListener,
					context, false));
		} else {
			// Served from stored data; what happens when nothing has been stored yet is decided
			// inside CachedFetchTask.
			new CachedFetchTask<GetStoreCategories>(context, url, listener,
					GetStoreCategories.class, errorListener).execute();
		}
	}

	/**
	 * Fetch the titles in a subcategory.
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param cache
	 */
	public void fetchSubCategoryTitles(Context context, int subcategoryId,
			Listener<GetMagazines> listener, ErrorListener errorListener,
			boolean cache) {
		// We will cache the data for 24 hours.
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		// subcategoryId is part of the URL, so each subcategory keeps its own 24-hour timestamp
		// and its own cached copy.
		String url = baseUrl + SUBCATEGORY_TITLES_PATH + getStoreId(context)
				+ "&subcategoryid=" + subcategoryId + getExtraParams();

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetMagazines>(url, GetMagazines.class, null, listener, errorListener,
					context, false));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetMagazines>(url, GetMagazines.class, null, listener,
					errorListener, context, false));
		} else {
			new CachedFetchTask<GetMagazines>(context, url, listener,
					GetMagazines.class, errorListener).execute();
		}
	}

	public void fetchCrossPromotionTitles(Context context, Magazine magazine, Listener<GetMagazines> listener,
			ErrorListener errorListener, boolean cache) {
		// We will cache the data for 24 hours.
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		// The magazine must be non-null; its Guid selects the source title, and the server is
		// asked for up to 30 titles.
		String url = baseUrl + CROSS_PROMOTIONS_PATH + getStoreId(context) + "&titleGuid=" + magazine.Guid + "&amount=30" + getExtraParams();

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetMagazines>(url, GetMagazines.class, null, listener, errorListener, context, false));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetMagazines>(url, GetMagazines.class, null, listener, errorListener, context, false));
		} else {
			new CachedFetchTask<GetMagazines>(context, url, listener, GetMagazines.class, errorListener).execute();
		}
	}

	/**
	 * Fetch the top category issues for a specific store.
	 * 
	 * @param context
	 * @param categoryId
	 * @param storeId
	 * @param listener
	 * @param errorListener
	 * @param cache
	 */
	public void fetchTopCategoryIssues(Context context, int categoryId,
			int storeId, Listener<GetIssueMagazine> listener,
			ErrorListener errorListener, boolean cache) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}
		String userGuid = ua.userGuid;
		// Uses the caller's storeId rather than getStoreId(context); the days=7 and amount=30
		// values are fixed in the URL.
		String url = baseUrl + TOP_CATEGORY_ISSUES_PATH + storeId + "&days=7"	+ "&amount=30"
				+ "&userGuid=" + userGuid + "&categoryid=" + categoryId + "&platform=" + getPlatform(context) + getExtraParams();

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
					false));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
					false));
		} else {
			new CachedFetchTask<GetIssueMagazine>(context, url, listener, GetIssueMagazine.class, errorListener)
					.execute();
		}
	}

	/**
	 * Same as fetchTopCategoryIssues with the inherited STORE_ID in place of a caller-given store.
	 */
	public void fetchTopCategoryIssuesDefaultStore(Context context,
			int categoryId, Listener<GetIssueMagazine> listener,
			ErrorListener errorListener, boolean cache) {
		this.fetchTopCategoryIssues(context, categoryId,
				STORE_ID, listener, errorListener, cache);
	}

	/**
	 * Fetch the top issues.
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param cache
	 */
	public void fetchTopIssues(Context context,
			Listener<GetIssueMagazine> listener, ErrorListener errorListener,
			boolean cache) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}
		String userGuid = ua.userGuid;
		// A null context reports an error, but a missing user returns silently, so callers cannot
		// tell that case from a slow reply.
		String url = baseUrl + TOP_ISSUES_PATH + STORE_ID + "&days=7"+ "&amount=30"	+ "&userGuid=" + userGuid	+ "&platform=" + getPlatform(context) + getExtraParams();

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
					false));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
					false));
		} else {
			new CachedFetchTask<GetIssueMagazine>(context, url, listener, GetIssueMagazine.class, errorListener)
					.execute();
		}
	}

	/**
	 * Fetch the top subscriptions.
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param cache
	 */
	public void fetchTopSubscriptions(Context context,
			Listener<GetMagazines> listener, ErrorListener errorListener,
			boolean cache) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		// Needs no user. showAutoRenewables is the inverse of isAutoRenewHidden: when renewables
		// are hidden this sends false.
		String url = baseUrl + TOP_SUBSCRIPTIONS_PATH + STORE_ID
				+ "&days=7" + "&amount=30" + "&platform=" + getPlatform(context) + getExtraParams() +
				"&showAutoRenewables=" + !AppUtils.isAutoRenewHidden(context);

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetMagazines>(url, GetMagazines.class, null, listener, errorListener, context,
					false));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetMagazines>(url, GetMagazines.class, null, listener, errorListener, context,
					false));
		} else {

			new CachedFetchTask<GetMagazines>(context, url, listener, GetMagazines.class, errorListener)
					.execute();
		}
	}

	/**
	 * Fetch the latest issues.
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param cache
	 */
	public void fetchLatestIssues(Context context,
			Listener<GetIssueMagazine> listener, ErrorListener errorListener,
			boolean cache) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}
		String userGuid = ua.userGuid;
		// The user guid is part of the URL, so the cache timestamp is per user as well as per
		// store; a different signed-in user starts with no timestamp and gets a live request.
		String url = baseUrl + LATEST_ISSUES_PATH + STORE_ID + "&days=7"
				+ "&amount=30" + "&userGuid=" + userGuid + "&platform="
				+ getPlatform(context) + getExtraParams();

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
					false));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
					false));
		} else {
			new CachedFetchTask<GetIssueMagazine>(context, url, listener, GetIssueMagazine.class, errorListener)
					.execute();
		}

	}

	/**
	 * Fetch the latest issues in a category.
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param cache
	 */
	public void fetchLatestCategoryIssues(Context context, int categoryId,
			Listener<GetIssueMagazine> listener, ErrorListener errorListener,
			boolean cache) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}
		String userGuid = ua.userGuid;
		// categoryid comes after platform here; the parameter order matters because the whole URL
		// string is the timestamp key, so reordering would reset every stored timestamp.
		String url = baseUrl + LATEST_CATEGORY_ISSUES_PATH
			+ STORE_ID + "&days=7"	+ "&amount=30" + "&userGuid=" + userGuid
				+ "&platform=" + getPlatform(context)	+ "&categoryid=" + categoryId + getExtraParams();

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
					false));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
					false));
		} else {
			new CachedFetchTask<GetIssueMagazine>(context, url, listener, GetIssueMagazine.class, errorListener)
					.execute();
		}
	}

	public void fetchRecommendedCategoryIssues(Context context, int categoryId,
			Listener<GetCategoryRecommended> listener,
			ErrorListener errorListener, boolean cache) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}
		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}
		String userGuid = ua.userGuid;

		// Built from STORE_ID, the user guid, platform and category, with no day or amount limits.
		String url = baseUrl + RECOMMENDED_CATEGORY_PATH + STORE_ID
				+ "&userGuid=" + userGuid + "&platform=" + getPlatform(context)
				+ "&categoryid=" + categoryId + getExtraParams();

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetCategoryRecommended>(url, GetCategoryRecommended.class, null, listener, errorListener, context,
					false));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetCategoryRecommended>(url, GetCategoryRecommended.class, null, listener, errorListener, context,
					false));
		} else {
			new CachedFetchTask<GetCategoryRecommended>(context, url, listener,
					GetCategoryRecommended.class, errorListener).execute();
		}
	}

	/**
	 * Fetches the magazine of the day.
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param cache
	 */
	public void fetchMagazineOfTheDay(Context context,
			Listener<GetMagazine> listener, ErrorListener errorListener,
			boolean cache) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		// The URL holds only STORE_ID and getExtraParams, so the timestamp is shared by all users
		// of the device.
		String url = baseUrl + MAGAZINE_OF_THE_DAY_PATH + STORE_ID
				+ getExtraParams();

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetMagazine>(url, GetMagazine.class, null, listener, errorListener, context,
					false));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetMagazine>(url, GetMagazine.class, null, listener, errorListener, context,
					false));
		} else {
			new CachedFetchTask<GetMagazine>(context, url, listener, GetMagazine.class, errorListener).execute();
		}
	}

	/**
	 * Fetch the featured issues.
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param cache
	 */
	public void fetchFeaturedIssues(Context context,
			Listener<GetIssueMagazine> listener, ErrorListener errorListener,
			boolean cache) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}
		UserDetails ua = AccountUtils.getUserDetails(context);

		if (ua == null) {
			return;
		}

		String userGuid = ua.userGuid;
		// days=7 is the only limit sent; there is no amount parameter, unlike the other issue
		// lists.
		String url = baseUrl + FEATURED_ISSUES_PATH + STORE_ID + "&userGuid="
				+ userGuid + "&platform=" + getPlatform(context) + "&days=7" + getExtraParams();

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
					false));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
					false));
		} else {
			new CachedFetchTask<GetIssueMagazine>(context, url, listener, GetIssueMagazine.class, errorListener)
					.execute();
		}
	}

	/**
	 * Fetches all the promotions for a user.
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param cache
	 */
	public void fetchPromotions(Context context,
			Listener<GetPromotions> listener, ErrorListener errorListener,
			boolean cache) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}
		String userGuid = ua.userGuid;
		// Uses getStoreId(context) instead of STORE_ID and skips getExtraParams. It also sends the
		// same auto-renew flag as fetchTopSubscriptions.
		String url = baseUrl + PROMOTIONS_PATH + getStoreId(context) + "&userGuid="
				+ userGuid + "&platform=" + getPlatform(context) + "&showAutoRenewables=" + !AppUtils.isAutoRenewHidden(context);

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetPromotions>(url, GetPromotions.class, null, listener, errorListener, context,
					false));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetPromotions>(url, GetPromotions.class, null, listener, errorListener, context,
					false));
		} else {
			new CachedFetchTask<GetPromotions>(context, url, listener, GetPromotions.class, errorListener).execute();
		}

	}

	/**
	 * Fetches all the titles of a user.
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param cache
	 */
	public void fetchUserTitles(Context context,
			Listener<GetMagazines> listener, ErrorListener errorListener,
			boolean cache) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}

		String userGuid = ua.userGuid;
		// Keyed by store and user only, so the 24-hour window is per user.
		String url = baseUrl + USER_TITLES_PATH + getStoreId(context)
				+ "&userGuid=" + userGuid;

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			// The last constructor argument is true for this user-specific list, unlike the shared
			// catalogue lists above, which pass false.
			requestQueue.add(new JsonRequest<GetMagazines>(url, GetMagazines.class, null, listener, errorListener, context,
					true));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetMagazines>(url, GetMagazines.class, null, listener, errorListener, context,
					true));
		} else {
			new CachedFetchTask<GetMagazines>(context, url, listener, GetMagazines.class, errorListener).execute();
		}
	}

	/**
	 * Used for searching.
	 *
	 * @param context
	 * @param searchTerm
	 * @param listener
	 * @param errorListener
	 */
	public void searchTitles(Context context, String searchTerm,
							 Listener<GetMagazines> listener, ErrorListener errorListener) {

		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}
		String userGuid = ua.userGuid;

		// Never cached; the search text is Uri-encoded so spaces and '&' stay inside the
		// searchText value.
		String url = baseUrl + SEARCH_PATH + getStoreId(context)
				+ "&searchText=" + Uri.encode(searchTerm) + "&userGuid="
				+ userGuid + "&platform=" + getPlatform(context);
		requestQueue.add(new JsonRequest<GetMagazines>(url, GetMagazines.class, null, listener, errorListener, context,
				false));
	}

	public void fetchUserLatestIssues(Context context,
			Listener<GetIssueMagazine> listener, ErrorListener errorListener,
			boolean cache) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}
		String userGuid = ua.userGuid;
		// Same per-user caching as fetchUserTitles and the same fixed days=7, amount=30 window as
		// the store-wide lists.
		String url = baseUrl + USER_LATEST_ISSUES_PATH + getStoreId(context)
				+ "&days=7" + "&amount=30" + "&userGuid=" + userGuid
				+ "&platform=" + getPlatform(context);

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
					true));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
					true));
		} else {
			new CachedFetchTask<GetIssueMagazine>(context, url, listener, GetIssueMagazine.class, errorListener)
					.execute();
		}
	}

	/**
	 * Fetches the recommended titles for a user.
	 *
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param cache
	 */
	public void fetchRecommendedTitles(Context context, Listener<GetRecommendedTitles> listener, ErrorListener errorListener,
			boolean cache) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}
		String userGuid = ua.userGuid;
		// Sends both the context's store id and STORE_ID as filteredStoreId, and asks for up to 15
		// titles.
		String url = baseUrl + RECOMMENDED_USER_TITLES_PATH + getStoreId(context)
				+ "&filteredStoreId=" + STORE_ID+ "&userGuid="
				+ userGuid + "&platform=" + getPlatform(context) + "&amount=15"
				+ getExtraParams();

		if (cache && DeviceUtils.isNetworkAvailable(context)) {

			requestQueue.add(new JsonRequest<GetRecommendedTitles>(url, GetRecommendedTitles.class, null, listener, errorListener, context,
					false));

		} else if (isCacheExpired(context, url)) {
			requestQueue.add(new JsonRequest<GetRecommendedTitles>(url, GetRecommendedTitles.class, null, listener, errorListener, context,
					false));
		} else {
			new CachedFetchTask<GetRecommendedTitles>(context, url, listener,
					GetRecommendedTitles.class, errorListener).execute();
		}
	}

	/**
	 * Fetches the user's points information.
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param pending
	 */
	public void fetchPoints(Context context, Listener<GetPMPointsData> listener,
			ErrorListener errorListener, boolean pending) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}
		String userGuid = ua.userGuid;

		String url;
		// The flag picks one of two endpoints, which both take only the user guid; the reply is
		// parsed as GetPMPointsData either way, and it is never cached.
		if (pending) {
			url = baseUrl + PENDING_POINTS_PATH + userGuid;
		} else {
			url = baseUrl + POINT_BALANCE_PATH + userGuid;
		}
		requestQueue.add(new JsonRequest<GetPMPointsData>(url, GetPMPointsData.class, null, listener, errorListener, context, false));
	}

	/**
	 * Fetch the user's complimentary issues.
	 * 
	 * @param context
	 * @param listener
	 * @param errorListener
	 */
	public void fetchComplimentaryIssues(Context context, Listener<GetIssueMagazine> listener,
			ErrorListener errorListener) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}
		String userGuid = ua.userGuid;
		// Always fetched live. getExtraParams is appended after the user guid.
		String url = baseUrl + COMPLIMENTARY_ISSUES_PATH + getStoreId(context)
				+ "&userGuid=" + userGuid + getExtraParams();

		requestQueue.add(new JsonRequest<GetIssueMagazine>(url, GetIssueMagazine.class, null, listener, errorListener, context,
				false));
	}

	/** Reads from a shared preference and checks if a 24hr period has passed **/
	private boolean isCacheExpired(Context context, String url) {
		// Returns true when more than a day has passed since the last stamp stored for this exact
		// URL, and in that case stores the current time. A first call sees the default 0, so 0 +
		// 86,400,000 ms is below any current clock and it reports expired. A second call within
		// the next 24 hours returns false.
		boolean result;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		long nextTime = sp.getLong("REQUEST_" + url, 0);
		long currentTime = System.currentTimeMillis();
		// The comparison is strict, so a stamp exactly DAY_IN_MILLIS old is still treated as
		// fresh.
		if (nextTime + DateUtils.DAY_IN_MILLIS < currentTime) {
			result = true;
			SharedPreferences.Editor ed = sp.edit();
			// Stamping happens inside the check, before the request runs; the cache=true network
			// branches in the callers never call this method, so they do not move the timestamp.
			ed.putLong("REQUEST_" + url, currentTime);
			ed.commit();
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Asks the server whether an account exists for the email; no signed-in user is needed.
	 */
	public void checkUserExists(Context context, String email, Listener<BaseJsonResponse> listener,
								ErrorListener errorListener) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		String url = baseUrl + IS_USER_PATH + getStoreId(context) + "&email=" + Uri.encode(email);

		requestQueue.add(new JsonRequest<BaseJsonResponse>(url, BaseJsonResponse.class, null, listener, errorListener, context,
				true));
	}

	public void redeemGiftCode(Context context, String giftCode,
							   Magazine magazine, Listener<BaseJsonResponse> listener,
							   ErrorListener errorListener) {
		if (context == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		UserDetails ua = AccountUtils.getUserDetails(context);
		// Unlike most methods here, a missing user is reported through onErrorResponse(null)
		// rather than a silent return.
		if (ua == null) {
			errorListener.onErrorResponse(null);
			return;
		}

		String method;

		// The same isStoreApp test that picks the host in the constructor also picks which
		// gift-code endpoint is called.
		if (AppUtils.isStoreApp(context)) {
			method = GIFT_CODE_PM_PATH;
		} else {
			method = GIFT_CODE_PATH;
		}

		// Only the gift code is encoded; the magazine must be non-null for its Guid.
		String url = baseUrl + method + getStoreId(context) + "&userGuid="
				+ ua.userGuid + "&titleGuid=" + magazine.Guid + "&giftcode=" + Uri.encode(giftCode) + "&platform=" + getPlatform(context);
		requestQueue.add(new JsonRequest<BaseJsonResponse>(url, BaseJsonResponse.class, null, listener, errorListener, context, true));
	}

	/**
	 * Returns silently when no user is signed in, and no context null check is made before reading
	 * the account.
	 */
	public void sendReferralLink(Context context, String titleGuid, String emailAddress, Listener<BaseJsonResponse> listener, ErrorListener errorListener)
	{
		UserDetails ua = AccountUtils.getUserDetails(context);
		if (ua == null) {
			return;
		}

		// The user guid, title and email are carried in the POST body object, so the URL has no
		// query string.
		ReferralData referralData =  new ReferralData(ua.userGuid , titleGuid, emailAddress);
		String url = baseUrl + REFERRAL_LINK_PATH;
		requestQueue.add(new PostRequest(url, BaseJsonResponse.class, referralData, listener, errorListener));
	}

	/** Registers a push registration id for the user; the reply is ignored. */
	public void registerPushDevice(Context context, String registrationId, String userId, String userToken) {
		// Every caller-supplied value is Uri-encoded, and the user id and token come from the
		// arguments rather than from AccountUtils.
		String url = baseUrl + REGISTER_DEVICE_PATH + Uri.encode(registrationId) + "&userId=" + Uri.encode(userId)
				+ "&userToken=" + Uri.encode(userToken) + "&platform=" + getPlatform(context) + "&storeid=" + getStoreId(context);
		// Both listeners are null, so a failed registration is not reported back to the caller.
		requestQueue.add(new JsonRequest<BaseJsonResponse>(url, BaseJsonResponse.class, null, null, null, context, true));
	}
}

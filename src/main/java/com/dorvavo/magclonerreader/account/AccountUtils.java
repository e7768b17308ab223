package com.dorvavo.magclonerreader.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;

/**
 * The user's account as the service last returned it, kept in the "account" preferences. Until one
 * is stored every string is "" and the user is a guest. An account with an e-mail is signed in.
 */
public class AccountUtils {

	private static final String PREFS = "account";

	public static class UserDetails {
		public String userGuid;
		public String userId;
		public String email;
		public String authToken;
		public String accountName;
		public String amazonId;
		public boolean isGuest;
		/** No e-mail account is signed in. */
		public boolean needsSignIn;
	}

	/** The stored user; never null. */
	public static UserDetails getUserDetails(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		UserDetails user = new UserDetails();
		user.userGuid = prefs.getString("userGuid", "");
		user.userId = prefs.getString("userId", "");
		user.email = prefs.getString("email", "");
		user.authToken = prefs.getString("authToken", "");
		user.accountName = prefs.getString("accountName", "");
		user.amazonId = prefs.getString("amazonId", "");
		user.isGuest = prefs.getBoolean("isGuest", true);
		user.needsSignIn = user.email.equals("");
		return user;
	}

	/** Replaces the stored user with the account of a successful sign-in. */
	public static void storeLogin(Context context, GetLogin login) {
		GetLogin.LoginValue account = login.value;
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("userGuid", account.UserGuid)
				.putString("userId", account.UserId)
				.putString("email", account.Email)
				.putString("authToken", account.AuthToken)
				.putString("accountName", account.AccountName)
				.putString("amazonId", account.AmazonId)
				.putBoolean("isGuest", account.IsGuest)
				.commit();
	}

	public static boolean isLoggedOut(Context context) {
		return getUserDetails(context).needsSignIn;
	}

	/** Login is offered while no account is signed in. */
	public static boolean isLoginEnabled(Context context) {
		return isLoggedOut(context);
	}
}

package login;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;

import app.remote.MagazineServiceClient;

/**
 * The account check at start: signs this device in with the service by its device id, stores the
 * account the service holds for it (or makes for a new device) and reports whether a user is
 * signed in.
 */
public class AccountChecker {

	/** What the check found; alreadyLoggedIn tells whether a signed-in account is stored. */
	public interface Callback {
		/** The service could not be reached. */
		void onFailure(boolean alreadyLoggedIn);

		void onResult(boolean alreadyLoggedIn);

		/** A Google device without the device id that sign-in needs. */
		void onNoGoogleAccount();
	}

	private final Callback callback;

	public AccountChecker(Callback callback) {
		this.callback = callback;
	}

	/** Runs the check; showDialog shows a progress dialog, which the callback dismisses. */
	public void checkAccount(final Context context, boolean showDialog) {
		if (!DeviceUtils.isAmazonDevice(context)
				&& TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))) {
			callback.onNoGoogleAccount();
			return;
		}
		if (showDialog) {
			DialogUtils.showProgress(context);
		}
		final Response.ErrorListener failed = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onFailure(!AccountUtils.isLoggedOut(context));
			}
		};
		MagazineServiceClient.getInstance(context).signIn(context, new Response.Listener<GetLogin>() {
			@Override
			public void onResponse(GetLogin response) {
				// A device the service does not know keeps the stored account as it is; without
				// one it gets a guest account.
				if (response != null && response.success && response.value != null) {
					AccountUtils.storeLogin(context, response);
				} else if (TextUtils.isEmpty(AccountUtils.getUserDetails(context).userGuid)) {
					MagazineServiceClient.getInstance(context).registerAnonAndroidUser(context, new Response.Listener<GetLogin>() {
						@Override
						public void onResponse(GetLogin guest) {
							if (guest != null && guest.success && guest.value != null) {
								AccountUtils.storeLogin(context, guest);
							}
							callback.onResult(!AccountUtils.isLoggedOut(context));
						}
					}, failed);
					return;
				}
				callback.onResult(!AccountUtils.isLoggedOut(context));
			}
		}, failed);
	}
}

package push.google;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import app.remote.MagazineServiceClient;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.utils.Logger;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import java.io.IOException;
import java.sql.Timestamp;

/**
 * Keeps a push registration id and redoes it after an app version change or once a week has
 * passed.
 */
public class GcmRegistrar {

	private static final String TAG = "GooglePushSetup";
	private Context context;
	String senderId;

	private com.google.android.gms.gcm.GoogleCloudMessaging gcmClient;

	/**
	 * 1000*60*60*24*7 = 604,800,000 is computed in int before widening; four weeks (2,419,200,000)
	 * would overflow int.
	 */
	public static final long WEEK_MILLIS = 1000 * 60 * 60 * 24 * 7;

	// This is the actual registration ID
	private String registrationId;

	public GcmRegistrar(Context context) {
		this.context = context;
		senderId = context.getString(R.string.gcm_sender_id);
	}

	public void checkRegistration() {
		// Check if there is a saved reg Id
		registrationId = getStoredRegistrationId();

		// If we arent registered then do so
		if (registrationId.length() == 0) {
			registerInBackground();
		}
	}

	private String getStoredRegistrationId() {
		// Check if we have a stored reg Id for this value of versionCode
		String registrationId = NetworkUtils.getRegistrationId(context);
		if (registrationId.length() == 0) {
			Logger.log(TAG, "Registration not found.");
			return "";
		}

		// Check if the app was updated; if so, it must clear the registration
		// ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = NetworkUtils.getRegisteredAppVersion(context);
		int currentVersion = getAppVersion(context);
		// Expired once the current time passes the saved expiry, which is one week after
		// storeRegistration ran.
		if (registeredVersion != currentVersion || isRegistrationExpired()) {
			Logger.log(TAG, "App version changed or registration expired.");
			return "";
		}

		return registrationId;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private boolean isRegistrationExpired() {
		long expirationTime = NetworkUtils.getRegistrationExpiry(context);

		if (System.currentTimeMillis() > expirationTime) {
			return true;
		}
		return false;
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				String msg = "";
				try {
					if (gcmClient == null) {
						gcmClient = com.google.android.gms.gcm.GoogleCloudMessaging
								.getInstance(context);

					}
					// This runs on the background thread, so the registrationId field is written
					// off the main thread.
					registrationId = gcmClient.register(senderId);
					msg = "Device registered, registration id=" + registrationId;
					// Persist the regID - no need to register again.
					storeRegistration(context, registrationId);

				} catch (IOException ex) {
					// Nothing is stored on failure, so the next checkRegistration call tries
					// again.
					msg = "Error :" + ex.getMessage();
					// If there is an error, don't just keep trying to register.
				}

				return msg;
			}
		}.execute(null, null, null);
	}

	/**
	 * Saves the id, the app version and the expiry that getStoredRegistrationId checks, then
	 * registers the device with the backend.
	 */
	private void storeRegistration(Context context, String regId) {

		int appVersion = getAppVersion(context);
		Logger.log(TAG, "Saving regId on app version " + appVersion);
		NetworkUtils.saveRegistrationId(this.context, regId);
		NetworkUtils.saveRegisteredAppVersion(this.context, appVersion);

		// set expiration time
		long expirationTime = System.currentTimeMillis() + WEEK_MILLIS;

		Logger.log(TAG, "Setting registration expiry time to "
				+ new Timestamp(expirationTime));
		NetworkUtils.saveRegistrationExpiry(this.context, expirationTime);

		// Register with the app backend
		MagazineServiceClient client = MagazineServiceClient.getInstance(this.context);
		client.registerPushDevice(this.context, regId,
				NetworkUtils.getUserId(this.context),
				NetworkUtils.getUserToken(this.context));
	}
}

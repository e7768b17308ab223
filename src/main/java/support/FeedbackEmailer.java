package support;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.utils.DeviceUtils;

public class FeedbackEmailer {

	private static final String SUPPORT_EMAIL = "support@helpdesk.example";

	/**
	 * Open up the default Email program for the phone so the user can send feedback
	 */
	public static void sendFeedbackEmail(final Context context) {
		// Default subject used when the caller gives none.
		final String subject = "Android App Feedback";

		sendFeedbackEmailWithSubject(context, subject);
	}

	/**
	 * Open up the default Email program for the phone so the user can send feedback with custom subject
	 */
	public static void sendFeedbackEmailWithSubject(final Context context, String subject) {
		// Any exception is swallowed, so the call then does nothing, for example when no app can
		// handle the intent.
		try {
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);

			emailIntent.setType("plain/text");
			// EXTRA_EMAIL takes an array of recipient addresses.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
				SUPPORT_EMAIL
			});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

			/*
			 * Email Content: Make sure that the user information is attached to the email
			 */
			// version number of the Reader
			String versionNumber = "4.10.7";

			AccountUtils.UserDetails userDetails = AccountUtils.getUserDetails(context);
			String appTitle = context.getString(R.string.app_name);
			String accountStr = userDetails.userId;
			String deviceModel = Build.MODEL;
			int osVersion = android.os.Build.VERSION.SDK_INT;
			String email = userDetails.email;
			// Labels the store as Google unless DeviceUtils reports an Amazon device.
			String appStore = "Google";

			if (DeviceUtils.isAmazonDevice(context)) {
				appStore = "Amazon";
			}

			StringBuilder feedback = new StringBuilder();
			// Leading blank lines leave room above the details for the user's own message.
			feedback.append("\n\n\n\nPlease do not delete the below information as it will help us in supporting you more promptly and efficiently. Thank you.\n\n");
			feedback.append("App Title: ");
			feedback.append(appTitle);
			feedback.append(" | Android ");
			feedback.append("(");
			feedback.append(appStore);
			feedback.append(")");
			feedback.append("\n");
			feedback.append("Version: ");
			feedback.append(versionNumber);
			feedback.append("\n");
			feedback.append("Account: ");
			feedback.append(accountStr);
			feedback.append("\n");
			feedback.append("Device Type: ");
			feedback.append(deviceModel);
			feedback.append("\n");
			feedback.append("OS Version: ");
			feedback.append(osVersion);
			feedback.append("\n");
			feedback.append("User Email: ");
			feedback.append(email);
			String feedbackString = feedback.toString();

			emailIntent.putExtra(Intent.EXTRA_TEXT, feedbackString);
			// The chooser lets the user pick a mail app every time.
			context.startActivity(Intent.createChooser(emailIntent, "Send help email:"));

		} catch (Exception e) {

		}
	}

}

/*
 * Stores, per title, the id of the issue that a subscription starts from, in the default shared
 * preferences under the prefix plus titleGuid. With a null context no preferences are loaded, so
 * reads return 0 and writes return false.
 */
package pricing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.Issue;

public class SubscriptionStartStore {

	private static final String KEY_PREFIX = "prefssubstartid_";
	private Context context;
	private SharedPreferences prefs;
	
	public SubscriptionStartStore(Context context) {
		this.context = context;
		if (this.context != null) {
			this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		}
	}

	public int getSubscriptionStartId(String titleGuid) {
		int subscriptionFirstIssueId = 0;
		
		if (prefs != null) {
			// 0 covers both "never set" and "cleared", since clearing writes 0.
			subscriptionFirstIssueId = prefs.getInt(KEY_PREFIX + titleGuid, 0);
		}
		
		return subscriptionFirstIssueId;
	}
	
	public boolean setSubscriptionStartId(Issue mostRecentIssue, String titleGuid) {
		boolean success = false;

		if (mostRecentIssue != null && prefs != null) {
			try {
				SharedPreferences.Editor edit = prefs.edit();
				// we store the ID of the most recent issue as the first subscription issue ID
				edit.putInt(KEY_PREFIX + titleGuid, mostRecentIssue.Id);
				// success only means no exception was thrown. The boolean that commit returns is
				// not checked.
				edit.commit();
				success = true;
			} catch (Exception e) {
				// do nothing, fail
			}
		}
		
		return success;
	}
	
	public boolean clearSubscriptionStartId(String titleGuid) {
		boolean success = false;

		if (prefs != null) {
			try {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt(KEY_PREFIX + titleGuid, 0);
				edit.commit();
				success = true;
			} catch (Exception e) {
				// do nothing, fail
			}
		}
		
		return success;
	}
	
}

/*
 * Sends the GCM receive broadcast with caption and message extras, then drains the main looper so
 * the manifest's receiver runs. It then reads every notification that was posted. tapOf extracts
 * the intent saved in a notification's pending intent to check where a tap leads. The tests cover
 * the shown notification, a push without an id, and opting out.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Pushes arrive as the GCM broadcast, which the manifest's receiver hands to PushNotifier. */
@RunWith(RobolectricTestRunner.class)
public class PushNotifierTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	private List<Notification> receivePush(String platformId) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("Caption", "New issue").putExtra("Message", "Cocina Viva, May");
		// When no id is given, the extra is left out entirely rather than set to null.
		if (platformId != null) {
			push.putExtra("PushNotificationPlatformId", platformId);
		}
		context.sendBroadcast(push);
		// Broadcast delivery is queued on the main looper, so nothing is posted until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(manager).getAllNotifications();
	}

	private Intent tapOf(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void aPushShowsOneNotificationThatOpensTheHomeWithItsId() {
		List<Notification> shown = receivePush("42");

		assertEquals(1, shown.size());
		assertEquals("New issue", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertNotNull(manager.getNotificationChannel(shown.get(0).getChannelId()));
		assertTrue(shown.get(0).contentIntent.isImmutable());
		Intent tap = tapOf(shown.get(0));
		assertEquals("pm.ui.activities.ActivityPmHome", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("forcerefresh", false));
		// The id is sent as the string "42" and comes back on the tap intent as the int 42.
		assertEquals(42, tap.getIntExtra("PushNotificationPlatformId", 0));
	}

	@Test
	public void aPushWithoutAnIdOpensTheHomeAsNoPush() {
		// The default of 0 tells a missing extra apart from the -1 that the receiver puts in.
		assertEquals(-1, tapOf(receivePush(null).get(0)).getIntExtra("PushNotificationPlatformId", 0));
	}

	@Test
	public void nothingIsShownWhenTheUserOptedOut() {
		// commit writes synchronously, so the opt-out is in place before the broadcast.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("optinpublishers", false).commit();

		assertEquals(0, receivePush("42").size());
	}
}

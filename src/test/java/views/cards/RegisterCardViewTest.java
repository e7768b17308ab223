/*
 * Checks RegisterCardView's buttons and its turning free-issue covers. card() builds a card whose
 * listener records each callback in calls, and loaded() fills three cover slots and waits until
 * all are shown. stopped() runs the main looper forward and reports whether any task is still
 * queued, which shows whether the covers stop after the card is dismissed or detached.
 */
package views.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.axelspringer.lossimsrevista.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testing.LocalApp;

@RunWith(RobolectricTestRunner.class)
public class RegisterCardViewTest {

	@Rule
	public final LocalApp local = new LocalApp();
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<>();

	private RegisterCardView card() {
		RegisterCardView card = new RegisterCardView(context);
		card.setListener(new RegisterCardView.RegisterListener() {
			@Override
			public void onRegister() {
				calls.add("register");
			}

			@Override
			public void onDismiss() {
				calls.add("dismiss");
			}
		});
		return card;
	}

	@Test
	public void registerDismissesTheCardThenAsksToRegister() {
		// Register fires onDismiss before onRegister, so the card is gone before the register step
		// starts.
		card().findViewById(R.id.pm_card_register_btn_register).performClick();

		assertEquals(Arrays.asList("dismiss", "register"), calls);
	}

	@Test
	public void notNowSnoozesAndCloseTurnsTheCardOff() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The remind button stores a snooze key; only its presence is checked, not its value.
		card().findViewById(R.id.pm_card_register_btn_remind).performClick();
		assertTrue(prefs.contains("prefsregistercardsnoozed"));

		// A new card is used, so the second dismiss comes from the close button alone.
		card().findViewById(R.id.pm_card_register_btn_dismiss).performClick();
		assertTrue(prefs.getBoolean("prefsregistercarddisabled", false));
		assertEquals(Arrays.asList("dismiss", "dismiss"), calls);
	}

	/** Loads the service's free covers (of new@example.com, user 2) into three slots and waits until they are all shown. */
	private RegisterCardView loaded(RegisterCardView card) throws Exception {
		LocalApp.storeUser(2);
		// The width passed is three cover widths, each plus 20 pixels, which sizes the row for
		// three covers.
		card.loadFreeIssues(context, 3 * (context.getResources().getDimensionPixelSize(R.dimen.pm_register_notification_issue_width) + 20));
		ViewGroup covers = (ViewGroup) card.findViewById(R.id.pm_card_register_issues_root);
		waitFor(() -> covers.getChildCount() == 3);
		return card;
	}

	/** Whether nothing is left to run on the main thread, now or later. */
	private static boolean stopped() {
		// Runs three seconds of main-thread work; a zero next-task time afterwards means nothing
		// is queued, so the covers are no longer scheduling turns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
	}

	@Test
	public void theCoversStopTurningOnceTheCardIsDismissedOrDetached() throws Exception {
		loaded(card()).findViewById(R.id.pm_card_register_btn_dismiss).performClick();
		assertTrue(stopped());

		// For the detach case the card must first be in a window, so it becomes an activity's
		// content before loading.
		Activity activity = Robolectric.setupActivity(Activity.class);
		RegisterCardView card = card();
		activity.setContentView(card);
		loaded(card);
		((ViewGroup) card.getParent()).removeView(card);
		assertTrue(stopped());
	}
}

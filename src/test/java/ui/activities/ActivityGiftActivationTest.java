/*
 * Checks that a gift code redeems for a stored user the first time and is refused the second time.
 */
package ui.activities;

import static org.junit.Assert.assertEquals;
import static testing.LocalApp.waitFor;

import android.widget.EditText;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.LocalApp;

@RunWith(RobolectricTestRunner.class)
public class ActivityGiftActivationTest {

	@Rule
	public final LocalApp local = new LocalApp();

	/**
	 * Clears the status first, so the wait sees only text from this redemption, and returns the
	 * first non-empty status.
	 */
	private String redeem(ActivityGiftActivation activity, String code) throws Exception {
		TextView status = (TextView) activity.findViewById(R.id.gift_activation_status);
		status.setText("");
		((EditText) activity.findViewById(R.id.gift_activation_code)).setText(code);
		activity.findViewById(R.id.gift_activation_redeem).performClick();
		return waitFor(() -> status.getText().length() > 0 ? status.getText().toString() : null);
	}

	@Test
	public void aGiftCodeRedeemsOnceOnly() throws Exception {
		// Stores user 1 the way a sign-in would, without calling the service.
		LocalApp.storeUser(1);
		ActivityGiftActivation activity = Robolectric.buildActivity(ActivityGiftActivation.class).setup().get();

		assertEquals(activity.getString(R.string.gift_activation_redeemed), redeem(activity, "WELCOME-1012"));
		// The same code a second time must be refused.
		assertEquals(activity.getString(R.string.gift_activation_refused), redeem(activity, "WELCOME-1012"));
	}
}

package views.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.axelspringer.lossimsrevista.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegisterCardViewTest {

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
		card().findViewById(R.id.pm_card_register_btn_register).performClick();

		assertEquals(Arrays.asList("dismiss", "register"), calls);
	}

	@Test
	public void notNowSnoozesAndCloseTurnsTheCardOff() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		card().findViewById(R.id.pm_card_register_btn_remind).performClick();
		assertTrue(prefs.contains("prefsregistercardsnoozed"));

		card().findViewById(R.id.pm_card_register_btn_dismiss).performClick();
		assertTrue(prefs.getBoolean("prefsregistercarddisabled", false));
		assertEquals(Arrays.asList("dismiss", "dismiss"), calls);
	}
}

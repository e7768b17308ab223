package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.remote.MagazineServiceClient;
import localservice.MagazineService;

@RunWith(RobolectricTestRunner.class)
public class ActivityGiftActivationTest {

	@After
	public void tearDown() {
		MagazineService.stop();
	}

	private String redeem(ActivityGiftActivation activity, String code) throws InterruptedException {
		TextView status = (TextView) activity.findViewById(R.id.gift_activation_status);
		status.setText("");
		((EditText) activity.findViewById(R.id.gift_activation_code)).setText(code);
		activity.findViewById(R.id.gift_activation_redeem).performClick();
		for (int i = 0; i < 500 && status.getText().length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return status.getText().toString();
	}

	@Test
	public void aGiftCodeRedeemsOnceOnly() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(CachingApiClient.HOST_SETTING, MagazineService.start(0)).commit();
		ReflectionHelpers.setStaticField(MagazineServiceClient.class, "sInstance", null);
		GetLogin login = new GetLogin();
		login.value = new GetLogin.LoginValue();
		login.value.UserGuid = "0f8c2d6e-4b1a-4c3e-9a51-000000000001";
		AccountUtils.storeLogin(RuntimeEnvironment.getApplication(), login);
		ActivityGiftActivation activity = Robolectric.buildActivity(ActivityGiftActivation.class).setup().get();

		assertEquals(activity.getString(R.string.gift_activation_redeemed), redeem(activity, "WELCOME-1012"));
		assertEquals(activity.getString(R.string.gift_activation_refused), redeem(activity, "WELCOME-1012"));
	}
}

package login;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountCheckerTest {

	@Test
	public void probe() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("x", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
}

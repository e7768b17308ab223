/*
 * Checks that the feedback email is offered through a chooser wrapping a send intent, and that the
 * intent carries the recipient, the subject and a body holding the app title and the stored
 * account details.
 */
package support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackEmailerTest {

    @Test
    public void theEmailCarriesTheAppAndAccountDetails() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A login parsed from JSON the way a service reply would be. Only UserId and Email are
        // looked for in the body.
        AccountUtils.storeLogin(activity, new Gson().fromJson(
                "{\"success\":true,\"value\":{\"UserGuid\":\"u-7\",\"UserId\":\"77\",\"Email\":\"ann@mail.example\"}}", GetLogin.class));

        FeedbackEmailer.sendFeedbackEmailWithSubject(activity, "Help");

        // The chooser is recorded as the next activity the screen started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual email intent as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"support@helpdesk.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Help", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("App Title: Magazine Store | Android (Google)"));
        // The account line shows UserId, not UserGuid.
        assertTrue(body, body.contains("Account: 77"));
        assertTrue(body, body.contains("User Email: ann@mail.example"));
    }
}

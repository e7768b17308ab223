/*
 * Checks that shortening a URL gives an empty string when the configured shortener service does
 * not answer.
 */
package support;

import static org.junit.Assert.assertEquals;

import localservice.MagazineService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.LocalApp;

@RunWith(RobolectricTestRunner.class)
public class UrlShortenerTest {

    @Rule
    public final LocalApp local = new LocalApp();

    @Test
    public void aServiceThatDoesNotAnswerGivesAnEmptyString() throws Exception {
        // Points the shortener at the local service, then stops the service, so the request finds
        // no server.
        local.shortener();
        MagazineService.stop();

        assertEquals("", UrlShortener.shortenUrl("http://www.magstore.example/issue/1011"));
    }
}

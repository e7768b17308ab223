package support;

import static org.junit.Assert.assertEquals;

import localservice.MagazineService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlShortenerTest {

    private static final String LONG_URL = "http://www.magstore.example/issue/1011";

    @After
    public void tearDown() {
        MagazineService.stop();
        System.clearProperty(UrlShortener.URL_SETTING);
    }

    @Test
    public void theShortUrlComesFromTheService() throws Exception {
        String base = MagazineService.start(0);
        System.setProperty(UrlShortener.URL_SETTING, base + "/urlshortener/v1/url");

        assertEquals(base + "/s/1", UrlShortener.shortenUrl(LONG_URL));
    }

    @Test
    public void aServiceThatDoesNotAnswerGivesAnEmptyString() throws Exception {
        System.setProperty(UrlShortener.URL_SETTING, MagazineService.start(0) + "/urlshortener/v1/url");
        MagazineService.stop();

        assertEquals("", UrlShortener.shortenUrl(LONG_URL));
    }
}

/*
 * Checks that each one-shot preference flag reads true on its first read and false afterwards, and
 * that consuming one flag leaves the other untouched.
 */
package support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceFlagsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachFlagIsTrueOnlyOnItsFirstRead() {
        assertTrue(PreferenceFlags.consumeShouldAnimateSpecials(context));
        assertFalse(PreferenceFlags.consumeShouldAnimateSpecials(context));
        // Still true here even though the specials flag was just consumed.
        assertTrue(PreferenceFlags.consumeShouldShowNavDrawer(context));
        assertFalse(PreferenceFlags.consumeShouldShowNavDrawer(context));
    }
}

package pm.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dorvavo.magclonerreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryFlagsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theServiceCountryCodeFindsItsFlag() {
        ImageView flag = new ImageView(context);
        flag.setVisibility(View.GONE);

        CountryFlags.setFlagImage(context, "GB", flag);

        assertEquals(R.drawable.flag_gb, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, flag.getVisibility());
    }
}

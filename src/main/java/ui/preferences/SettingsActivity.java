package ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.utils.DeviceUtils;

/**
 * The settings screen: the Amazon settings on Amazon devices, the account settings elsewhere.
 */
public class SettingsActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content,
                    DeviceUtils.isAmazonDevice(this) ? new AmazonSettingsFragment() : new AccountSettingsFragment()).commit();
        }
    }

    /** A sign-in from the link-account entry (result 100) rebuilds the screen to show the account. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 100) {
            recreate();
        }
    }
}

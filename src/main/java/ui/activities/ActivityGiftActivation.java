package ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;

import app.remote.MagazineServiceClient;

/**
 * Redeems a gift code (a voucher for an issue or a subscription) for the signed-in user.
 */
public class ActivityGiftActivation extends BaseActivity {

    private EditText codeView;
    private TextView statusView;

    /** Opened from the page shown; without one (null) nothing opens. */
    public static void start(Fragment fragment) {
        if (fragment != null) {
            fragment.startActivity(new Intent(fragment.getActivity(), ActivityGiftActivation.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_activation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        codeView = (EditText) findViewById(R.id.gift_activation_code);
        statusView = (TextView) findViewById(R.id.gift_activation_status);
        findViewById(R.id.gift_activation_redeem).setOnClickListener(v -> redeem());
    }

    private void redeem() {
        if (!DeviceUtils.isNetworkAvailable(this)) {
            DialogUtils.showNoConnectionDialog(this);
            return;
        }
        DialogUtils.showProgress(this);
        MagazineServiceClient.getInstance(this).redeemGiftCode(this, codeView.getText().toString().trim(), AppUtils.getMagazine(this),
                reply -> showStatus(reply != null && reply.success), error -> showStatus(false));
    }

    private void showStatus(boolean redeemed) {
        DialogUtils.dismissProgress();
        statusView.setText(redeemed ? R.string.gift_activation_redeemed : R.string.gift_activation_refused);
    }
}

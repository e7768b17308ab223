/*
 * Sign-in prompt that hands the user to the sign-in or account-creation screen and relays the
 * outcome to whoever opened it. Both buttons launch their screen for result, and onActivityResult
 * decides whether the popup closes, so the caller's result comes either from that relay or from
 * the default set in onCreate.
 */
package ui.popups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.axelspringer.lossimsrevista.R;

import ui.activities.ActivityAccountCreate;
import ui.activities.ActivityAccountMain;

/**
 * Asks a signed-out user to sign in or to create an account. Opened for result with request code
 * 0; passes on result 100 (with "keyrefresh") once an account is stored, 200 otherwise.
 */
public class PopupLoginRegister extends PopupBase {

    public static void show(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PopupLoginRegister.class), 0);
    }

    /** The result reaches the fragment's onActivityResult. */
    public static void show(Fragment fragment) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), PopupLoginRegister.class), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_login_register);
        // Preset result: if the popup is dismissed, or a child returns anything but 100, the
        // caller receives 200.
        setResult(200);

        findViewById(R.id.popup_login_register_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(PopupLoginRegister.this, ActivityAccountMain.class), 0);
            }
        });
        findViewById(R.id.popup_login_register_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(PopupLoginRegister.this, ActivityAccountCreate.class), 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so a 100 from either child counts, and the child's
        // intent with its extras is passed on to the caller.
        if (resultCode == 100) {
            setResult(100, data);
            finish();
        }
    }
}

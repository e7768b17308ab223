/*
 * Shows a plain alert with the subscription terms and one OK button that only dismisses it;
 * nothing is stored or returned.
 */
package ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.axelspringer.lossimsrevista.R;

/**
 * How subscriptions are billed, renewed and cancelled.
 */
public class SubscriptionInfoDialog {

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.subscription_info_title)
                .setMessage(R.string.subscription_info).setPositiveButton(android.R.string.ok, null).show();
    }
}

/*
 * Lets the user restore store purchases from an alert dialog. newInstance keeps the "subscribed
 * elsewhere" flag in the fragment arguments, and onCreateDialog reads it to choose the message and
 * whether to add a code-entry button. The restore button runs a PurchaseHelper, and the callback
 * passed to its run then asks the refreshable fragments of the host activity to reload.
 */
package ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.axelspringer.lossimsrevista.R;

import pricing.BasePurchaseManager;
import pricing.PurchaseHelper;
import ui.activities.ActivityGiftActivation;

/**
 * Offers to restore the store's purchases; the pages showing purchases reload afterwards. A user
 * subscribed elsewhere (e.g. to the print edition) may enter a code instead.
 */
public class RestoreDialog extends DialogFragment {

    private static final String ARG_SUBSCRIBED_ELSEWHERE = "subscribedelsewhere";

    /**
     * The flag is kept in the arguments bundle rather than a field, so it is still there when
     * Android re-creates the fragment through its no-argument constructor.
     */
    public static DialogFragment newInstance(boolean subscribedElsewhere) {
        RestoreDialog dialog = new RestoreDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SUBSCRIBED_ELSEWHERE, subscribedElsewhere);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured once as final because the button lambdas use it after this method has returned.
        final FragmentActivity activity = getActivity();
        boolean subscribedElsewhere = getArguments().getBoolean(ARG_SUBSCRIBED_ELSEWHERE);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.restore_title)
                .setMessage(subscribedElsewhere ? R.string.restore_message_subscribed_elsewhere : R.string.restore_message)
                .setPositiveButton(R.string.restore_button, (dialog, which) ->
                        PurchaseHelper.create(activity, null, activity, null, null, null).run(() -> {
                            // Only fragments implementing PurchaseCompleteListener are refreshed;
                            // any other fragment in the manager is skipped.
                            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                                if (page instanceof BasePurchaseManager.PurchaseCompleteListener) {
                                    ((BasePurchaseManager.PurchaseCompleteListener) page).onRefreshRequested();
                                }
                            }
                        }))
                .setNegativeButton(android.R.string.cancel, null);
        // The neutral button exists only for users subscribed elsewhere; otherwise the dialog has
        // just restore and cancel.
        if (subscribedElsewhere) {
            builder.setNeutralButton(R.string.restore_enter_code, (dialog, which) -> ActivityGiftActivation.start(this));
        }
        return builder.create();
    }
}

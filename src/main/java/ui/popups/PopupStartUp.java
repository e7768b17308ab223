/*
 * Welcome offer screen that shows the latest issue's cover and a trial or welcome line, then
 * closes with a result code naming the button pressed. show packs the issue and the subscription
 * info into the intent as parcelable extras, and onCreate reads both back. The caller's
 * onActivityResult acts on the code; this screen only reports the choice and never starts a
 * purchase itself.
 */
package ui.popups;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;

/**
 * Welcome offer shown once on a title's first visit. Opened for result with request code 1002;
 * results: 3004 subscribe, 3005 buy the latest issue, 3006 restore purchases.
 */
public class PopupStartUp extends PopupBase {

    private static final String ISSUE_EXTRA = "issue";
    private static final String SUBS_EXTRA = "subs";

    public static void show(Fragment fragment, Issue latestIssue, GetSubscriptions.GetSubscriptionsValue subs) {
        Intent intent = new Intent(fragment.getActivity(), PopupStartUp.class);
        intent.putExtra(ISSUE_EXTRA, latestIssue);
        intent.putExtra(SUBS_EXTRA, subs);
        fragment.startActivityForResult(intent, 1002);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_startup);
        // Both extras are required: show always puts them, and the code below uses issue and subs
        // without a null check.
        Issue issue = getIntent().getParcelableExtra(ISSUE_EXTRA);
        GetSubscriptions.GetSubscriptionsValue subs = getIntent().getParcelableExtra(SUBS_EXTRA);

        // The cover comes from the issue's mid-size cover URL; the text below names the longest
        // free-trial length when a trial exists, and falls back to the plain welcome string
        // otherwise.
        ImageLoader.getInstance(this, 1, false).loadImage(issue.getMidCoverUrl(), (ImageView) findViewById(R.id.popup_startup_cover), false);
        ((TextView) findViewById(R.id.popup_startup_text)).setText(subs.hasFreeTrial()
                ? getString(R.string.popup_startup_trial, subs.getMaxFreeTrialLength()) : getString(R.string.popup_startup_welcome));

        Button subscribe = (Button) findViewById(R.id.popup_startup_subscribe);
        subscribe.setText(subs.getSubButtonText());
        subscribe.setOnClickListener(v -> finishWith(3004));
        findViewById(R.id.popup_startup_buy).setOnClickListener(v -> finishWith(3005));
        findViewById(R.id.popup_startup_restore).setOnClickListener(v -> finishWith(3006));
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }
}

/*
 * A registration prompt card with three buttons above a strip of rotating covers of complimentary
 * issues. loadFreeIssues works out how many cover slots fit in the given width, fetches the
 * issues, shuffles them and posts scrollRunnable. The runnable first fills the slots back to back
 * and then replaces one cover every SCROLL_DELAY_MS. Attaching to a window posts the runnable,
 * while detaching or any button cancels it. Each button goes through dismissCard to notify the
 * listener, and the two non-register buttons also store the user's choice through NetworkUtils.
 */
package views.cards;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetIssueMagazine;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import app.remote.MagazineServiceClient;

import java.util.ArrayList;
import java.util.Collections;

public class RegisterCardView extends FrameLayout {

    private LinearLayout issuesRoot;
    /**
     * All posts run on the thread that built the card, so the runnable and addIssueImage change
     * views on that thread.
     */
    private Handler handler = new Handler();
    private int currentIndex = 0;
    protected ArrayList<Issue> issues;
    /**
     * True only during the first fill. Once the slots are full it turns false and is never set
     * back, so every later step waits SCROLL_DELAY_MS.
     */
    boolean scrolling = true;
    private RegisterListener listener;
    private int visibleSlots;
    private TextView subtext;
    /**
     * Pixel margin on each side of a cover. It is counted twice in the slot width used by
     * loadFreeIssues.
     */
    private static final int ISSUE_SPACING = 10;
    private static final int SCROLL_DELAY_MS = 1000;

    public RegisterCardView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

        // In the layout editor nothing is inflated, so issuesRoot and subtext stay null there.
        if (!isInEditMode()) {
            LayoutInflater li = LayoutInflater.from(context);
            li.inflate(R.layout.pm_card_register, this, true);

            issuesRoot = (LinearLayout) findViewById(R.id.pm_card_register_issues_root);
            subtext = (TextView) findViewById(R.id.pm_card_register_subtext);

            setupButtons(context);
        }
    }


    private void setupButtons(final Context context) {

        Button registerButton = (Button) findViewById(R.id.pm_card_register_btn_register);
        registerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCard();
                if (listener != null) {
                    listener.onRegister();
                }
            }
        });

        // "Not now" snoozes the card, while the dismiss button below disables it.
        Button notNowButton = (Button) findViewById(R.id.pm_card_register_btn_remind);
        notNowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCard();
                NetworkUtils.snoozeRegisterCard(context);
            }
        });


        ImageButton dismissButton = (ImageButton) findViewById(R.id.pm_card_register_btn_dismiss);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCard();
                NetworkUtils.disableRegisterCard(context);
            }
        });
    }

    private void dismissCard() {
        // Removing the pending callback stops the cover rotation before the listener is told.
        handler.removeCallbacks(scrollRunnable);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /** Covers turn only while the card is attached; a repeat attach turns them on again. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If no issues have arrived yet, this post returns without reposting, and the post in
        // loadFreeIssues then starts the cycle.
        handler.post(scrollRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(scrollRunnable);
        super.onDetachedFromWindow();
    }

    public void setListener(RegisterListener listener) {
        this.listener = listener;
    }

    /**
     * Load random issue publication images into the thumbnail slots that we have.
     * We repeat a set of issues as the time passes
     */
    public void loadFreeIssues(final Context context, int slotsAvailable) {
        // Example: a cover width of 80 px gives slots of 100 px, so 350 px available yields 3
        // slots because integer division drops the remainder. A width below one slot gives 0, and
        // no covers are ever created.
        int issueWidth = getResources().getDimensionPixelSize(R.dimen.pm_register_notification_issue_width) + 2 * ISSUE_SPACING;
        visibleSlots = slotsAvailable / issueWidth;
        MagazineServiceClient.getInstance(context).fetchComplimentaryIssues(context, new Response.Listener<GetIssueMagazine>() {
            @Override
            public void onResponse(GetIssueMagazine results) {
                try {
                    issues = results.value;
                    // An empty result asks the listener to dismiss, and the strip never starts.
                    if (issues.size() == 0) {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    } else {
                        subtext.setText(context.getResources().getString(R.string.pm_register_notification_no_free_issues, results.value.size()));
                        // Shuffling reorders results.value in place, so the rotation order differs
                        // on each load.
                        Collections.shuffle(issues);
                        handler.post(scrollRunnable);
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        });
    }

    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself; the cycle starts from the post in loadFreeIssues or an attach and
            // stops on dismiss or detach.
            if (issues == null || issues.size() == 0) {
               //Do nothing because we haven't loaded any yet
            } else {
                // Trace with 3 slots and 5 issues: three immediate posts create views for issues
                // 0, 1 and 2, then each second slots 0, 1 and 2 in turn receive issues 3, 4, 0 and
                // so on.
                addIssueImage(issues.get(currentIndex));
                currentIndex++;
                if (currentIndex == issues.size()) {
                    currentIndex = 0;
                }
                if (issuesRoot.getChildCount() < visibleSlots && scrolling) {
                    handler.post(scrollRunnable);
                } else {
                    scrolling = false;
                    // Removing before reposting leaves at most one pending run, even when both an
                    // attach and loadFreeIssues have posted.
                    handler.removeCallbacks(scrollRunnable);
                    handler.postDelayed(scrollRunnable, SCROLL_DELAY_MS);
                }
            }
        }
    };

    /**
     * Index of the existing view to overwrite next once all visibleSlots views exist. It cycles
     * from 0 to visibleSlots minus 1.
     */
    private int nextSlot = 0;

    /**
     * If there is space, create a new image view to load the image into. If there is no space, reuse the existing one
     */
    private void addIssueImage(Issue issue) {
        ImageView iv;

        if (issuesRoot.getChildCount() < visibleSlots) {
            iv = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.pm_register_notification_issue_width),
                    getResources().getDimensionPixelSize(R.dimen.pm_register_notification_issue_height));
            // These margins match the slot width computed in loadFreeIssues, so the created views
            // fill exactly the counted slots.
            params.setMargins(ISSUE_SPACING, 0, ISSUE_SPACING, 0);
            iv.setLayoutParams(params);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            issuesRoot.addView(iv);
        } else {
            iv = (ImageView) issuesRoot.getChildAt(nextSlot);
            nextSlot++;
            if (nextSlot == visibleSlots) {
                nextSlot = 0;
            }
        }

        if (iv != null) {
            // The image URL is the issue's Url followed by a fixed suffix.
            ImageLoader.getInstance(getContext(), 1, false).loadImage(issue.Url + "low/0000.bin", iv, true, 500, 500);
        }
    }

    /**
     * onRegister follows a tap on the register button. onDismiss follows every button and also an
     * empty issue list.
     */
    public interface RegisterListener {
        void onRegister();
        void onDismiss();
    }
}

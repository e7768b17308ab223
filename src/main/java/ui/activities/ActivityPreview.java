/*
 * Shows an issue's preview page images in a swipeable pager with an underline indicator. When the
 * issue is priced and the user lacks paid access, it adds a final upsell page. startPreview packs
 * the issue, magazine, subscription flag and start page into extras and launches for result 1001.
 * onCreate reads those extras and sets showUpsell before setupPager, because the adapter's count
 * depends on it. The upsell page reports its choice through previewListener, which sets result
 * 3001 (with the issue) or 3004 and finishes. The activity also finishes in onStop, so it never
 * stays behind once hidden.
 */
package ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.analytics.PreviewController;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.utils.AndroidVersion;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.NetworkUtils;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.viewpagerindicator.UnderlinePageIndicator;

import views.PreviewPageView;

/**
 * Show a preview of an issue to the user. This is a separate activity that shows a slider image of
 * all the preview pages, some of which may be custom pages.
 *
 */
public class ActivityPreview extends BaseActivity {

    /**
     * startPreview and onCreate must use the same keys, or the extras read back as null, false or
     * 0.
     */
    private static final String KEY_START_PAGE = "keystartpage";
    public static final String KEY_SHOW_SUBSCRIPTIONS = "keyshowsubs";

    public Magazine magazine;
    public  Activity activity;
    /**
     * A page number, meaning a value stored in issue.PreviewPages, not a pager index.
     */
    int startPage;

    private Context context;
    private Issue issue;
    private boolean showUpsell;
    private PreviewController controller;
    private boolean showSubscriptions;


    @TargetApi(16)
    public static void startPreview(Activity activity, Issue issue, Magazine magazine, boolean addSubscriptionsCover, int startPage, View view) {
        Intent intent = new Intent(activity, ActivityPreview.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("issueobject", issue);
        bundle.putParcelable("magobj", magazine);
        bundle.putBoolean(KEY_SHOW_SUBSCRIPTIONS, addSubscriptionsCover);
        bundle.putInt(KEY_START_PAGE, startPage);
        intent.putExtras(bundle);

        if (AndroidVersion.isJellyBeanOrLater() && view != null) {
            // The caller receives request code 1001 with result 3001 or 3004 from previewListener.
            // A back press or Up ends the screen without either result.
            activity.startActivityForResult(intent, 1001, DeviceUtils.makeTransitionBundle(view));
        } else {
            activity.startActivityForResult(intent, 1001);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview);
        activity = this;
        context = this;

        // A failure reading extras (none at all included) ends the screen here when no issue was
        // read, as the rest of onCreate needs the issue.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                finish();
            }
            issue = bundle.getParcelable("issueobject");
            magazine = bundle.getParcelable("magobj");
            showSubscriptions = bundle.getBoolean(KEY_SHOW_SUBSCRIPTIONS);
            startPage = bundle.getInt(KEY_START_PAGE);
        } catch (Exception e) {
            if (issue == null) {
                finish();
                return;
            }
        }

        if (magazine == null) {
            // Used when the extras carry no magazine.
            magazine = AppUtils.getMagazine(context);
        }

        if(AppUtils.showIssueTitle(context)){
            // Set the title and issue name in the action bar.
            getSupportActionBar().setTitle(this.issue.TitleName + " | " + this.issue.Name);
        }
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
        // Must be decided before setupPager, because getCount reads it. Example: PricingTier 0
        // never shows the upsell page.
        if (issue.PricingTier > 0 && !AppUtils.hasPaidAccess(this)) {
            showUpsell = true;
        } else {
            showUpsell = false;
        }
        setupPager();

        // The hint appears only on first creation, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            showPreviewHint();
        }

        // onPause calls pause on this controller, so it relies on onCreate having reached this
        // line.
        controller = DeviceUtils.getPreviewController(context);
    }

    /**
     * Show a dialog to let user know this is preview images only.
     */
    private void showPreviewHint() {
        // The dialog is shown only when the device is not on Wi-Fi.
        if (!NetworkUtils.isWifiConnected(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.tooltip_preview_message).setTitle(R.string.tooltip_preview_title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Setup the pager and move it to the requested start page.
     */
    private void setupPager() {
        // Enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        ViewPager pager = (ViewPager) findViewById(R.id.previewViewPager);
        PreviewPagerAdapter adapter = new PreviewPagerAdapter();
        pager.setAdapter(adapter);

        UnderlinePageIndicator pageIndicator = (UnderlinePageIndicator) findViewById(R.id.previewUnderlinePageIndicator);
        pageIndicator.setViewPager(pager);

        // Set start page, if it is one of the preview pages.
        for (int x = 0; x < issue.PreviewPages.size(); x++) {
            if (issue.PreviewPages.get(x) == startPage) {
                pageIndicator.setCurrentItem(x);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onPause() {
        super.onPause();

        controller.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        finish();

    }

    /**
     * Passed to the upsell page's bind, which calls back when the user picks the issue or a
     * subscription.
     */
    private PreviewPageView.PageListener previewListener = new PreviewPageView.PageListener() {
        @Override
        public void onIssueSelected() {
            Intent intent = new Intent();
            intent.putExtra("issue", issue);
            // The chosen issue goes back to the caller under the extra "issue".
            setResult(3001, intent);
            finish();
        }

        @Override
        public void onSubscribeSelected() {
            setResult(3004);
            finish();
        }
    };

    /**
     * Handles the preview image for each page, plus an extra upsell page at the end when needed.
     *
     */
    private class PreviewPagerAdapter extends PagerAdapter {


        private ImageLoader imageLoader;
        private LayoutInflater inflater;

        public PreviewPagerAdapter() {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context, 1, true);
        }

        @Override
        public int getCount() {
            // Example: three preview pages plus the upsell page give four positions.
            return showUpsell ? issue.PreviewPages.size() + 1 : issue.PreviewPages.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            View imageLayout;

            // The last position is the upsell page only when showUpsell is true. Otherwise every
            // position is an image.
            if (position >= getCount() - 1 && showUpsell) {
                // The page passed to the upsell view is one past the last preview page number, for
                // example 10 for [1, 4, 9]. If reading it throws, as with an empty list, it stays
                // 8.
                int page = 8;
                try {
                    page = issue.PreviewPages.get(issue.PreviewPages.size() - 1) + 1;
                } catch (Exception e) {
                }

                PreviewPageView previewView = new PreviewPageView(context, null);
                imageLayout = previewView;
                previewView.bind(issue, magazine, activity, page, previewListener, showSubscriptions);
                ((ViewPager) collection).addView(imageLayout, 0);
            } else {

                imageLayout = inflater.inflate(R.layout.list_item_preview, null);
                ImageView iv = (ImageView) imageLayout.findViewById(R.id.previewItemImage);

                // CustomOnly issues name the file by pager position under "custom/". Others use
                // the page number at that position under "/mid/".
                if (issue.CustomOnly) {
                    imageLoader.loadImage(issue.Url + "custom/" + DownloadUtils.customPageFileName(position), iv);
                } else {
                    imageLoader.loadImage(issue.Url + "/mid/" + DownloadUtils.getPageFileName(issue.PreviewPages.get(position)), iv);
                }

                // Show the image!
                ((ViewPager) collection).addView(imageLayout, 0);

            }

            return imageLayout;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager rebuild every item whenever the data set
            // changes.
            return POSITION_NONE;
        }


        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores whatever it is given.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
            // Only FrameLayout and PreviewPageView items are removed from the pager. Items of any
            // other view type stay attached.
            if (object instanceof FrameLayout) {
                ((ViewPager) collection).removeView((FrameLayout) object);
            } else if (object instanceof PreviewPageView) {
                ((ViewPager) collection).removeView((PreviewPageView) object);
            }
        }
    }
}

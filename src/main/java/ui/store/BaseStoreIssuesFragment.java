/*
 * Drives a magazine store home screen: the newest issue sits in a header with buy, subscribe and
 * download controls, the other issues fill a grid, and on tablets special issues sit in a sliding
 * panel. loadIssues starts an issues request and a subscriptions request side by side. Each reply
 * sets its own flag, and onLoadComplete finishes loading only once both flags are set. Issue
 * replies pass through handleIssuesResult into onIssuesLoaded, which builds the grids and the
 * header; subscription replies name and filter the plans, apply store prices and fill the
 * subscribe row. initViews must run first, because every view field the loading code touches is
 * assigned there.
 */
package ui.store;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.downloaders.issuepage.PageIndexListener;
import com.dorvavo.magclonerreader.provider.CustomIssueBuilder;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.utils.AndroidVersion;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.Logger;
import com.dorvavo.magclonerreader.utils.NetworkUtils;
import com.dorvavo.magclonerreader.utils.PromptUtils;
import com.dorvavo.magclonerreader.utils.ShareHelper;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.analytics.AnalyticsHelper;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import analytics.AnalyticsTracker;
import app.remote.MagazineServiceClient;
import pricing.BasePurchaseManager;
import pricing.PriceFormatter;
import pricing.SubscriptionPricing;
import provider.DownloaderProvider;
import storage.SpecialIssueTracker;
import support.PreferenceFlags;

import ui.adapters.HomeIssueAdapter;
import ui.adapters.listeners.PopupMenuListener;
import ui.activities.ActivityBrandedHome;
import ui.activities.ActivityGiftActivation;
import ui.activities.ActivityWebView;
import ui.dialogs.RestoreDialog;
import ui.issuemenu.IssueMenu;
import ui.popups.PopupIssue;
import ui.popups.PopupLoginRegister;
import ui.popups.PopupStartUp;
import ui.popups.PopupSubscriptions;

import views.PinProgressButton;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Subclasses supply the purchase steps through the three abstract methods. The fragment itself
 * reacts to menu taps, grid card taps, download progress callbacks and results from the popups it
 * starts.
 */
public abstract class BaseStoreIssuesFragment extends Fragment
        implements PageIndexListener, BasePurchaseManager.PurchaseCompleteListener, PopupMenuListener {

    /**
     * Milliseconds that schedulePeek waits, through Handler.postDelayed, before the specials
     * handle animates into view.
     */
    private static final long specialsPeekDelay = 3000;
    /**
     * Bundle keys used by onSaveInstanceState and restoreState; the issue list itself goes under
     * the literal key "issueobject".
     */
    private static final String KEY_IS_LOADING_COMPLETE = "isloadingcomplete";
    private static final String KEY_SUBSCRIBED_ELSEWHERE = "subscribedelsewhere";
    private static final String LOG_TAG = "BaseStoreIssues";
    /**
     * Request code for the activation web page; onActivityResult reloads issues from the server
     * whenever this code returns, whatever the result code.
     */
    private static final int activateSubscriptionRequest = 100;
    /**
     * Boxed flag that onLoadComplete unboxes, so it has to be set before loading finishes.
     */
    protected Boolean showWelcomeScreen;
    /**
     * In multi-title apps onLoadComplete opens the subscriptions popup once, after loading, and
     * then clears this flag; it is skipped whenever pendingIssue is set.
     */
    protected boolean pendingSubscriptionPopup;
    /**
     * Cleared by loadIssues and set by onIssuesLoaded; onLoadComplete also needs
     * subscriptionsLoaded before it acts.
     */
    protected boolean issuesLoaded;
    /**
     * Set the first time onLoadComplete gets past its gate, and kept across recreation. Until then
     * menu taps do nothing and a failed load always shows the error dialog.
     */
    protected boolean loadingComplete = false; // start off as false
    protected Context context;
    /**
     * Always issues.get(0) once updateLatestIssue has run; it fills the header and is left out of
     * the regular grid.
     */
    protected Issue latestIssue;
    protected Magazine magazine;
    protected FrameLayout loadingScreen;
    protected ActionBar actionBar;
    /**
     * Index 0 is treated as the latest issue throughout the class.
     */
    protected ArrayList<Issue> issues;
    protected GetSubscriptions subscriptions;
    /**
     * In multi-title apps onLoadComplete opens the issue popup for the loaded issue with the same
     * Id, then clears this field.
     */
    protected Issue pendingIssue;
    /**
     * The host activity, cast in onAttach; it supplies the download service that the issue menu,
     * opening and archiving use.
     */
    private DownloaderProvider activityListener;
    /**
     * Set by both subscription callbacks, success or error, and never cleared by loadIssues, so
     * after the first load a reload's onLoadComplete only waits for the issues flag.
     */
    private boolean subscriptionsLoaded = false;
    private boolean subscribedElsewhere;
    private GridView issuesGrid;
    private GridView specialsGrid;
    private RelativeLayout latestIssueLayout;
    private RelativeLayout subscriptionsLayout;
    /**
     * Height of the latest-issue header, measured once after the first layout; it caps how far the
     * header slides up.
     */
    private int headerHeight;
    /**
     * Highest top of the first grid child seen so far; getScrollOffset measures scrolling from it.
     * It starts at 0 and hideSubscriptions resets it to 0.
     */
    private int lastScrollTop;
    private FrameLayout latestIssueRoot;
    private TextView subscribeTextView;
    private TextView tapForDetails;
    private ImageView latestCover;
    private TextView latestTitle;
    private TextView latestSynopsis;
    private Button buyButton;
    private TextView buyText;
    private Button subscribeButton;
    private TextView customLabel;
    private PinProgressButton printPinButton;
    private PinProgressButton customPinButton;
    private HomeIssueAdapter issuesAdapter;
    private HomeIssueAdapter specialsAdapter;
    private SlidingUpPanelLayout slidingPanel;
    private TextView specialsSubtitle;
    private View specialsLayout;
    private View specialsDragView;
    private ImageView specialCover1;
    private ImageView specialCover2;
    private ImageView specialCover3;
    private View specialsFadingView;
    private Drawable specialsImagesBackground;
    private Drawable specialsTextBackground;
    private boolean specialsVisible;
    private boolean specialsSetUp;
    /**
     * Count of special issues that SpecialIssueTracker reports as new. While it is nonzero, the
     * subtitle keeps the new-issues text instead of the show and hide hints.
     */
    private int newSpecialIssuesCount;
    /**
     * True between schedulePeek and onPause; peekSpecials checks it so that a delayed runnable
     * does nothing after a pause.
     */
    private boolean peekPending;
    private Handler peekHandler;
    /**
     * Grid top padding before the default padding is added: the header height, or the bottom of
     * the subscriptions row when that row is visible.
     */
    private int headerOffset;
    private View subscriptionsDivider;
    private MenuItem refreshMenuItem;
    /**
     * User id at the last load; onResume compares the current id against it to spot an account
     * switch.
     */
    private String lastUserId;
    /**
     * The grid's content: every issue except the latest, with the specials removed when the
     * specials panel is active.
     */
    private ArrayList<Issue> regularIssues;
    private ArrayList<Issue> specialIssues;
    /**
     * Holds one entry per issue, in the same order as issues, with null wherever no custom edition
     * was built; that is why customIssues.get(0) belongs to the latest issue.
     */
    private ArrayList<CustomIssue> customIssues;
    /**
     * Shared by both grids. getItemAtPosition reads from whichever grid was tapped, so the
     * position needs no translation.
     */
    private AdapterView.OnItemClickListener issueClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AnalyticsHelper.sendEventSafely(context, "Homepage", "ViewIssueDetails", "BackIssue");
            Issue issue = (Issue) parent.getItemAtPosition(position);
            openIssueDetails(issue, view);
        }
    };
    /**
     * Error listener for the issues request: a failed request ends as a failed result, with an
     * error.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            handleIssuesResult(false, false);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            activityListener = (DownloaderProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Wires up the views and the click and scroll handlers. The API annotation covers
     * removeOnGlobalLayoutListener, which is only called after a runtime version check.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public void initViews(final View view) {
        setHasOptionsMenu(true);
        actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        issuesGrid = (GridView) view.findViewById(R.id.homepage_gridView);
        latestIssueRoot = (FrameLayout) view.findViewById(R.id.home_latest_issue_linearlayout_root);
        latestIssueLayout = (RelativeLayout) view.findViewById(R.id.home_latest_issue_relativelayout_issue);
        // getHeight returns 0 before layout, so the header height is read in a listener that runs
        // once after the first layout and then removes itself; older platforms only have the
        // deprecated removal method.
        latestIssueRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Logger.log("test", "Setting top padding");
                headerHeight = view.findViewById(R.id.home_latest_issue_relativelayout_issue).getHeight();

                if (AndroidVersion.isJellyBeanOrLater()) {
                    latestIssueRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    latestIssueRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        subscriptionsLayout = (RelativeLayout) view.findViewById(R.id.home_latest_issue_relativelayout_subs);
        // Slides the header up as the grid scrolls, so the header appears to scroll with the first
        // row.
        issuesGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int scroll = getScrollOffset();

                if (latestIssueRoot.getTop() == -headerHeight && scroll < 0) {
                    Logger.log("LatestIssue", "Not moving because off screen already");
                } else {
                    Logger.log("LatestIssue", "MaxHeaderScroll: " + headerHeight);
                    // With headerHeight 300, a scroll of 120 puts the header at y -120; a scroll
                    // of 500 clamps it to -300, fully hidden.
                    int top = Math.max(-headerHeight, -scroll);
                    latestIssueRoot.setY(top);
                }
            }
        });
        issuesGrid.setOnItemClickListener(issueClickListener);
        specialsGrid = (GridView) view.findViewById(R.id.homepage_gridview_specials);
        specialsGrid.setOnItemClickListener(issueClickListener);
        specialCover1 = (ImageView) view.findViewById(R.id.homepage_imageview_special_issue1);
        specialCover2 = (ImageView) view.findViewById(R.id.homepage_imageview_special_issue2);
        specialCover3 = (ImageView) view.findViewById(R.id.homepage_imageview_special_issue3);
        slidingPanel = (SlidingUpPanelLayout) view.findViewById(R.id.homepage_sliding_up_panel);
        specialsFadingView = view.findViewById(R.id.homepage_specials_fading_view);
        specialsDragView = view.findViewById(R.id.homepage_specials_dragview);
        specialsLayout = view.findViewById(R.id.homepage_linearlayout_specials);
        specialsTextBackground = view.findViewById(R.id.homepage_specials_text_layout).getBackground();
        specialsImagesBackground = view.findViewById(R.id.homepage_specials_images_layout).getBackground();
        specialsSubtitle = (TextView) view.findViewById(R.id.homepage_textview_specials_subtitle);
        latestCover = (ImageView) view.findViewById(R.id.home_latest_issue_imageview);
        latestTitle = (TextView) view.findViewById(R.id.home_latest_issue_textview_title);
        latestSynopsis = (TextView) view.findViewById(R.id.home_latest_issue_textview_synopsis);
        tapForDetails = (TextView) view.findViewById(R.id.home_latest_issue_tap_for_details);
        subscribeTextView = (TextView) view.findViewById(R.id.home_latest_issue_textview_subscribe);
        buyText = (TextView) view.findViewById(R.id.home_latest_issue_textview_buy_issue);
        buyButton = (Button) view.findViewById(R.id.home_latest_issue_button_buy);
        subscribeButton = (Button) view.findViewById(R.id.home_latest_issue_button_subscribe);
        // openSubscriptions does nothing until both the subscriptions and the latest issue have
        // loaded.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubscriptions();
            }
        });
        subscriptionsDivider = view.findViewById(R.id.home_latest_issue_view_subs_divider);
        customLabel = (TextView) view.findViewById(R.id.home_latest_issue_textview_custom);
        printPinButton = (PinProgressButton) view.findViewById(R.id.home_latest_issue_pin_print);
        customPinButton = (PinProgressButton) view.findViewById(R.id.home_latest_issue_pin_custom);
        // Both pin buttons lead to the same archive confirmation for the latest issue, whichever
        // edition the button stands for.
        printPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDownload();
            }
        });
        customPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDownload();
            }
        });
        FrameLayout coverFrame = (FrameLayout)view.findViewById(R.id.home_latest_issue_framelayout_cover);
        coverFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIssueDetails(latestIssue, latestCover);
            }
        });

        loadingScreen = (FrameLayout) view.findViewById(R.id.storePurchaseLoadingScreen);
    }

    /**
     * Makes the grid's first row start below the header. For example, a header bottom of 400 and a
     * default padding of 16 give a top padding of 416, with 16 on the other sides.
     */
    private void updateGridPadding() {
        int padding = getResources().getDimensionPixelSize(R.dimen.default_padding);
        headerOffset = latestIssueLayout.getHeight();

        // A visible subscriptions row sits below the issue layout, so the offset becomes that
        // row's bottom edge instead.
        if (subscriptionsLayout != null && subscriptionsLayout.getVisibility() == View.VISIBLE) {
            headerOffset = subscriptionsLayout.getTop() + subscriptionsLayout.getHeight();
        }

        issuesGrid.setPadding(padding, headerOffset + padding, padding, padding);
        issuesGrid.requestLayout();

        //re-align view because of changing padding
        issuesGrid.smoothScrollToPosition(0);
        Logger.log("test", "mheaderheight = " + headerOffset);
    }

    /**
     * Returns how far the first visible child has risen below the highest top recorded. A child
     * that moves up or stays returns the gap; a lower top resets the record and returns 0. For
     * example, a record of 20 and a top of -30 give 50. If the grid has no children, the result is
     * 0.
     */
    private int getScrollOffset() {
        int scroll = 0;
        View firstRow = issuesGrid.getChildAt(0);
        if (firstRow != null) {
            int top = firstRow.getTop();

            if (lastScrollTop == -1 || top > lastScrollTop) {
                lastScrollTop = top;
            } else {
                scroll = lastScrollTop - top;
            }
        }
        return scroll;
    }

    /**
     * Resets the issues flag, so onLoadComplete waits for the new issues, and a forced reload
     * shows the spinning refresh icon.
     */
    protected void loadIssues(Boolean forceServerReload, Boolean showError) {
        if (forceServerReload) {
            showRefreshSpinner();
        }

        issuesLoaded = false;

        // Recorded here so that onResume can reload when a different user signs in.
        lastUserId = AccountUtils.getUserDetails(context).userId;
        // The two requests run independently, and the order of their replies does not matter,
        // since onLoadComplete checks both flags.
        fetchIssues(forceServerReload, showError);
        fetchSubscriptions(forceServerReload);
    }

    /**
     * Shows the loading screen, then reloads from the server at most once per day unless
     * forceRefresh is set.
     */
    protected void refreshIssues(boolean forceRefresh) {
        loadingScreen.setVisibility(View.VISIBLE);

        Calendar cal = Calendar.getInstance();
        Date date = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Computed in the same way as the day that handleIssuesResult stores, so both values are
        // on the same scale.
        long today = date.getTime() / (24 * 60 * 60 * 1000); // convert milliseconds to days
        long lastUpdate = NetworkUtils.getLastUpdateDay(context, magazine.TitleId);

        // If the stored day equals today, the cached issues are used; a later day, or
        // forceRefresh, goes to the server.
        if (today > lastUpdate || forceRefresh) {
            loadIssues(true, false);
        } else {
            loadIssues(false, false);
        }
    }

    /**
     * Fetches the issue list through the shared loader and sends every outcome to
     * handleIssuesResult, either directly or through CustomIssuesTask.
     */
    private void fetchIssues(boolean forceServerReload, boolean showError) {
        // With no network a server reload is not attempted, so the loader is asked for its cached
        // data.
        forceServerReload = !DeviceUtils.isNetworkAvailable(context) ? false : forceServerReload;
        final long startTime = System.currentTimeMillis();
        IssueHyperlinksLoader loader = IssueHyperlinksLoader.getInstance(context);
        loader.getIssues(context, magazine, new Response.Listener<GetIssues>() {
            @Override
            public void onResponse(GetIssues response) {
                if (response != null && response.value != null) {
                    long requestTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(context).trackTiming(requestTime, "GetIssues", magazine.getName());
                    Logger.log(LOG_TAG, "Getting mIssues from server");
                    issues = response.getIssuesArray(magazine);

                    // At the first custom issue found, the custom editions are built off the main
                    // thread, and CustomIssuesTask.onPostExecute makes the handleIssuesResult call
                    // instead.
                    if (issues != null && issues.size() > 0) {
                        for (Issue issue : issues) {
                            if (issue.Custom) {
                                new CustomIssuesTask(showError).execute();
                                return;
                            }
                        }
                    }

                    // A null list counts as a failure. An empty list passes true, but
                    // handleIssuesResult still treats an empty list as a failure.
                    handleIssuesResult(issues != null, showError);
                } else {
                    handleIssuesResult(false, showError);
                }
            }
        }, errorListener, forceServerReload);
    }

    /**
     * The last update day is stored only for a non-empty result, so an empty or failed load is
     * retried on the next refreshIssues. A failed load takes down the loading screen and the
     * refresh spinner; an error dialog appears when the caller asked for one, or when no issues
     * have been shown yet.
     */
    private void handleIssuesResult(boolean result, boolean showError) {
        try {
            // Only a non-empty list counts as success; it stores today's day number and then
            // builds the screen through onIssuesLoaded.
            if (result == true && issues != null && issues.size() > 0) {
                Calendar cal = Calendar.getInstance();
                Date date = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                long today = date.getTime() / (24 * 60 * 60 * 1000); // convert milliseconds to days
                NetworkUtils.setLastUpdateDay(context, today, magazine.TitleId);
                onIssuesLoaded();
            } else {
                loadingScreen.setVisibility(View.GONE);
                // The spinner goes, so refresh can be tapped again.
                if (refreshMenuItem != null) {
                    MenuItemCompat.setActionView(refreshMenuItem, null);
                }
                // Before the first successful load completes, a failure always shows the error
                // dialog, even when the caller passed showError false.
                if (showError || !loadingComplete) {
                    DialogUtils.showIssuesLoadError(context);
                }
            }
        } catch (Exception e) {
            // Any exception in either branch is printed and swallowed, so the loading screen can
            // stay up if it is thrown before setVisibility.
            e.printStackTrace();
        }
    }

    /**
     * index is an issue Id, not a position. The latest issue refreshes the header pins. Any other
     * Id is looked up first in the regular list and then in the specials list, and its position
     * there finds the card. An Id in neither list changes nothing.
     */
    @Override
    public void onIndexChanged(int index) {
        // not the latest issue: look it up in the grids
        if (latestIssue.Id != index) {
            int position;
            for (position = 0; position < regularIssues.size(); position++) {
                if (regularIssues.get(position).Id == index) {
                    updatePinButtons(issuesGrid, issuesAdapter, position);
                    return;
                }
            }

            for (position = 0; position < specialIssues.size(); position++) {
                if (specialIssues.get(position).Id == index) {
                    updatePinButtons(specialsGrid, specialsAdapter, position);
                    return;
                }
            }
        } else {
            updatePinState();
        }
    }

    /**
     * Turns an adapter position into a child index of the grid, because a GridView only has
     * children for the cards on screen. For example, position 10 with first visible position 8 is
     * child 2. An off-screen card gives a null child, and the exception is swallowed, so nothing
     * is updated.
     */
    private void updatePinButtons(GridView gridView, HomeIssueAdapter adapter, int issuePositionInArray) {
        try {
            // Reference to the view
            int firstView = gridView.getFirstVisiblePosition();
            int fixedPosition = issuePositionInArray - firstView;
            View v = gridView.getChildAt(fixedPosition);
            Logger.log("BaseLibraryIssues", "fixedPosition = " + fixedPosition);
            PinProgressButton pinBtn = (PinProgressButton) v.findViewById(R.id.card_pinprogressbtn_print);
            PinProgressButton pinBtnCustom = (PinProgressButton) v.findViewById(R.id.card_pinprogressbtn_custom);
            adapter.updatePinButtons(issuePositionInArray, pinBtn, pinBtnCustom);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing until both flags are set, and it may run more than once per load because
     * several callbacks call it. Once past the gate it hides the loading UI, marks loading
     * complete, then maybe shows the welcome popup and one pending popup in multi-title apps. It
     * is synchronized on the fragment.
     */
    protected synchronized void onLoadComplete() {
        if (issuesLoaded && subscriptionsLoaded) {
            loadingScreen.setVisibility(View.GONE);
            if (specialsVisible) {
                // After loading, the specials panel rests collapsed.
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            // The rotating refresh view is stopped and removed, so the plain refresh icon comes
            // back.
            if (refreshMenuItem != null) {
                if (MenuItemCompat.getActionView(refreshMenuItem) != null) {
                    MenuItemCompat.getActionView(refreshMenuItem).clearAnimation();
                }
                MenuItemCompat.setActionView(refreshMenuItem, null);
            }

            loadingComplete = true;

            if (showWelcomeScreen) {
                showWelcomeIfNeeded();
            }

            if (AppUtils.isMultiTitleApp(context)) {
                if (pendingIssue != null) {
                    // Matches by Id, because the pending issue is a separate object from the
                    // loaded ones; a popup opens for each match.
                    for (Issue i : issues) {
                        if (pendingIssue.Id == i.Id) {
                            PopupIssue.show(this, i, null);
                        }
                    }
                    pendingIssue = null;
                } else if (pendingSubscriptionPopup) {
                    if (subscriptions != null && subscriptions.value != null) {
                        Handler handler = new Handler();
                        final Fragment fragment = this;
                        // The popup opens 500 ms later, and the subscriptions and latestIssue
                        // fields are read when the runnable runs, not when it is posted.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PopupSubscriptions.startFromFragment(fragment, subscriptions.value, latestIssue.humanPrice, latestIssue);
                            }
                        }, 500);
                    }
                    pendingSubscriptionPopup = false;
                }
            }
        }
    }

    /**
     * Fetches subscription plans. On success it marks them loaded, names the plans and drops some
     * of them, then finishes loading and applies store prices. An error hides the subscribe row
     * but still marks subscriptions loaded, so loading can finish.
     */
    protected void fetchSubscriptions(boolean forceRefresh) {
        MagazineServiceClient client = MagazineServiceClient.getInstance(context);
        client.fetchSubscriptions(context, magazine,
                new Response.Listener<GetSubscriptions>() {
                    @Override
                    public void onResponse(GetSubscriptions response) {
                        // Set before any processing, so that even when processing throws,
                        // onLoadComplete can still close the loading screen.
                        subscriptionsLoaded = true;
                        subscriptions = response;
                        try {
                            // A reader with an active subscription gets no subscribe row and no
                            // plan processing.
                            if (subscriptions.value.HasActiveSubscription) {
                                hideSubscriptions();
                                onLoadComplete();
                                return;
                            }

                            // Plans get local display names. For example, a 1-month and a 12-month
                            // auto-renewing plan become monthly and annually, and a 6-issue plan
                            // becomes "6 issues". Auto-renewing plans of any other length keep the
                            // name they already had.
                            if (!DeviceUtils.usesStoreSubscriptionNames(context)) {
                                boolean hasAutoRenewables = false;
                                for (final SubsInfoAppData sub : subscriptions.value.ListSubsInfoAppData) {
                                    // name the options; non-renewing ones are dropped below if any auto-renews
                                    if (sub.IsAutorenewable) {
                                        hasAutoRenewables = true;

                                        if (sub.NumberOfMonths == 1) {
                                            sub.name = getString(R.string.monthly);
                                        } else if (sub.NumberOfMonths == 12) {
                                            sub.name = getString(R.string.annually);
                                        }
                                    } else { // Non subs
                                        sub.name = sub.NumberOfIssues + " issues";
                                    }
                                }

                                // When any auto-renewing plan exists, every non-renewing plan is
                                // dropped; in the example the "6 issues" plan is removed.
                                if (hasAutoRenewables) {
                                    ArrayList<SubsInfoAppData> toRemove = new ArrayList<>();
                                    for (final SubsInfoAppData sub : subscriptions.value.ListSubsInfoAppData) {
                                        if (sub.IsAutorenewable == false) {
                                            toRemove.add(sub);
                                        }
                                    }
                                    subscriptions.value.ListSubsInfoAppData.removeAll(toRemove);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            hideSubscriptions();
                        }

                        onLoadComplete();

                        // Store prices and the subscribe text are only applied when plans are
                        // being offered.
                        if (subscriptions != null && subscriptions.value != null && !subscriptions.value.HasActiveSubscription) {
                            applySubscriptionPrices();
                            updateSubscriptionUi();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log(LOG_TAG, "getSubscriptions volley error:");
                        error.printStackTrace();
                        hideSubscriptions();
                        subscriptionsLoaded = true;
                        onLoadComplete();
                    }
                }, forceRefresh);
    }

    /**
     * Does nothing once the fragment is detached, because getString and getResources need an
     * attached activity. An empty plan list or an active subscription hides the row just as
     * missing data does.
     */
    protected void updateSubscriptionUi() {
        // Each branch hides or shows the row, and a shown row also gets its descriptive text and
        // button label.
        if (isAdded()) {
            if (subscriptions == null) {
                Logger.log(LOG_TAG, "Subscriptionsdata was null");
                hideSubscriptions();
                return;
            } else if (subscriptions.value.ListSubsInfoAppData.size() == 0 || subscriptions.value.HasActiveSubscription) {
                Logger.log(LOG_TAG, "no subs");
                hideSubscriptions();
                return;
            } else {
                showSubscriptions();

                // When there is a free trial, a large enough saving is still preferred, and the
                // trial text is only the fallback.
                if (subscriptions.value.hasFreeTrial()) {
                    if (!showBestSubscriptionSaving()) {
                        showFreeTrialText();
                    }
                } else {
                    showBestSubscriptionSaving();
                }

                subscribeButton.setText(subscriptions.value.getSubButtonText());
            }
        }
    }

    /**
     * Returns true only after it has written a saving message. It gives up when any plan or the
     * latest issue has no store price yet (priceMicros below 1). It also gives up when the best
     * plan saves 5 percent or less. Exceptions return false.
     */
    private boolean showBestSubscriptionSaving() {
        try {
            if (isAdded()) {
                // show best subscription description
                for (final SubsInfoAppData sub : subscriptions.value.ListSubsInfoAppData) {
                    if (sub.priceMicros < 1) {
                        return false;
                    }
                }

                if (latestIssue != null && latestIssue.priceMicros >= 1) {
                    SubsInfoAppData bestSub = null;
                    long bestSaving = 0;
                    // The plan with the highest saving percent wins; on a tie the earlier plan
                    // stays, because only a strictly greater saving replaces it.
                    for (final SubsInfoAppData sub : subscriptions.value.ListSubsInfoAppData) {
                        SubscriptionPricing pricing = new SubscriptionPricing(sub, latestIssue, subscriptions.value.Frequency);

                        if (bestSub == null || pricing.getSavingPercent() > bestSaving) {
                            bestSub = sub;
                            bestSaving = pricing.getSavingPercent();
                        }
                    }

                    SubscriptionPricing pricing = new SubscriptionPricing(bestSub, latestIssue, subscriptions.value.Frequency);

                    if (pricing != null && pricing.getSavingPercent() > 5) {
                        String percentage = pricing.getSavingPercent() + "%";
                        String issuePrice = pricing.getIssuePrice();
                        // The plural strings are chosen by the number of plans, not by the saving.
                        String desc1 = String.format(getResources().getQuantityString(R.plurals.subscriptions_save_with_sub, subscriptions.value.ListSubsInfoAppData.size()), percentage);
                        String desc2 = String.format(getResources().getQuantityString(R.plurals.subscriptions_issues_from, subscriptions.value.ListSubsInfoAppData.size()), issuePrice);

                        String oneLineText = desc1 + " " + desc2;
                        String middleWhitespace = " ";
                        try {
                            Rect textBounds = new Rect();
                            Paint textPaint = subscribeTextView.getPaint();
                            textPaint.getTextBounds(oneLineText, 0, oneLineText.length(), textBounds);

                            int testWidth = textBounds.width();

                            // Breaks the line between the two halves only when the text needs two
                            // lines but fits in two. With a 400 px view, 560 px of text gets a
                            // newline; 900 px keeps the space and the view wraps it.
                            if (testWidth > subscribeTextView.getWidth() && testWidth < subscribeTextView.getWidth() * 2) {
                                middleWhitespace = "\n";
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        String original = desc1 + middleWhitespace + desc2;

                        SpannableString differentColoured = new SpannableString(original);
                        // Colours the first match of the percentage and of the price; indexOf
                        // returns the first match, so a copy of either inside the template text
                        // would get the colour instead.
                        differentColoured.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_brand_colour)), original.indexOf(percentage), original.indexOf(percentage) + percentage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        differentColoured.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_brand_colour)), original.indexOf(issuePrice), original.indexOf(issuePrice) + issuePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        subscribeTextView.setText(differentColoured);
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            // Protect from crash
        }
        return false;
    }

    /**
     * The trial length is cast to int, so any fraction of a day is dropped.
     */
    private void showFreeTrialText() {
        try {
            if (isAdded()) {
                String original;
                if (subscriptions.value.getFreeIssueForTrial() > 1) {
                    original = "Get the latest issue FREE with a " + (int) subscriptions.value.getMaxFreeTrialLength() + " day trial!";
                } else { // single issue
                    original = "Get the latest issue FREE with a " + (int) subscriptions.value.getMaxFreeTrialLength() + " day trial!";
                }

                SpannableString differentColoured = new SpannableString(original);
                int start = original.indexOf("FREE");

                // The span covers the 4 characters of "FREE".
                differentColoured.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_brand_colour)), start, start + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                subscribeTextView.setText(differentColoured);
            }
        } catch (Exception ex) {
            // Protect from crash
            ex.printStackTrace();
        }
    }

    /**
     * Hides the subscribe row and divider. The grid padding is then recomputed after the next
     * layout, when the row's size is known.
     */
    protected void hideSubscriptions() {
        Logger.log(LOG_TAG, "Hiding subscriptions");
        // The grid will move with its new padding, so the scroll record starts again.
        lastScrollTop = 0;
        subscriptionsLayout.setVisibility(View.GONE);
        subscriptionsDivider.setVisibility(View.GONE);
        // One-shot listener, because the new layout is only measured after the visibility change
        // has been laid out.
        subscriptionsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateGridPadding();

                if (AndroidVersion.isJellyBeanOrLater()) {
                    subscriptionsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    subscriptionsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Shows the subscribe row and divider, then recomputes the grid padding once after layout, so
     * the first row clears the taller header.
     */
    protected void showSubscriptions() {
        Logger.log(LOG_TAG, "Showing subscriptions");
        subscriptionsLayout.setVisibility(View.VISIBLE);
        subscriptionsDivider.setVisibility(View.VISIBLE);
        subscriptionsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateGridPadding();

                if (AndroidVersion.isJellyBeanOrLater()) {
                    subscriptionsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    subscriptionsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Called through an implemented listener interface; it forces a server reload and asks for the
     * error dialog on failure.
     */
    @Override
    public void onRefreshRequested() {
        loadIssues(true, true);
    }

    /**
     * Only the subscriptions are fetched again; the issue list is left as it is.
     */
    @Override
    public void refreshSubscriptions() {
        fetchSubscriptions(true);
    }

    /**
     * Used only on tablets with more than one special issue. It enables the panel, wires its slide
     * effects and moves the specials out of the regular grid. Cover images and the new-issue count
     * are set up only on the first call.
     */
    private void setupSpecials() {
        if (specialIssues.size() > 1 && DeviceUtils.isTablet(context)) {
            specialsVisible = true;
            slidingPanel.setTouchEnabled(true);
            // A panel that is already expanded, for example after recreation, gets the open-state
            // look at once.
            if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                openSpecialsPanel();
            }

            slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    // As the panel opens, the fading view fades in and the backgrounds fade out.
                    // At a slide offset of 0.25 the fading view has alpha 0.25 and the backgrounds
                    // 191 out of 255.
                    specialsFadingView.setAlpha(slideOffset);
                    float offsetAlpha = 255f * (1f - slideOffset);
                    specialsImagesBackground.setAlpha((int) offsetAlpha);
                    specialsTextBackground.setAlpha((int) offsetAlpha);
                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                    if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        onPanelCollapsed(panel);
                    } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        onPanelExpanded(panel);
                    }
                }

                // Gives dragging back to the small handle and restores the opaque look; the show
                // hint returns only when there are no new special issues.
                private void onPanelCollapsed(View panel) {
                    slidingPanel.setDragView(specialsDragView);
                    specialsLayout.setClickable(false);
                    specialsFadingView.setAlpha(0);
                    specialsImagesBackground.setAlpha(255);
                    specialsTextBackground.setAlpha(255);

                    if (newSpecialIssuesCount == 0) {
                        specialsSubtitle.setText(R.string.special_issues_panel_subtitle_show);
                    }
                }

                private void onPanelExpanded(View panel) {
                    openSpecialsPanel();
                }
            });

            // The specials are removed from the regular list, so each special appears only in the
            // panel.
            regularIssues.removeAll(specialIssues);

            specialsAdapter = new HomeIssueAdapter(context, specialIssues, this);
            specialsGrid.setAdapter(specialsAdapter);

            if (!specialsSetUp) {
                if (newSpecialIssuesCount == 0) {
                    // In multi-title apps the count is kept per title, using the title id as the
                    // key; single-title apps use an empty key.
                    newSpecialIssuesCount = SpecialIssueTracker.countNewSpecialIssues(context, specialIssues, AppUtils.isMultiTitleApp(context) ? String.valueOf(magazine.TitleId) : "");
                }

                if (newSpecialIssuesCount > 0) {
                    // For example, a count of 2 gives "**2 " followed by the plural string for
                    // two, coloured in the brand colour.
                    String newIssuesText = "**" + newSpecialIssuesCount + " " + getResources().getQuantityString(R.plurals.special_issues_new_issues, newSpecialIssuesCount);
                    specialsSubtitle.setText(newIssuesText);
                    specialsSubtitle.setTextColor(getResources().getColor(R.color.app_brand_colour));
                }

                // Shows up to three covers, in list order; covers 2 and 3 are only made visible
                // when those issues exist.
                ImageLoader imageLoader = ImageLoader.getInstance(context, 1, false);
                imageLoader.loadImage(specialIssues.get(0).getLowCoverUrl(), specialCover1, false, 0, 0);
                if (specialIssues.size() > 1) {
                    imageLoader.loadImage(specialIssues.get(1).getLowCoverUrl(), specialCover2, false, 0, 0);
                    specialCover2.setVisibility(View.VISIBLE);
                    if (specialIssues.size() > 2) {
                        imageLoader.loadImage(specialIssues.get(2).getLowCoverUrl(), specialCover3, false, 0, 0);
                        specialCover3.setVisibility(View.VISIBLE);
                    }
                }
                specialsSetUp = true;
                showSpecialsPeek();
            }
        }
    }

    /**
     * Makes the small handle the panel's drag area and clickable.
     */
    private void showSpecialsHandle() {
        slidingPanel.setDragView(specialsDragView);
        specialsDragView.setClickable(true);
    }

    /**
     * Does nothing when the handle is already visible. When the preference flag asks for an
     * animation, the handle appears later through the peek animation; otherwise it appears at
     * once.
     */
    public void showSpecialsPeek() {
        if (specialsDragView.getVisibility() != View.VISIBLE) {
            if (PreferenceFlags.consumeShouldAnimateSpecials(context)) {
                schedulePeek();
            } else {
                specialsDragView.setVisibility(View.VISIBLE);
                showSpecialsHandle();
            }
        }
    }

    /**
     * Keeps a single Handler, so that onPause can cancel every pending peek at once.
     */
    private void schedulePeek() {
        peekPending = true;
        if (peekHandler == null) {
            peekHandler = new Handler();
        }
        peekHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                peekSpecials();
            }
        }, specialsPeekDelay);
    }

    /**
     * Checks the flag and the visibility again, since the fragment may have paused, or the handle
     * may have been shown another way, during the delay.
     */
    private void peekSpecials() {
        if (peekPending && specialsDragView.getVisibility() != View.VISIBLE) {
            specialsDragView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.specials_peek);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The handle takes drags only after the animation ends.
                    showSpecialsHandle();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            specialsDragView.startAnimation(anim);
        }
    }

    /**
     * The whole specials layout becomes the drag area, the handle stops taking clicks, and the
     * backgrounds turn transparent so the expanded grid shows through.
     */
    private void openSpecialsPanel() {
        slidingPanel.setDragView(specialsLayout);
        specialsDragView.setClickable(false);
        specialsFadingView.setAlpha(1);
        if (newSpecialIssuesCount == 0) {
            specialsSubtitle.setText(R.string.special_issues_panel_subtitle_hide);
        }
        specialsImagesBackground.setAlpha(0);
        specialsTextBackground.setAlpha(0);
        AnalyticsHelper.sendEventSafely(context, "Homepage", "SpecialsPane", "Opened");
    }

    /**
     * An empty list triggers a forced server reload. Otherwise it removes custom-only issues when
     * custom mode is off, then builds the grids and header. Last it marks issues loaded, applies
     * prices and tries to finish loading.
     */
    protected void onIssuesLoaded() {
        if (issues.size() == 0) {
            loadIssues(true, false);
        } else {
            // Custom-only issues cannot be used without a custom mode, so they are removed before
            // any list or header uses them.
            if (DeviceUtils.getCustomMode(context) == DeviceUtils.CustomMode.NONE) {
                ArrayList<Issue> remove = new ArrayList<>();
                for (Issue issue : issues) {
                    if (issue.CustomOnly) {
                        remove.add(issue);
                    }
                }
                if (remove.size() > 0) {
                    issues.removeAll(remove);
                }
            }
            setupIssueLists();

            updateLatestIssue();

            issuesLoaded = true;

            applyIssuePrices();
            onLoadComplete();
        }
    }

    /**
     * Everything after index 0 goes into the regular list, while the specials are taken from the
     * whole list. For example, with [A latest and special, B, C special], regular becomes [B, C]
     * and specials [A, C]; if the panel is set up, regular shrinks to [B].
     */
    protected void setupIssueLists() {
        regularIssues = new ArrayList<Issue>(issues.subList(1, issues.size()));
        specialIssues = new ArrayList<Issue>();

        for (Issue issue : issues) {
            if (issue.IsSpecial) {
                specialIssues.add(issue);
            }
        }

        // Runs before the adapter is made, so the grid gets the regular list with the specials
        // already removed.
        setupSpecials();

        issuesAdapter = new HomeIssueAdapter(context, regularIssues, this);
        issuesGrid.setAdapter(issuesAdapter);
    }

    /**
     * An empty list starts a forced refresh. Otherwise the header shows issue 0: its cover (the
     * larger one on tablets), title, synopsis, the buy button label and action, the custom label
     * and the pin buttons.
     */
    protected void updateLatestIssue() {
        if (issues == null || issues.size() == 0) {
            refreshIssues(true);
        } else {
            latestIssue = issues.get(0);
            String url = latestIssue.getLowCoverUrl();

            if (DeviceUtils.isTablet(context)) {
                url = latestIssue.getMidCoverUrl();
            }

            ImageLoader.getInstance(context, 1, false).loadImage(url, latestCover);
            latestTitle.setText(latestIssue.Name);
            // Newlines become spaces so the synopsis stays one paragraph.
            latestSynopsis.setText(latestIssue.IssueSynopsis.replace("\n", " "));

            if (latestIssue.isOwned()) {
                if (latestIssue.CustomOnly) {
                    // customIssues.get(0) is the custom edition of issue 0; while it is missing or
                    // under 99 percent downloaded, the button offers Download.
                    if (customIssues == null || DownloadUtils.getDownloadProgress(context, customIssues.get(0)) < 99) {
                        buyButton.setText(R.string.download);
                    } else {
                        buyButton.setText(R.string.read);
                    }
                } else {
                    buyButton.setText(R.string.read);
                    tapForDetails.setVisibility(View.GONE);
                }
            } else {
                // The first match wins: a pricing tier of -1 means free, then subscription-only
                // apps, then a missing store price, then the store price itself.
                if (latestIssue.PricingTier == -1) { // free
                    buyButton.setText(R.string.store_free);
                } else if (AppUtils.isSubscriptionOnlyApp(context)) {
                    buyButton.setText("Get this issue");
                } else if (latestIssue.humanPrice == null) {
                    buyButton.setText(R.string.store_buy);
                } else { // has issue price
                    buyButton.setText(latestIssue.humanPrice);
                }
            }

            // The handler reads latestIssue when tapped, so it follows later header updates.
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (latestIssue.isOwned()) {
                            openOwnedIssue(latestIssue, latestCover);
                        } else {
                            if (AppUtils.isSubscriptionOnlyApp(context)) {
                                openSubscriptions();
                            } else {
                                startBuyIssue(latestIssue);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // The custom label is only for issues that are not owned and have a custom edition
            // while custom mode is on.
            if (latestIssue.Custom && DeviceUtils.getCustomMode(context) != DeviceUtils.CustomMode.NONE && !latestIssue.isOwned()) {
                customLabel.setVisibility(View.VISIBLE);
                if (latestIssue.CustomOnly) {
                    customLabel.setText(R.string.issue_popup_custom_only);
                } else {
                    customLabel.setText(R.string.issue_popup_custom);
                }
            } else {
                customLabel.setVisibility(View.GONE);
            }

            // Pins appear only for owned issues: the custom pin when a custom edition is usable,
            // and the print pin unless the issue is custom-only.
            if (latestIssue.isOwned()) {
                if (latestIssue.Custom && DeviceUtils.getCustomMode(context) != DeviceUtils.CustomMode.NONE) {
                    customPinButton.setVisibility(View.VISIBLE);
                } else {
                    customPinButton.setVisibility(View.GONE);
                }

                if (latestIssue.CustomOnly) {
                    printPinButton.setVisibility(View.GONE);
                } else {
                    printPinButton.setVisibility(View.VISIBLE);
                }
            } else {
                printPinButton.setVisibility(View.GONE);
                customPinButton.setVisibility(View.GONE);
            }

            updatePinState();
        }
    }

    /**
     * Reads the download progress into the header pins; any progress above 0 shows the pin as
     * checked.
     */
    private void updatePinState() {
        try {
            // The print pin is updated on its own, so a failure there does not stop the custom
            // pin.
            try {
                printPinButton.setProgress(DownloadUtils.getDownloadProgress(context, latestIssue));
                printPinButton.setChecked(printPinButton.getProgress() > 0);
            } catch (Exception e) {

            }


            // For an owned custom issue, offer Download until a custom-only edition is fully downloaded
            if (latestIssue.isOwned() && latestIssue.Custom) {
                // A custom-only issue offers Download until its custom edition reaches 99 percent;
                // other owned custom issues always offer Read. An exception, such as a null
                // customIssues, leaves the buttons unchanged.
                if (DownloadUtils.getDownloadProgress(context, customIssues.get(0)) < 99 && latestIssue.CustomOnly) {
                    buyButton.setText(R.string.download);
                } else {
                    buyButton.setText(R.string.read);
                }

                customPinButton.setProgress(DownloadUtils.getDownloadProgress(context, customIssues.get(0)));
                customPinButton.setChecked(customPinButton.getProgress() > 0);
            }
        } catch (Exception e) {
        }
    }

    public void openGiftActivation() {
        ActivityGiftActivation.start(this);
    }

    /**
     * Opens the login and registration popup only for a logged-out user.
     */
    public void showLoginIfNeeded() {
        if (AccountUtils.isLoggedOut(context)) {
            PopupLoginRegister.show(this);
        } else {
            Logger.e(LOG_TAG, "User is already logged in");
        }
    }

    /**
     * Puts an endlessly rotating image in place of the refresh icon; an existing action view is
     * left alone, so repeated calls do not stack. onLoadComplete, or a failed load, removes it.
     */
    private void showRefreshSpinner() {
        if (isAdded()) {
            try {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ImageView iv = (ImageView) inflater.inflate(R.layout.refresh_action_view, null);

                Animation rotation = AnimationUtils.loadAnimation(context, R.anim.clockwise_refresh);
                rotation.setRepeatCount(Animation.INFINITE);
                iv.startAnimation(rotation);
                if (refreshMenuItem != null && MenuItemCompat.getActionView(refreshMenuItem) == null) {
                    MenuItemCompat.setActionView(refreshMenuItem, iv);
                }
            } catch (NullPointerException ex) {
                // Protect from crash
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sa_home_menu, menu);
        // Kept so the loading code can swap the refresh icon for the spinner.
        refreshMenuItem = menu.findItem(R.id.menu_refresh);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuLogin = menu.findItem(R.id.menu_login);
        // The login item is only shown while the user is logged out.
        menuLogin.setVisible(AccountUtils.isLoggedOut(context));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        // Until loading completes, every item is reported as handled and nothing happens; refresh
        // also works once a failed load has taken the loading screen down.
        if (loadingComplete || (item.getItemId() == R.id.menu_refresh && loadingScreen.getVisibility() == View.GONE)) {
            if (item.getItemId() == R.id.menu_refresh) {
                loadIssues(true, true);
            } else if (item.getItemId() == R.id.menu_share_single) {
                shareLatestCover();
            } else if (item.getItemId() == R.id.menu_login) {
                showLoginIfNeeded();
            } else {
                success = super.onOptionsItemSelected(item);
            }
        }

        return success;
    }

    /**
     * A cover that is not a BitmapDrawable, or is missing, leaves bitmap null, and the share goes
     * ahead without an image.
     */
    private void shareLatestCover() {
        Bitmap bitmap = null;
        try {
            bitmap = ((BitmapDrawable) latestCover.getDrawable()).getBitmap();
        } catch (Exception ex) {
            // Protect from crash
        }
        ShareHelper.shareIssue(getActivity(), latestIssue, bitmap);
    }

    /**
     * index is a position in the grid that holds the tapped card: the specials grid or the
     * regular one.
     */
    @Override
    public void onIssueClick(View v, int index) {
        GridView grid = specialsGrid.getPositionForView(v) != AdapterView.INVALID_POSITION ? specialsGrid : issuesGrid;
        final Issue issue = (Issue) grid.getItemAtPosition(index);

        // The menu's callbacks rebuild the grids when an issue's visibility changes, and refresh
        // the tapped card's pins after archiving.
        IssueMenu.showIssueMenu(context, issue, magazine, v, activityListener.getDownloader().getService(), new IssueMenu.IssueMenuCallback() {
            @Override
            public void onVisibilityChanged() {
                setupIssueLists();
            }

            @Override
            public void onArchived(Issue mIssue) {
                onIndexChanged(issue.Id);
            }
        });
    }

    @Override
    public void onIssueInfoClick(View v, Issue issue) {

    }

    @Override
    public void onMagazineClick(View v, Magazine magazine) {

    }

    /**
     * Copies the store price, price in micros and currency locale onto each plan by its
     * subscription id, then redraws the row; exceptions are printed and skipped.
     */
    protected void applySubscriptionPrices() {
        if (subscriptions != null) {
            try {
                for (final SubsInfoAppData subsObject : subscriptions.value.ListSubsInfoAppData) {
                    subsObject.humanPrice = PriceFormatter.getHumanPrice(context, subsObject.SubscriptionId);
                    subsObject.priceMicros = PriceFormatter.getPriceMicros(context, subsObject.SubscriptionId);
                    subsObject.currencyLocale = PriceFormatter.getCurrencyLocale(context, subsObject.SubscriptionId);
                }
                updateSubscriptionUi();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies the store price data onto every issue by its in-app purchase id;
     * showBestSubscriptionSaving needs priceMicros on the latest issue.
     */
    protected void applyIssuePrices() {
        for (Issue issue : issues) {
            issue.humanPrice = PriceFormatter.getHumanPrice(context, issue.AndroidInAppPurchaseString);
            issue.priceMicros = PriceFormatter.getPriceMicros(context, issue.AndroidInAppPurchaseString);
            issue.currencyLocale = PriceFormatter.getCurrencyLocale(context, issue.AndroidInAppPurchaseString);
        }
    }

    /**
     * Picks a purchase route in order: no network shows a dialog; free issues go straight to
     * onIssueAction; remaining subscription credits offer a download with a credit; the latest
     * issue offers a subscription when plans exist; anything else goes to onIssueAction.
     */
    protected void startBuyIssue(final Issue issue) {
        if (issue == null) {
            Log.e("BaseStoreIssueFragment", "Start buy issue: Issue is null");
            return;
        } else {
            Log.v("BaseStoreIssueFragment", "Start buy issue: " + issue.Name);
        }

        if (!DeviceUtils.isNetworkAvailable(context)) {
            DialogUtils.showNoConnectionDialog(context);
            // If free
        } else if (issue.Free == true && issue.PricingTier > 0 || issue.PricingTier == -1) {
            onIssueAction(issue);
        } else if (subscriptions != null && subscriptions.value != null && subscriptions.value.SubsRemaining > 0 && issue.PricingTier > -1 && !issue.IsSpecial) {
            showPurchaseDialog(issue);
        } else if (issue.Id == latestIssue.Id && subscriptions != null && subscriptions.getSubsInfoAppData() != null && subscriptions.getSubsInfoAppData().size() > 0) {
            showSubscribeDialog(issue);
        } else {
            onIssueAction(issue);
        }
    }

    /**
     * Yes opens the subscriptions popup, and No goes on with the normal issue action; any other
     * button does nothing.
     */
    private void showSubscribeDialog(final Issue issue) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        openSubscriptions();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        onIssueAction(issue);
                        //No button clicked
                        break;
                }
            }
        };
        DialogUtils.showSubscribeOffer(context, listener);
    }

    /**
     * The positive button downloads the issue with a subscription credit, and the neutral one
     * takes the normal issue action; the negative button does nothing.
     */
    private void showPurchaseDialog(final Issue issue) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        onIssueDownloadAction(issue);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        onIssueAction(issue);
                        break;
                }
            }
        };
        DialogUtils.showUseSubscriptionOffer(context, listener);
    }

    /**
     * Called with the plan the subscriptions popup returned under result code 3002.
     */
    public abstract void onSubscriptionSelected(SubsInfoAppData sub);

    /**
     * The purchase or open action for one issue; many of this class's paths end here.
     */
    public abstract void onIssueAction(Issue issue);

    /**
     * Called when the reader chooses to spend a subscription credit on an issue.
     */
    protected abstract void onIssueDownloadAction(Issue issue);

    /**
     * Silently does nothing until the subscriptions and the latest issue have both loaded.
     */
    protected void openSubscriptions() {
        if (subscriptions != null && subscriptions.value != null && latestIssue != null) {
            PopupSubscriptions.startFromFragment(this, subscriptions.value, latestIssue.humanPrice, latestIssue);
            AnalyticsHelper.sendEventSafely(context, "Homepage", "Subscriptions", "OpenSubscriptions");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Download progress may have changed while the fragment was paused.
        updatePinState();

        String userId = AccountUtils.getUserDetails(context).userId;
        // lastUserId is null before the first load, so this comparison is also false then and
        // forces a refresh.
        if (!userId.equals(lastUserId)) {
            refreshIssues(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remove pending peek in case activity is stopped before its scheduled
        peekPending = false;
        if (peekHandler != null) {
            peekHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Maps popup results to actions, using the codes noted inline. Most paths then peek the
     * specials handle. Readers of ActivityBrandedHome with an active subscription never get the
     * peek.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BaseStoreIssuesFragment", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        boolean showSpecials = false;

        if (requestCode == 1001) {
            switch (resultCode) {
                case 3001: // Buy issue
                    // The popup returns the chosen issue as a parcel; without it, only the
                    // specials peek happens.
                    Issue issue = data.getParcelableExtra("issue");
                    if (issue != null) {
                        onIssueAction(issue);
                    }
                    showSpecials = true;
                    break;
                case 3002: // Subscribe - buy issue
                    SubsInfoAppData sub = data.getParcelableExtra("selectedsub");
                    if (sub != null) {
                        onSubscriptionSelected(sub);
                    }
                    showSpecials = true;
                    break;
                case 3003:
                    loadIssues(true, false);
                    break;
                case 3004: // Subscribe
                    openSubscriptions();
                    break;
                default:
                    showSpecials = true;
                    break;
            }
        } else if (requestCode == 1002) {
            switch (resultCode) {
                case 3004: // Subscribe
                    openSubscriptions();
                    break;
                case 3005: // Buy issue
                    startBuyIssue(latestIssue);
                    showSpecials = true;
                    break;
                case 3006: // Restore
                    showRestoreDialog();
                    break;
                default:
                    showSpecials = true;
                    break;
            }
        } else if (requestCode == activateSubscriptionRequest) {
            loadIssues(true, false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            showSpecials = true;
        }

        if (showSpecials && getActivity() instanceof ActivityBrandedHome &&
                ((ActivityBrandedHome) getActivity()).isSubscriptionActive()) {
            showSpecials = false;
        }

        if (showSpecials) {
            showSpecialsPeek();
        }
    }

    /**
     * Saves the issue list and the flags. The subscriptions are not saved, because restoreState
     * always fetches them again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("issueobject", issues);
        outState.putBoolean(KEY_IS_LOADING_COMPLETE, loadingComplete);
        outState.putBoolean(KEY_SUBSCRIBED_ELSEWHERE, subscribedElsewhere);
    }

    /**
     * Reuses the saved issues when present, so no issues request is made; otherwise it loads them
     * without forcing the server. The subscriptions are fetched again in both cases.
     */
    protected void restoreState(Bundle savedInstanceState) {
        Logger.log(LOG_TAG, "Getting issues from savedInstanceState");

        issues = savedInstanceState.getParcelableArrayList("issueobject");
        loadingComplete = savedInstanceState.getBoolean(KEY_IS_LOADING_COMPLETE);

        if (issues == null) {
            loadIssues(false, false);
        } else {
            onIssuesLoaded();
        }

        subscribedElsewhere = savedInstanceState.getBoolean(KEY_SUBSCRIBED_ELSEWHERE);
        fetchSubscriptions(false);
    }

    /**
     * Shows the startup popup at most once, in single-title apps only, when the latest issue is
     * not owned. The seen flag is only written when that branch is taken, so an owned latest issue
     * leaves the popup for a later load.
     */
    private void showWelcomeIfNeeded() {
        if (AppUtils.isMultiTitleApp(context)) {
            return;
        }

        boolean seenWelcome = NetworkUtils.getBoolean(context, "prefsseenwelcomescreen");

        if (seenWelcome == false && (!AppUtils.hasWelcomeRestriction(context) || NetworkUtils.isWelcomeUnlocked(context)) && issues != null && issues.size() != 0) {
            if (!latestIssue.isOwned()) {
                showStartUpPopup();

                NetworkUtils.setBoolean(context, "prefsseenwelcomescreen", true);
            }
        }
    }

    /**
     * Needs at least one plan and no active subscription; otherwise nothing is shown.
     */
    protected void showStartUpPopup() {
        if (subscriptions != null && subscriptions.value != null && subscriptions.value.ListSubsInfoAppData != null &&
                subscriptions.value.ListSubsInfoAppData.size() > 0 && !subscriptions.value.HasActiveSubscription) {
            PopupStartUp.show(this, latestIssue, subscriptions.value);
        }
    }

    /**
     * Tells the restore dialog whether the user subscribed elsewhere, as saved and restored with
     * the instance state.
     */
    public void showRestoreDialog() {
        DialogFragment restoreDialog = RestoreDialog.newInstance(subscribedElsewhere);
        restoreDialog.show(getActivity().getSupportFragmentManager(), "restoredialog");
    }

    public void openActivateSubscription() {
        Intent intent = new Intent(context, ActivityWebView.class);
        // The page receives the user's guid and the title's guid as query parameters.
        intent.putExtra("keyurl", "https://magazines.example/apple/ActivateSubscription.aspx?userguid=" + AccountUtils.getUserDetails(context).userGuid + "&titleguid=" + magazine.Guid);
        // The result comes back under activateSubscriptionRequest, which reloads issues from the
        // server.
        startActivityForResult(intent, activateSubscriptionRequest);
    }

    /**
     * Owned issues open directly; the latest issue's popup also offers subscriptions, and it gets
     * null when none are loaded; other issues get the plain popup.
     */
    private void openIssueDetails(Issue issue, View view) {
        if (issue == null) {
            Logger.e("BaseStoreIssueFragment", "Issue is null");
            return;
        }

        if (issue.isOwned()) {
            openOwnedIssue(issue, view);
        } else if (issue.Id == latestIssue.Id) {
            PopupIssue.showWithSubscriptions(this, issue, subscriptions != null ? subscriptions.value : null, view);
        } else {
            PopupIssue.show(this, issue, view);
        }
    }

    private void openOwnedIssue(Issue issue, View view) {
        // The last argument labels where the issue was opened from.
        PromptUtils.openIssue(context, issue, activityListener.getDownloader().getService(), view, "HomePageLatestIssue");
    }

    /**
     * Only the positive button archives the latest issue. The callbacks rebuild the grids, or
     * refresh the header pins through onIndexChanged with the latest Id.
     */
    public void confirmDownload() {
        DialogUtils.showArchiveDialog(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    IssueMenu.archiveIssue(context, latestIssue, activityListener.getDownloader().getService(), new IssueMenu.IssueMenuCallback() {
                        @Override
                        public void onVisibilityChanged() {
                            setupIssueLists();
                        }

                        @Override
                        public void onArchived(Issue mIssue) {
                            onIndexChanged(latestIssue.Id);
                        }
                    });
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public IssueDownloadService2 getDownloadService() {
        // Reached through the host activity cast in onAttach.
        return activityListener.getDownloader().getService();
    }

    /**
     * Builds the custom editions in the background. The result list is aligned with issues by
     * index, which updateLatestIssue and updatePinState rely on.
     */
    private class CustomIssuesTask extends AsyncTask<Void, Void, ArrayList<CustomIssue>> {

        private boolean showError;

        public CustomIssuesTask(boolean showError) {
            this.showError = showError;
        }

        @Override
        protected ArrayList<CustomIssue> doInBackground(Void... params) {
            ArrayList<CustomIssue> customIssuesTemp = new ArrayList<>();
            CustomIssueBuilder builder = new CustomIssueBuilder(context);
            // Iterates over a copy, so changes to issues on the main thread do not disturb the
            // loop.
            ArrayList<Issue> issuesCopy = new ArrayList<>(issues);

            for (Issue issue : issuesCopy) {
                try {
                    // Only tier-0 custom issues with custom mode on get an edition; other issues,
                    // and any that fail to build, get null at their index.
                    if (issue.PricingTier == 0 && DeviceUtils.getCustomMode(context) != DeviceUtils.CustomMode.NONE && issue.Custom) {
                        CustomIssue customIssue = builder.build(issue, magazine, false);
                        customIssuesTemp.add(customIssue);
                    } else {
                        customIssuesTemp.add(null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    customIssuesTemp.add(null);
                }
            }
            return customIssuesTemp;
        }

        @Override
        protected void onPostExecute(ArrayList<CustomIssue> result) {
            super.onPostExecute(result);
            // A detached fragment drops the result. Otherwise the custom editions are stored
            // before handleIssuesResult builds the header, which reads customIssues.get(0).
            if (result != null && result.size() > 0 && isAdded()) {
                customIssues = result;
                onLoadComplete();
                handleIssuesResult(issues != null, showError);
            }
        }
    }
}

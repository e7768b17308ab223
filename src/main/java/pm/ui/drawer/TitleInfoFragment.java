/*
 * Shows a detail page for one title: a header image, name, synopsis, and country and language
 * flags. Two horizontal lists follow: similar titles from the cross-promotion request, and other
 * titles from the same publisher. Both lists are appended to the same container as each request
 * succeeds, so their order on screen follows the order of the responses. The magazine comes from
 * the arguments, and the header and both requests are skipped when it is null. Of the HomeCallback
 * methods, only magazine cover and magazine section clicks do anything; both forward to the
 * ActivityPmHome host.
 */
package pm.ui.drawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.datamodel.v5.GetPublisherTitles;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import app.remote.MagazineServiceClient;
import analytics.AnalyticsTracker;
import pm.callbacks.HomeCallback;
import pm.util.CountryFlags;
import pm.util.NetworkUtils;
import pm.ui.activities.ActivityPmHome;
import pm.views.HorizontalMagazineList;

import java.util.ArrayList;

import views.NotifyingScrollView;

public class TitleInfoFragment extends Fragment implements HomeCallback
{
    /**
     * Bundle key under which newInstance stores the magazine.
     */
    private static final String KEY_MAGAZINE = "keymagazine";

    private Magazine magazine;

    private FrameLayout headerFrame;
    private ImageView headerImage;

    private TextView titleView;
    private TextView synopsisView;

    private ImageView countryImage;
    private ImageView languageImage;

    private LinearLayout similarContainer;

    /**
     * Background drawable set on the action bar in setupActionBar. Below API 17 it also gets
     * drawableCallback.
     */
    private Drawable headerDrawable;

    /**
     * Held as fields because the add methods read them after the asynchronous responses arrive.
     */
    private ArrayList<Magazine> similarMagazines;
    private ArrayList<Magazine> publisherTitles;
    private Context context;

    private ActivityPmHome activity;

    private NotifyingScrollView.ScrollListener scrollListener = new NotifyingScrollView.ScrollListener()
    {
        @Override
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt)
        {
        }
    };

    /**
     * When the header drawable invalidates itself, it is set again as the action bar background so
     * the change shows in the bar.
     */
    private Drawable.Callback drawableCallback = new Drawable.Callback()
    {
        @Override
        public void invalidateDrawable(Drawable who)
        {
            ((BaseActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(who);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when)
        {

        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what)
        {

        }
    };

    /**
     * The magazine is passed as a Parcelable argument, so a recreated fragment reads it again in
     * onCreateView.
     */
    public static TitleInfoFragment newInstance(Magazine magazine)
    {
        TitleInfoFragment fragment = new TitleInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_MAGAZINE, magazine);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor required by the fragment framework. All state comes from the
     * arguments.
     */
    public TitleInfoFragment()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException unless the host is ActivityPmHome. The reference is used for
        // navigation on clicks.
        this.activity = (ActivityPmHome) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_pm_title_info, container, false);
        context = getActivity();
        magazine = getArguments().getParcelable(KEY_MAGAZINE);

        // bindViews must run first, because populateHeader and both add methods use the views it
        // assigns, including the headerImage it creates.
        bindViews(v);
        populateHeader();
        loadSimilarMagazines();
        loadPublisherTitles();

        // The analytics event fires when the view is created, before either request has answered.
        AnalyticsTracker.getInstance(context).trackMagazine("Magazine Info", magazine);

        setupActionBar(v);

        return v;
    }

    private void setupActionBar(View v)
    {
        headerDrawable = getResources().getDrawable(R.drawable.actionbar_default);
        ((BaseActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(headerDrawable);
        ((NotifyingScrollView) v.findViewById(R.id.scroll_view)).setScrollListener(scrollListener);

        // The invalidate callback is attached only on versions below JELLY_BEAN_MR1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            headerDrawable.setCallback(drawableCallback);
        }
    }


    private void bindViews(View v)
    {
        titleView = (TextView) v.findViewById(R.id.pm_publisher_info_title_text);
        synopsisView = (TextView) v.findViewById(R.id.pm_publisher_info_synopsis);

        countryImage = (ImageView) v.findViewById(R.id.pm_publisher_info_image_country);
        languageImage = (ImageView) v.findViewById(R.id.pm_publisher_info_image_language);

        similarContainer = (LinearLayout) v.findViewById(R.id.pm_publisher_info_linlayout);

        headerFrame = (FrameLayout) v.findViewById(R.id.pm_publisher_info_fl);
        // The header ImageView is built in code so that setFrame can rescale on every layout. The
        // scale is view width divided by the drawable's intrinsic width, applied to both axes from
        // the top-left corner. For example, a 1080-pixel view with a 540-pixel image gives 2.0, so
        // the height doubles and overflow is cut at the bottom. With no drawable, the scale is 1.
        headerImage = new ImageView(context)
        {
            @Override
            protected boolean setFrame(int l, int t, int r, int b)
            {
                // Scale the image to the view's width, anchored at the top left
                Matrix matrix = getImageMatrix();
                float scaleFactor = getDrawable() == null ? 1 : (float) getWidth() / (float) getDrawable().getIntrinsicWidth();

                matrix.setScale(scaleFactor, scaleFactor, 0, 0);
                setImageMatrix(matrix);
                return super.setFrame(l, t, r, b);
            }
        };
        // MATRIX scale type is needed for the matrix set in setFrame to be used when drawing.
        headerImage.setScaleType(ImageView.ScaleType.MATRIX);
        headerImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        headerFrame.addView(headerImage);

        // Up navigation is enabled only when the activity has a support action bar.
        if (((BaseActivity) getActivity()).getSupportActionBar() != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((BaseActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    private void populateHeader()
    {
        if (magazine != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setTitle(magazine.getName());
            titleView.setText(magazine.getName());
            synopsisView.setText(magazine.TitleSynopsis);

            // The same flag helper is used twice, once with the country code and once with the
            // language code.
            CountryFlags.setFlagImage(context, magazine.CountryCode, countryImage);
            CountryFlags.setFlagImage(context, magazine.LanguageCode, languageImage);

            ImageLoader loader = ImageLoader.getInstance(context, 1, true);
            loader.loadImage(magazine.ThumbnailUrl + "/mid/0000.bin", headerImage, true, false);
        }
    }

    private void loadPublisherTitles()
    {
        if (magazine != null) {
            final MagazineServiceClient client = MagazineServiceClient.getInstance(context);
            // The publisher's title list includes the current title. The first entry with the same
            // TitleId is removed, so 3 returned titles show as 2. If none remain, no list is
            // added.
            client.fetchPublisherTitles(context, magazine.Guid, new Response.Listener<GetPublisherTitles>()
            {
                @Override
                public void onResponse(GetPublisherTitles response)
                {
                    if (response != null && response.value != null) {
                        if (response.value.PublisherTitlesInfo != null && response.value.PublisherTitlesInfo.size() > 0) {
                            publisherTitles = response.value.PublisherTitlesInfo;

                            Magazine toRemove = null;
                            for (Magazine m : publisherTitles) {
                                if (m.TitleId == (magazine.TitleId)) {
                                    toRemove = m;
                                    break;
                                }
                            }
                            if (toRemove != null) {
                                publisherTitles.remove(toRemove);
                            }

                            if (publisherTitles.size() == 0) {
                                return;
                            }
                            // Sorted by country before the list is built.
                            NetworkUtils.sortMagazinesByCountry(publisherTitles);
                            addPublisherTitlesList();
                        }
                    }
                }

            }, new Response.ErrorListener()
            {
                // Failures are ignored, and the publisher list simply never appears.
                @Override
                public void onErrorResponse(VolleyError error)
                {

                }
            });
        }
    }

    protected void addPublisherTitlesList()
    {
        try {
            HorizontalMagazineList list = new HorizontalMagazineList(context, this);
            // The list is sized to the container's current width.
            list.setWidth(similarContainer.getWidth());
            list.setMagazines(publisherTitles, false, 4);
            list.setTitle(getString(R.string.menu_more_from_publisher));
            // Any exception while building or adding the list is swallowed, and the page stays
            // without that list.
            similarContainer.addView(list);
        } catch (Exception e) {

        }
    }

    private void loadSimilarMagazines()
    {
        if (magazine != null) {
            final MagazineServiceClient client = MagazineServiceClient.getInstance(context);
            // The similar list is added only when the response holds at least one title. There is
            // no filtering of the current title here, unlike the publisher list.
            client.fetchCrossPromotionTitles(context, magazine, new Response.Listener<GetMagazines>()
            {
                @Override
                public void onResponse(GetMagazines response)
                {
                    if (response != null && response.value != null) {
                        if (response.value.size() > 0) {
                            similarMagazines = response.value;

                            NetworkUtils.sortMagazinesByCountry(similarMagazines);

                            addSimilarMagazinesList();
                        }
                    }
                }

            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {

                }
            }, false);
        }
    }

    protected void addSimilarMagazinesList()
    {
        try {
            HorizontalMagazineList list = new HorizontalMagazineList(context, this);
            list.setWidth(similarContainer.getWidth());
            list.setMagazines(similarMagazines, false, 4);
            list.setTitle(getString(R.string.pm_store_similar_magazines));
            // Appended to the same container as the publisher list, so whichever response arrives
            // first is shown on top.
            similarContainer.addView(list);
        } catch (Exception e) {

        }
    }

    @Override
    public void onIssueCoverClick(Issue issue, ImageView clicked)
    {
        // This fragment doesn't have home issue covers
    }

    @Override
    public void onMagazineCoverClick(Magazine magazine, ImageView image, boolean showSubs)
    {
        // Forwards the tapped cover and the showSubs flag to the host activity's detail screen.
        activity.showMagazineDetail(magazine, showSubs);
    }

    @Override
    public void onSectionHeaderClick(int position)
    {

    }

    @Override
    public void onIssuesSectionClick(int issueType, ArrayList<Issue> issues, String title)
    {

    }

    @Override
    public void onMagazinesSectionClick(int magazineType, ArrayList<Magazine> magazines, String title)
    {
        // The section opens only when a network is available. Otherwise the click is ignored.
        if (NetworkUtils.isNetworkAvailable(context)) {
            activity.showMagazines(magazineType, magazines, title);
        }
    }


    @Override
    public void onRecommendedClick(int position, ArrayList<RecommendedTitle> recommendedTitles)
    {
    }

    @Override
    public void onCategoryClick(int position, StoreCategory category)
    {

    }

    @Override
    public void onCategorySelected(StoreCategory cat)
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}

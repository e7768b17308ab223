/*
 * Builds a home screen of four sections (latest issues, recommended titles, subscriptions and
 * points) and fills each one as its server reply arrives. setupSections adds four empty
 * placeholder views in slot order and starts the four requests. Each successful reply stores its
 * data in a field, and a show method then builds that section's view. replacePlaceholder swaps
 * each finished view into its slot, and the handler spaces these swaps 750 ms apart. Clicks on the
 * sections come back through the HomeCallback and PopupMenuListener methods, and only two section
 * types lead to another screen.
 */
package oblenex;

import analytics.AnalyticsTracker;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetPMPointsData;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetRecommendedTitles;
import com.dorvavo.magclonerreader.datamodel.oblenex.PMPointsData;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;

import app.remote.MagazineServiceClient;
import pm.callbacks.HomeCallback;
import pm.utils.RecommendedTitleUtils;
import pm.views.HorizontalMagazineList;
import pm.views.PointsView;
import pm.views.PMSubscriptionsView;
import ui.adapters.listeners.PopupMenuListener;

import java.util.ArrayList;

public class MyOblenexFragment extends Fragment implements HomeCallback, PopupMenuListener {

	/**
	 * These values double as slot indexes: the show methods pass them to replacePlaceholder.
	 */
	private static final int TYPE_RECOMMENDED = 1;
	/**
	 * Seen together, these values put the sections on screen in the order latest issues (0),
	 * recommended (1), subscriptions (2), points (3). onSectionHeaderClick switches on the same
	 * values.
	 */
	private static final int TYPE_POINTS = 3;
	public static final int TYPE_LATEST_ISSUES = 0;
	public static final int TYPE_SUBSCRIPTIONS = 2;



	private LinearLayout emptyView;
	private LinearLayout root;
	/**
	 * The element at index t is the placeholder for section type t. It stays in this list after it
	 * leaves root, so a later lookup for that type finds no child.
	 */
	private ArrayList<View> placeholderViews;
	/**
	 * This is always set to this fragment, and it is handed to each HorizontalMagazineList as its
	 * click callback.
	 */
	private HomeCallback listener;
	private ArrayList<Issue> latestIssues;
	private ArrayList<RecommendedTitle> recommendedTitles;
	private ArrayList<Magazine> magazines;
	private MagazineServiceClient server;
	/**
	 * The handler is created with the fragment, so its posted runnables run on the thread that
	 * constructed the fragment.
	 */
	private Handler handler = new Handler();
	/**
	 * A value of 0 means no swap has been scheduled yet. Otherwise it holds the
	 * SystemClock.uptimeMillis time of the last scheduled swap.
	 */
	private long lastPlaceholderTime = 0;

	public static MyOblenexFragment newInstance() {
		return new MyOblenexFragment();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		listener = this;

		// Build layout
		View v = inflater.inflate(R.layout.pm_my_oblenex_fragment, container, false);
		root = (LinearLayout) v.findViewById(R.id.pmMyOblenexFragmentRoot);
		emptyView = (LinearLayout) v.findViewById(R.id.empty);

		setupSections();

		AnalyticsTracker.getInstance(getActivity()).trackScreen("My Oblenex");

		return v;
	}

	private void setupSections() {
		server = MagazineServiceClient.getInstance(getActivity());
		placeholderViews = new ArrayList<View>();
		// One placeholder per section, replaced once that section's data arrives
		for (int slot = 0; slot < 4; slot++) {
			View v = new View(getActivity());
			placeholderViews.add(v);
			root.addView(v);
		}
		// The requests go out in this order, but their replies can come back in any order. Each
		// reply still lands in its own slot, whatever the order.
		loadLatestIssues();
		loadRecommendedTitles();
		loadPoints();
		loadMagazines();
	}

	private void loadLatestIssues() {
		// This is captured before the request so that the reply handler can report the round-trip
		// time.
		final long startTime = System.currentTimeMillis();
		server.fetchUserLatestIssues(getActivity(), new Response.Listener<GetIssueMagazine>() {
			@Override
			public void onResponse(GetIssueMagazine response) {
				// A null or empty reply records no timing and shows nothing, so that slot keeps
				// its blank placeholder.
				if(null!= response && null != response.value) {
					if(response.value.size() > 0) {
						long totalTime = System.currentTimeMillis()-startTime;
						AnalyticsTracker.getInstance(getActivity()).trackTiming(totalTime, "GetLatestIssues");
						latestIssues = response.value;
						showLatestIssues();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures are only logged, and the section's placeholder stays empty.
				error.printStackTrace();
			}
		}, false);
	}

	private void loadRecommendedTitles() {
		final long startTime = System.currentTimeMillis();
		server.fetchRecommendedTitles(getActivity(), new Response.Listener<GetRecommendedTitles>() {
			@Override
			public void onResponse(GetRecommendedTitles response) {
				if(null!= response && null != response.value) {
					if(response.value.size() > 0) {
						long totalTime = System.currentTimeMillis()-startTime;
						AnalyticsTracker.getInstance(getActivity()).trackTiming(totalTime, "GetUserRecommendedTitles");
						recommendedTitles = response.value;
						// The titles are prepared in place before the view reads them.
						RecommendedTitleUtils.prepareTitles(recommendedTitles);
						showRecommendedTitles();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		}, false);
	}

	private void loadMagazines() {
		final long startTime = System.currentTimeMillis();
		server.fetchUserTitles(getActivity(), new Response.Listener<GetMagazines>() {
			@Override
			public void onResponse(GetMagazines response) {
				if(null!= response && null != response.value) {
					if(response.value.size() > 0) {
						long totalTime = System.currentTimeMillis()-startTime;
						AnalyticsTracker.getInstance(getActivity()).trackTiming(totalTime, "GetAllUserTitles");
						magazines = response.value;
						showSubscriptions();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		}, false);
	}

	private void loadPoints() {
		final long startTime = System.currentTimeMillis();
		server.fetchPoints(getActivity(), new Response.Listener<GetPMPointsData>() {
			@Override
			public void onResponse(GetPMPointsData response) {
				// Unlike the other loaders, this one records the timing and shows the section even
				// when the list is empty, with a total of 0.
				if(null!= response && null != response.value) {

					long totalTime = System.currentTimeMillis()-startTime;
					AnalyticsTracker.getInstance(getActivity()).trackTiming(totalTime, "GetOblenexPoints");


					// The total is the sum of every entry's Amount. For example, entries of 120
					// and 30 give 150.
					int avaliablePoints = 0;
					if(response.value.size() > 0) {
						for(PMPointsData pointsData : response.value) {
							avaliablePoints += pointsData.Amount;
						}
					}
					showPoints(avaliablePoints);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		}, false);
	}

	private void showLatestIssues() {
		try {
			// The first section to arrive hides the empty view, and nothing in this class shows it
			// again.
			emptyView.setVisibility(View.GONE);
			HorizontalMagazineList view = new HorizontalMagazineList(getActivity(), listener);
			// The default display's width in pixels, taken from size.x, sets the list's width.
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			view.setWidth(width);
			view.setIssues(latestIssues, false, TYPE_LATEST_ISSUES, false, false, false);
			view.setTitle(getString(R.string.pm_feature_my_latest_issues));
			replacePlaceholder(view, TYPE_LATEST_ISSUES);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void showRecommendedTitles() {
		try {
			emptyView.setVisibility(View.GONE);
			HorizontalMagazineList view = new HorizontalMagazineList(getActivity(), listener);
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			view.setWidth(width);
			view.setRecommendedTitles(recommendedTitles, 7);
			view.setTitle(getString(R.string.pm_feature_recommended_magazines));
			replacePlaceholder(view, TYPE_RECOMMENDED);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void showPoints(int avaliablePoints) {
		try {
			emptyView.setVisibility(View.GONE);
			PointsView view = new PointsView(getActivity());
			view.setPoints(avaliablePoints);
			// Tapping the points section opens the points screen.
			view.setOnClickListener(v -> PMPointsActivity.start(getActivity()));
			replacePlaceholder(view, TYPE_POINTS);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void showSubscriptions() {
		try {
			emptyView.setVisibility(View.GONE);
			// The fragment passes itself in as the view's callback.
			PMSubscriptionsView subscriptionsView = new PMSubscriptionsView(getActivity(), this);
			subscriptionsView.setMagazines(magazines);
			replacePlaceholder(subscriptionsView, TYPE_SUBSCRIPTIONS);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}	

	// Swaps sections in one after another, 750ms apart
	private void replacePlaceholder(final View v, final int type) {
		// Here is a worked example. The first call at uptime 10000 runs at 10000, the next at
		// 10750 and the next at 11500, however soon their replies came. If a later call comes at
		// 20000 while the stored time is 11500, it is scheduled at 12250, which is already past,
		// so it runs as soon as the handler gets to it.
		if (lastPlaceholderTime == 0) {
			lastPlaceholderTime = SystemClock.uptimeMillis();
		}
		else {
			lastPlaceholderTime += 750L;
		}
		handler.postAtTime(new Runnable() {
			public void run() {
				try {
					// If the placeholder for this type has already been replaced, indexOfChild
					// returns -1. A second view for the same type is then dropped instead of
					// added.
					int index = root.indexOfChild(placeholderViews.get(type));
					if (index > -1) {
						root.removeViewAt(index);
						root.addView(v, index);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, lastPlaceholderTime);
	}

	@Override
	public void onIssueCoverClick(Issue issueMagazine, ImageView imageView) {
		// The tapped issue is wrapped in a Magazine so that the issue list for that magazine can
		// be opened, and the cover view is passed along.
		Magazine m = new Magazine(issueMagazine);
		PMLibraryIssues.startWithMagazine(getActivity(), m, imageView);
	}

	@Override
	public void onMagazineCoverClick(Magazine magazine, ImageView imageView, boolean showSubs) {};

	@Override
	public void onSectionHeaderClick(int type) {
		// Only types 0 and 2 open a screen. Recommended (1) and points (3) fall through to the
		// default branch and do nothing.
		switch (type) {
			case TYPE_LATEST_ISSUES:
				PMLibraryIssues.startLatestIssues(getActivity());
				break;
			case TYPE_SUBSCRIPTIONS:
				Intent intent = new Intent(getActivity(), PMMySubscriptionsActivity.class);
				startActivity(intent);

				break;
			default:
				break;
		}
	}

	@Override
	public void onCategorySelected(StoreCategory cat) {
		// Nothing to do
	}

	@Override
	public void onIssuesSectionClick(int type, ArrayList<Issue> issues, String eventPropertyTitle) {
		// The issue list and title are ignored, and only the section type decides where to go.
		onSectionHeaderClick(type);
	}

	@Override
	public void onMagazinesSectionClick(int type, ArrayList<Magazine> magazine, String eventPropertyTitle) {
		onSectionHeaderClick(type);
	}

	@Override
	public void onRecommendedClick(int type, ArrayList<RecommendedTitle> recommendedTitles) {
		onSectionHeaderClick(type);
	}

	/**
	 * This method and the three click callbacks after it have empty bodies, so those events have
	 * no effect here.
	 */
	@Override
	public void onCategoryClick(int type, StoreCategory category) {

	}

	@Override
	public void onIssueClick(View v, int position) {

	}

	@Override
	public void onIssueInfoClick(View v, Issue issue) {

	}

	@Override
	public void onMagazineClick(View v, Magazine magazine) {

	}
}

/*
 * Lets the user pick one complimentary issue and claim it. loadIssues fetches the offered issues
 * into a grid, and tapping one opens an options dialog to claim it, preview it or cancel. A claim
 * shows a progress dialog and calls the free-purchase endpoint. On success it sets a preference
 * flag, refreshes the user's titles and offers two ways onward; on failure it offers a retry or a
 * feedback email. The same flag is also set when the server returns an empty offer list, and
 * tapping the error view reloads the list.
 */
package oblenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.datamodel.v5.PurchaseIssueResponse;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.utils.DialogUtils;
import com.dorvavo.magclonerreader.utils.NetworkUtils;
import com.dorvavo.magclonerreader.utils.PromptUtils;

import app.remote.MagazineServiceClient;

import java.util.ArrayList;

import support.FeedbackEmailer;

import ui.activities.ActivityPreview;
import ui.adapter.TitleCardAdapter;

import views.ListErrorView;

public class PmRegisterIssueSelect extends BaseActivity {

	private Context context;
	private Activity activity;
	private ArrayList<Issue> issues;
	private GridView issueGrid;
	private ListErrorView errorView;


	public static void start(Context context) {
		context.startActivity(new Intent(context,PmRegisterIssueSelect.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pm_register_issue_select);
		// context and activity are set before setupViews and loadIssues, whose listeners and
		// requests use them.
		context = PmRegisterIssueSelect.this;
		activity = PmRegisterIssueSelect.this;
		setupViews();
		loadIssues();
	}

	private void setupViews() {
		issueGrid = (GridView)findViewById(R.id.pm_register_issue_select_gridview);
		// The empty view shows while the grid has no adapter. loadIssues makes it visible, and
		// both message paths hide it in favour of errorView.
		issueGrid.setEmptyView(findViewById(R.id.empty));
		issueGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
				DialogUtils.showOptionsDialog(context, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int result) {
						// result is the button constant from the options dialog. Positive claims
						// the tapped issue, neutral opens its preview without an explicit dismiss,
						// and negative only dismisses; other values are ignored.
						switch (result) {
							case DialogInterface.BUTTON_NEGATIVE:
								dialogInterface.dismiss();
								break;
							case DialogInterface.BUTTON_POSITIVE:
								purchaseIssue(issues.get(position));
								dialogInterface.dismiss();
								break;
							case DialogInterface.BUTTON_NEUTRAL:
								ActivityPreview.startPreview(activity, issues.get(position), null, false, 0, null);
								break;
						}
					}
				});
			}
		});

		errorView = (ListErrorView) findViewById(R.id.pm_register_issue_select_error);
		// Tapping the error or message view reloads the list, so it serves as the retry control.
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadIssues();
			}
		});
	}

	private void loadIssues() {
		// The view state is reset before each request, so a retry starts from the empty view
		// rather than from the last message.
		findViewById(R.id.empty).setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
		MagazineServiceClient clientApp = MagazineServiceClient.getInstance(context);
		clientApp.fetchComplimentaryIssues(context, new Response.Listener<GetIssueMagazine>() {
			@Override public void onResponse(GetIssueMagazine response) {
				// There are three outcomes. A non-empty list fills the grid; an empty but present
				// list sets "prefsregisteredissue" and shows the had-free-issue message; a null
				// response or value shows the load error, as does a request error.
				if (response != null && response.value != null && response.value.size() > 0) {
					issues = response.value;
					TitleCardAdapter<Issue> adapter = new TitleCardAdapter<Issue>(
							context, issues, TitleCardAdapter.CardType.ISSUES, false);
					issueGrid.setAdapter(adapter);
				} else if(response != null && response.value != null){
					NetworkUtils.setBoolean(context, "prefsregisteredissue", true);
					showHadFreeIssue();
				} else {
					showLoadError();
				}
			}
		}, new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError error) {
				showLoadError();
			}
		});
	}

	protected void showHadFreeIssue() {
		findViewById(R.id.empty).setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
		errorView.setMessage(R.string.pm_register_select_had_free_issue);
	}

	private void showLoadError() {
		findViewById(R.id.empty).setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
		errorView.setMessage(R.string.pm_register_select_error);
	}

	private void purchaseIssue(final Issue issue) {
		// The progress dialog is dismissed first on both the success and the error path, before
		// any follow-up dialog is shown.
		DialogUtils.showProgress(context);
		MagazineServiceClient.getInstance(context).purchaseFreeAppleIssue(context, issue.Id, new Response.Listener<PurchaseIssueResponse>() {
			@Override
			public void onResponse(PurchaseIssueResponse response) {
				DialogUtils.dismissProgress();
				if (response != null && response.success) {
					NetworkUtils.setBoolean(context, "prefsregisteredissue", true);
					// The title refresh runs with its results ignored, and the success dialog is
					// shown without waiting for it.
					MagazineServiceClient.getInstance(PmRegisterIssueSelect.this.context).fetchUserTitles(PmRegisterIssueSelect.this.context, new Response.Listener<GetMagazines>() {
						@Override
						public void onResponse(GetMagazines response) {
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}, true);

					// The success dialog gets the issue returned by the server, while a failure
					// keeps the tapped issue so a retry claims the same one.
					PmRegisterIssueSelect.this.showPurchaseSuccess(response.getIssue());
				} else {
					PmRegisterIssueSelect.this.showPurchaseError(issue);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.dismissProgress();
				PmRegisterIssueSelect.this.showPurchaseError(issue);
			}
		});
	}

	private void showPurchaseSuccess(final Issue issue) {
		// Building or showing the dialog can throw, for example when the activity has already
		// finished and its window token is gone; the exception is only printed.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.store_purchase_success_free).setTitle(R.string.store_free_successful);

			// The positive button opens the library tab of PMMyOblenexActivity and the negative
			// shows the add-to-library prompt; both finish this screen.
			builder.setPositiveButton(context.getString(R.string.store_button_continue_shopping), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PMMyOblenexActivity.start(context, PMMyOblenexActivity.TAB_LIBRARY);
					finish();
				}
			}).setNegativeButton(context.getString(R.string.store_button_goto_library), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PromptUtils.showAddToLibraryPrompt(context, issue, null, "Purchase Screen");
					finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showPurchaseError(final Issue issue) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.purchase_error_free_details).setTitle(R.string.error);

			// Retry runs purchaseIssue again with the same issue, which shows a new progress
			// dialog; contact sends feedback with a fixed subject and closes the screen.
			builder.setPositiveButton(context.getString(R.string.purchase_retry), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PmRegisterIssueSelect.this.purchaseIssue(issue);
					dialog.dismiss();
				}
			}).setNegativeButton(context.getString(R.string.purchase_contact_us), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FeedbackEmailer.sendFeedbackEmailWithSubject(context, "Error adding complimentary issue");
					dialog.dismiss();
					finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

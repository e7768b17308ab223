/*
 * Shows LibraryIssuesFragment full screen and owns the download-service connection that the
 * fragment reaches through DownloaderProvider. The two start methods differ only in the extras
 * they put in the intent, and onCreate passes those extras unchanged to the fragment as its
 * arguments. The connector is bound in onCreate and unbound in onDestroy. Issue ids received as an
 * IssueIdListener are forwarded to the fragment when it listens for page-index changes.
 */
package oblenex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.DownloadServiceConnector;
import com.dorvavo.magclonerreader.downloaders.issuepage.IssueIdHandler;
import com.dorvavo.magclonerreader.downloaders.issuepage.IssueIdListener;
import com.dorvavo.magclonerreader.downloaders.issuepage.PageIndexListener;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.utils.AndroidVersion;
import com.dorvavo.magclonerreader.utils.DeviceUtils;

import provider.DownloaderProvider;

/**
 * Hosts LibraryIssuesFragment and binds the download service for it; progress goes to its pins.
 */
public class PMLibraryIssues extends BaseActivity
		implements DownloaderProvider, DownloadServiceConnector.Callback, IssueIdListener {

	private DownloadServiceConnector downloader;

	public static void startLatestIssues(Context context) {
		Intent intent = new Intent(context, PMLibraryIssues.class);
		// Only the flag is sent; in this mode the fragment reads no magazine.
		intent.putExtra("keyislatestissues", true);
		context.startActivity(intent);
	}

	public static void startWithMagazine(Context context, Magazine magazine, View view) {
		Intent intent = new Intent(context, PMLibraryIssues.class);
		// No flag is sent, so the fragment's default of false selects magazine mode.
		intent.putExtra("magobj", magazine);

		// The shared-element transition bundle is only passed on Lollipop and later, and only
		// with a view to scale up from. Otherwise the activity starts without options.
		if (AndroidVersion.isLollipopOrLater() == true && view != null) {
			context.startActivity(intent, DeviceUtils.makeTransitionBundle(view));
		} else {
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloader = new DownloadServiceConnector(this);
		downloader.bind(this);
		// After recreation the fragment manager restores the existing fragment, so a new one is
		// added only on first creation; otherwise two would be stacked.
		if (savedInstanceState == null) {
			LibraryIssuesFragment fragment = new LibraryIssuesFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinding before super.onDestroy pairs with the bind in onCreate, so the service
		// connection does not outlive the activity.
		downloader.unbind(this);
		super.onDestroy();
	}

	@Override
	public DownloadServiceConnector getDownloader() {
		return downloader;
	}

	@Override
	public Handler getProgressHandler() {
		// Each call returns a new handler constructed with this activity as its listener, so the
		// progress and finish handlers are separate instances.
		return new IssueIdHandler(this);
	}

	@Override
	public Handler getFinishHandler() {
		return new IssueIdHandler(this);
	}

	@Override
	public void onServiceReady() {
	}

	@Override
	public void onIssueId(int issueId) {
		Fragment page = getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Ids are dropped when the content fragment does not implement PageIndexListener.
		if (page instanceof PageIndexListener) {
			((PageIndexListener) page).onIndexChanged(issueId);
		}
	}
}

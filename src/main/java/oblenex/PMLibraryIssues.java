package oblenex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.utils.AndroidVersion;
import com.dorvavo.magclonerreader.utils.DeviceUtils;

public class PMLibraryIssues extends BaseActivity {

	/**
	 * Opens the issue list in latest-issues mode. The extra key must match the one
	 * LibraryIssuesFragment reads, because the intent extras become its arguments.
	 */
	public static void startLatestIssues(Context context) {
		Intent intent = new Intent(context, PMLibraryIssues.class);
		intent.putExtra("keyislatestissues", true);
		context.startActivity(intent);
	}

	public static void startWithMagazine(Context context, Magazine magazine, View view) {
		Intent intent = new Intent(context, PMLibraryIssues.class);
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
		// The fragment is only added on first creation. After recreation the fragment manager
		// restores the existing one, and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			LibraryIssuesFragment fragment = new LibraryIssuesFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}

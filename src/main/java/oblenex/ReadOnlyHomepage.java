/*
 * Entry screen that routes by account state. With no stored email it shows the login fragment.
 * Otherwise it shows the library titles, or in a single-title app jumps straight to that title's
 * issue list.
 */
package oblenex;

import android.os.Bundle;

import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.utils.AppUtils;

public class ReadOnlyHomepage extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Routing runs only on first creation; after recreation the fragment manager restores the
		// fragment already placed.
		if (savedInstanceState == null) {
			if (AccountUtils.getUserDetails(this).email == null
					|| AccountUtils.getUserDetails(this).email.equals("")) {
				ReadOnlyLoginFragment fragment = ReadOnlyLoginFragment.newInstance();
				getSupportFragmentManager().beginTransaction()
						.replace(android.R.id.content, fragment).commit();
			} else {
				if (AppUtils.isSingleTitleApp(this)) {
					Magazine magazine = AppUtils.getMagazine(this);
					// A null view skips the transition bundle, and finish removes this screen so
					// that back does not return to it.
					PMLibraryIssues.startWithMagazine(this, magazine, null);
					finish();
				} else {
					PMLibraryTitles fragment = PMLibraryTitles.newInstance();
					fragment.setArguments(getIntent().getExtras());
					getSupportFragmentManager().beginTransaction()
							.replace(android.R.id.content, fragment).commit();
				}
			}
		}
	}
}

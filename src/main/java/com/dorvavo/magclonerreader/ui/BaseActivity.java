package com.dorvavo.magclonerreader.ui;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The activity every screen extends: AppCompat's, with the support action bar and the support
 * fragment manager. Home/Up closes the screen unless the screen handles it first.
 */
public abstract class BaseActivity extends AppCompatActivity {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

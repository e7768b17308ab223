package ui.activities;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.ui.BaseActivity;

/** The open-source software the app is built with, and its licences. */
public class ActivityAbout extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		int padding = getResources().getDimensionPixelSize(R.dimen.about_padding);
		text.setPadding(padding, padding, padding, padding);
		text.setText(R.string.about_opensource);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
}

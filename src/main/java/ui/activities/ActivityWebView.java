package ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvavo.magclonerreader.ui.BaseActivity;

/** Shows a web page (help, terms, subscription activation) in the app; its address is the extra "keyurl". */
public class ActivityWebView extends BaseActivity {

	public static void start(Context context, String url) {
		Intent intent = new Intent(context, ActivityWebView.class);
		intent.putExtra("keyurl", url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// Links open in this view, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		webView.loadUrl(getIntent().getStringExtra("keyurl"));
	}
}

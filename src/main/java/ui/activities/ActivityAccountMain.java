/*
 * Sign-in screen that also opens the account-creation screen. A sign-in makes three network calls
 * through MagazineServiceClient, each starting only when the one before succeeds: logIn, then
 * linkAccounts by email, then signIn. The signIn response is stored, the device's push id is
 * registered, result 100 with a "keyrefresh" extra is set, and the screen closes. A 100 result
 * from the creation screen is passed on in the same way, so the caller sees 100 whenever a user
 * ends up logged in, and 200 otherwise. Any failed step dismisses the progress dialog and shows
 * one error dialog.
 */
package ui.activities;

import analytics.AnalyticsTracker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.NetworkUtils;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import app.remote.MagazineServiceClient;
import oblenex.PmRegisterIssueSelect;
import push.PushRegistrar;

/** Create or sign into an account */
public class ActivityAccountMain extends BaseActivity {

	/**
	 * Set to this activity in onCreate and used as the Context for dialogs, toasts and service
	 * calls, including inside the network callbacks.
	 */
	private Context context;
	private EditText emailEdit;
	private EditText passwordEdit;
	/**
	 * Created in submitSignIn, so it is null until the first sign-in attempt; both dismissal sites
	 * check for null.
	 */
	private ProgressDialog progressDialog;
	
    /**
     * Launches this screen with a plain intent and no extras, so the launcher receives no result
     * from it.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ActivityAccountMain.class));
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Keep the keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_account_main);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		context = this;

		// Default result for the caller; only a successful sign-in or a relayed 100 from the
		// creation screen replaces it.
		setResult(200);

		Button btnCreate = (Button) findViewById(R.id.btnAccountCreate);
		btnCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(context, ActivityAccountCreate.class);
				// Request code 0; the reply is handled in onActivityResult, which acts only on
				// result code 100.
				startActivityForResult(i, 0);
			}
		});

		emailEdit = (EditText) findViewById(R.id.editAccountSigninEmail);
		passwordEdit = (EditText) findViewById(R.id.editAccountSinginPassword);

		// Set up the keyboard's button as the 'done' to sign in
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean action = false;
						// Handle Enter Pressed
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							InputMethodManager in = (InputMethodManager) getSystemService(
									Context.INPUT_METHOD_SERVICE);
							in.hideSoftInputFromWindow(
									passwordEdit.getApplicationWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							submitSignIn();
							action = true;
						}
						return action;
					}
				});

		Button btnSignIn = (Button) findViewById(R.id.btnAccountSignin);
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitSignIn();
			}
		});
		
		populateBullets();
	}
	
	private void populateBullets() {
		
		LinearLayout root = (LinearLayout)findViewById(R.id.account_main_bullets);
		String[] descriptions = getResources().getStringArray(R.array.pm_register_notification_descriptions);
		// The two resource arrays are parallel: image i is drawn to the left of description i, so
		// the image array needs at least as many entries as the description array.
		TypedArray images = getResources().obtainTypedArray(R.array.pm_register_notification_images);	
		for (int i=0; i<descriptions.length; i++) {
			TextView tv = new TextView(context);
			tv.setTextAppearance(context, R.style.mc_primary_text_color);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
			// Padding is in pixels: 10 px below each line and none elsewhere.
			tv.setPadding(0, 0, 0, 10);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setText(descriptions[i]);
			tv.setCompoundDrawablesWithIntrinsicBounds(images.getDrawable(i), null, null, null);
			root.addView(tv);
		}
		// A TypedArray must be released once its drawables have been read.
		images.recycle();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean action = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.finish();
			action = true;
		} else {
			action = super.onOptionsItemSelected(item);
		}
		
		return action;
	}
	
	/** Sign into an account */
	public void submitSignIn() {

		// With either field empty the method returns without a dialog or any message.
		if (!emailEdit.getText().toString().equals("")
				&& !passwordEdit.getText().toString().equals("")) {
			// Show progress while signing in
			progressDialog = ProgressDialog.show(context, "", getResources().getString(R.string.account_signin_message), true);
			// Holds the entered email and password as they were at submit time, for the chained
			// callbacks to use.
			final String userString[] = { emailEdit.getText().toString(), passwordEdit.getText().toString() };
			final MagazineServiceClient client = MagazineServiceClient.getInstance(context);
			
			// Accounts are linked by email once the password is right. Sign-in is attempted only if
			// that call succeeds.
			final Response.Listener<BaseJsonResponse> linked = new Response.Listener<BaseJsonResponse>() {
						public void onResponse(BaseJsonResponse response) {
							// A failed link stops the chain before signIn is attempted.
							if (response != null && response.success) {
								client.signIn(ActivityAccountMain.this.context, new Response.Listener<GetLogin>() {

											public void onResponse(GetLogin response) {
												// Success here is judged by a non-null value rather
												// than by the success flag used in the earlier
												// steps.
												if (response != null && response.value != null) {
													AnalyticsTracker.getInstance(ActivityAccountMain.this.context).trackLogin();
													Toast.makeText(context, R.string.account_signin_success, Toast.LENGTH_SHORT).show();
													// Result 100 only for a sign-in that succeeded.
													Intent i = new Intent();
													i.putExtra("keyrefresh", true);
													setResult(100, i);
													AccountUtils.storeLogin(context, response);
													// links this device's push id to the user
													PushRegistrar.registerDevice(context, NetworkUtils.getRegistrationId(context));
													// In a PM build, a user who has not yet registered
													// an issue is sent to issue selection on top of the
													// closing screen.
													if (AppUtils.isPmBuild(context) && !AppUtils.hasRegisteredIssue(context)) {
														PmRegisterIssueSelect.start(context);
													}
													if (progressDialog != null)
														progressDialog.dismiss();
													ActivityAccountMain.this.finish();
												} else
													showErrorDialog();
											}

										}, new Response.ErrorListener() {
											public void onErrorResponse(VolleyError error) {
												showErrorDialog();
											}
										});
							} else {
								showErrorDialog();
							}
						}
					};
			final Response.ErrorListener failed = new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							showErrorDialog();
						}
					};
			// First step of the chain; its ErrorListener and the link step's both use "failed", so
			// any network error ends in the same dialog.
			client.logIn(context, userString[0], userString[1], new Response.Listener<GetLogin>() {
				public void onResponse(GetLogin response) {
					if (response != null && response.success)
						client.linkAccounts(context, userString[0], linked, failed);
					else
						showErrorDialog();
				}
			}, failed);

		}

	}
	
	/** Show an error dialog when signing in fails */
	private void showErrorDialog() {
		
		// Dismissed first so the progress spinner never stays under the error dialog.
		if (progressDialog != null)
			progressDialog.dismiss();
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.account_create_missing_details)
					.setTitle(R.string.error)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setCancelable(true)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (WindowManager.BadTokenException b) {
			//Ignore
		}
	}

	// Handle the result from the ActivityAccountCreate when the process
	// finishes.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The creation screen sets 100 only after it has registered and signed in, so this screen
		// closes too and forwards that screen's data, including its "keyrefresh" extra, unchanged.
		if (resultCode == 100) {
			setResult(100, data);
			this.finish();
		}
	}
}

package ui.activities;

import analytics.AnalyticsTracker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

/** Create a new account */
public class ActivityAccountCreate extends BaseActivity implements View.OnFocusChangeListener {

	private Context context;

	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private EditText emailEdit;
	private EditText passwordEdit;
	private EditText confirmPasswordEdit;
	private CheckBox optinCheck;
	private CheckBox optinPartnerCheck;

	// Error messages for edit fields
	private String blankError;
	private String emailError;
	private String passwordMismatchError;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account_create);

		context = this;

		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Default result for a plain close. setRefreshResult replaces it with 100 once the server
		// accepts the registration, and ActivityAccountMain acts only on 100.
		setResult(200);

		Button btnCreate = (Button) findViewById(R.id.btnAccountCreateNext);
		btnCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitForm();
			}
		});

		// Set up error messages for edit fields
		blankError = getResources().getString(R.string.error_blank);
		emailError = getResources().getString(R.string.error_email);
		passwordMismatchError = getResources().getString(
				R.string.error_password_match);

		firstNameEdit = (EditText) findViewById(R.id.editAccountCreateFirstname);
		// Fields open already showing their error. The focus handlers clear the error once the
		// field validates.
		firstNameEdit.setError(blankError);
		firstNameEdit.setOnFocusChangeListener(this);

		lastNameEdit = (EditText) findViewById(R.id.editAccountCreateLastname);
		lastNameEdit.setError(blankError);
		lastNameEdit.setOnFocusChangeListener(this);
		
		optinCheck = (CheckBox) findViewById(R.id.accountCreateOptinCheck);
		// Both opt-in boxes start ticked unless the app has recorded an opt-out. They share the
		// same stored flag.
		optinCheck.setChecked(!AppUtils.isOptedOut(context));

		optinPartnerCheck = (CheckBox) findViewById(R.id.accountCreateOptinPartnerCheck);
		optinPartnerCheck.setChecked(!AppUtils.isOptedOut(context));

		emailEdit = (EditText) findViewById(R.id.editAccountCreateEmail);
		emailEdit.setError(emailError);
		emailEdit.setOnFocusChangeListener(this);

		passwordEdit = (EditText) findViewById(R.id.editAccountCreatePassword);
		passwordEdit.setError(blankError);
		passwordEdit.setOnFocusChangeListener(this);

		confirmPasswordEdit = (EditText) findViewById(R.id.editAccountCreatePassword2);
		confirmPasswordEdit.setError(passwordMismatchError);
		confirmPasswordEdit.setOnFocusChangeListener(this);

		confirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

						boolean action = false;

						// Handle Enter Press
						if (actionId == EditorInfo.IME_ACTION_DONE) {

							// The keyboard is hidden through the password field's window token.
							// Every field is in the same window, so any of them would do.
							InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							in.hideSoftInputFromWindow(
									passwordEdit.getApplicationWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							submitForm();
							action = true;
						}
						return action;
					}

				});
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


	/** Try and submit the form, if it isn't valid, warn the user */
	private void submitForm() {

		// Check the user has done everything correctly, show an error if they haven't
		if (!isFormValid()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.account_create_missing_details)
					.setTitle(R.string.error)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setCancelable(true)
					.setPositiveButton(R.string.ok,	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			//Show a progress dialog
			progressDialog = ProgressDialog.show(context, "", getResources().getString(R.string.account_create_progress), true);
			createAccount(context, firstNameEdit.getText().toString(), lastNameEdit.getText().toString(), 
					emailEdit.getText().toString(), passwordEdit.getText().toString());
		}
	}

	/**
	 * Test if an EditText field has text in it, if it doesn't, set error message
	 * 
	 * @param edit	The EditText to validate 
	**/
	private void validateNotBlank(EditText edit) {
		// Any character counts, so a field of spaces passes as not blank.
		if (edit.getText().length() < 1)
			edit.setError(blankError);
		else
			edit.setError(null);
	}

	/**
	 * Test if an Edittext view has a valid email address, if it doesn't, set error message
	 * 
	 * @param edit	The EditText to validate 
	**/
	private void validateEmail(EditText edit) {
		// The only email rule is that the text contains "@". Both "a@" and "@b" pass.
		if (edit.getText().toString().contains("@"))
			edit.setError(null);
		else
			edit.setError(emailError);
	}

	/**
	 * Test if an EditText has the same text as the password EditText view
	 * 
	 * @param edit	The EditText to validate 
	**/
	private void validatePasswordMatch(EditText edit) {
		// Compares against the password field's text at the moment this field loses focus, so
		// later edits to the password are not rechecked here.
		if (!edit.getText().toString().equals(passwordEdit.getText().toString()))
			edit.setError(passwordMismatchError);
		else
			edit.setError(null);
	}

	/** 
	 * Test that all the form is correctly completed
	 * 
	 * @return true if valid, otherwise returns false
	 **/
	private boolean isFormValid() {
		
		// This is the gate used before submitting. Names, email and password must be non-empty and
		// both password fields must hold identical text.
		return firstNameEdit.getText().length() > 0
				&& lastNameEdit.getText().length() > 0
				&& emailEdit.getText().length() > 0
				&& passwordEdit.getText().length() > 0
				&& passwordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString());
	}

	/**
	 * Handle the validation of a EditText when it goes out of focus
	 * @param hasFocus	If the EditText has focus or not 
	**/
	public void onFocusChange(View v, boolean hasFocus) {

		// The cast holds because this listener is registered only on the five EditTexts below. Any
		// other id is ignored.
		EditText edit = (EditText) v;
		if (edit.getId() == R.id.editAccountCreateFirstname)
			validateNotBlank(edit);
		else if (edit.getId() == R.id.editAccountCreateLastname)
			validateNotBlank(edit);
		else if (edit.getId() == R.id.editAccountCreateEmail)
			validateEmail(edit);
		else if (edit.getId() == R.id.editAccountCreatePassword)
			validateNotBlank(edit);
		else if (edit.getId() == R.id.editAccountCreatePassword2)
			validatePasswordMatch(edit);
	}
	
	/** Show the success message and close the screen */
	private void showSuccess() {
		Toast.makeText(context, R.string.account_created,
				Toast.LENGTH_SHORT).show();
		
		// PM builds go on to issue selection after registering. This screen closes either way.
		if (AppUtils.isPmBuild(context)) {
			PmRegisterIssueSelect.start(context);
		}
		// Closing returns whichever result was last set: 200, or 100 after a successful
		// registration.
		this.finish();
	}

	/** Show the failure message */
	private void showFailure() {	
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.account_create_fail)
				.setTitle(R.string.error).setCancelable(false)
				.setPositiveButton(R.string.ok,	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/** Call to the web service with the new user details and create the account
	 * 
	 * @param context			The activity or service Context
	 * @param firstname			The user's first name
	 * @param lastname			The user's last name
	 * @param email				The user's email address
	 * @param password			The user's password
	 **/
	private void createAccount(final Context context, String firstname, String lastname, final String email, String password) {
	
		// Registration and sign-in are two requests in sequence. The account exists once the first
		// succeeds, even if the sign-in that follows fails.
		final MagazineServiceClient client = MagazineServiceClient.getInstance(context);
		client.registerUser(context, firstname, lastname, email, password, optinCheck.isChecked(), optinPartnerCheck.isChecked(), new Response.Listener<BaseJsonResponse>() {
			
			public void onResponse(BaseJsonResponse response) {

				progressDialog.dismiss();
				if (response.success == true) {
					// The refresh result is set before sign-in. A later sign-in failure still
					// leaves result 100 for the caller.
					setRefreshResult();
					AnalyticsTracker.getInstance(context).trackRegistration();
					
					// Opt-in choices are saved locally only after the server accepts the
					// registration.
					NetworkUtils.saveOptIns(context, optinCheck.isChecked(), optinPartnerCheck.isChecked());
					
					client.signIn(ActivityAccountCreate.this.context, new Response.Listener<GetLogin>() {

						public void onResponse(GetLogin response) {
							if (response != null && response.success) {
								AccountUtils.storeLogin(ActivityAccountCreate.this.context, response);
								showSuccess();
							} else {
								// A null response or success == false from sign-in is reported the
								// same way as a network error.
								showFailure();
							}
						}

					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							showFailure();
						}
					});
				} else {
					showFailure();
				}
			}
		}, new Response.ErrorListener() {
			
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				showFailure();
			}
		});

	}

	/**
	 * Result 100 with "keyrefresh" = true tells the caller the account changed.
	 * ActivityAccountMain forwards this to its own caller.
	 */
	private void setRefreshResult() {

		Intent i = new Intent();
		i.putExtra("keyrefresh", true);
		setResult(100, i);
	}
}

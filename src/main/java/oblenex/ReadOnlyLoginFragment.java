/*
 * Shows a login form with email and password fields, a login button and a register button. The
 * login button and the keyboard Done action both call attemptLogin. It checks that both fields are
 * non-empty, shows a progress dialog, and sends the credentials to the server. On success it
 * stores the login and then either opens the one magazine's issues and closes the activity, or
 * replaces the screen with the titles library. A failed reply, a network error and empty fields
 * all show the same missing-details dialog. The register button opens the store website in a
 * browser.
 */
package oblenex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;
import com.dorvavo.magclonerreader.account.AccountUtils;

import app.remote.MagazineServiceClient;

public class ReadOnlyLoginFragment extends Fragment {
	
	public static ReadOnlyLoginFragment newInstance() {
		return new ReadOnlyLoginFragment();
	}
	
	private EditText emailField;
	private EditText passwordField;
	private Button loginButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pm_readonly_login, container, false);
		bindViews(v);
		return v;
	}

	private void bindViews(View v) {
		emailField = (EditText) v.findViewById(R.id.readOnlyLoginEmail);
		passwordField = (EditText) v.findViewById(R.id.readOnlyLoginPassword);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action is consumed. Other editor actions return false and keep
				// their default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(passwordField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					attemptLogin();
					handled = true;
				}
				return handled;
			}
		});
		loginButton = (Button) v.findViewById(R.id.readOnlyLoginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		Button registerButton = (Button) v.findViewById(R.id.readOnlyLoginButtonRegister);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The register button hands the store address to whatever app handles ACTION_VIEW.
				String url = "http://www.magazine-store.example";
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});
	}

	private void attemptLogin() {
		// Only the length is checked, so a single space counts as filled in. Nothing is trimmed.
		if (emailField.getText().length() != 0 && passwordField.getText().length() != 0) {
			DialogUtils.showProgress(getActivity());
			MagazineServiceClient server = MagazineServiceClient.getInstance(getActivity());
			server.logIn(getActivity(), emailField.getText().toString(), passwordField.getText().toString(), new Response.Listener<GetLogin>() {
				@Override
				public void onResponse(GetLogin response) {
					// A reply after the fragment left its activity (rotated or closed) is dropped.
					if (!isAdded()) {
						return;
					}
					// A reply whose success flag is false is treated like a network failure.
					if (null!= response && response.success) {
						// The login is stored before any navigation, so the next screen already
						// sees the account.
						AccountUtils.storeLogin(getActivity(), response);
						DialogUtils.dismissProgress();
						onLoginSuccess();
					}
					else {
						DialogUtils.dismissProgress();
						showMissingDetailsDialog();
					}
					
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (!isAdded()) {
						return;
					}
					DialogUtils.dismissProgress();
					showMissingDetailsDialog();
				}
			});
		}
		else {
			// Empty fields show the same dialog without contacting the server.
			showMissingDetailsDialog();
		}
	}

	private void showMissingDetailsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The dialog cannot be cancelled, so it closes only through OK, which does nothing else.
		builder.setMessage(R.string.account_create_missing_details).setTitle(R.string.error).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void onLoginSuccess() {
		if (AppUtils.isSingleTitleApp(getActivity())) {
			Magazine m = AppUtils.getMagazine(getActivity());
			PMLibraryIssues.startWithMagazine(getActivity(), m, null);
			// Finishing the activity takes the login screen off the back stack below the issue
			// list.
			getActivity().finish();
		}
		else {
			PMLibraryTitles fragment = PMLibraryTitles.newInstance();
			// commitAllowingStateLoss lets this run even after the activity has saved its state,
			// in which case the swap can be lost if the activity is restored.
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
		}
	}

}

/*
 * Runs the sign-on screen. It checks the typed username and password, puts them in
 * NonPersistentExtraStorage, and starts WFwebview with a login flag. The same click handler also
 * opens the location search screens and the security and quick guide pages in WFwebview.
 * onActivityResult uses the returned codes to move focus or to show an error dialog. The
 * credential fields are wiped on pause, on resume, on saving state and after clicks.
 */
package com.wf.wellsfargomobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wf.wellsfargomobile.loc.LocationForm;
import com.wf.wellsfargomobile.loc.LocationResults;
import com.wf.wellsfargomobile.util.NonPersistentExtraStorage;

public class WFMain extends Activity {

	/**
	 * These keys serve as extra and storage names; each WFwebview intent built below carries
	 * exactly one of the three request flags.
	 */
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_SECURITY = "security_request";
	public static final String KEY_QGUIDE = "qguide_request";
	public static final String KEY_LOGIN = "login_request";
	/**
	 * Request codes for startActivityForResult; onActivityResult tests them together with the
	 * result codes below.
	 */
	public static final int ACTIVITY_WEBVIEW = 0;
	public static final int ACTIVITY_SEARCH = 1;
	public static final int ACTIVITY_SEARCHFORM = 2;
	/**
	 * Offsets from RESULT_FIRST_USER keep these codes apart from RESULT_OK and RESULT_CANCELED, so
	 * RESULT_SIGNON is RESULT_FIRST_USER + 3.
	 */
	public static final int RESULT_ERROR = RESULT_FIRST_USER;
	public static final int RESULT_ACCOUNT = RESULT_FIRST_USER + 1;
	public static final int RESULT_SIGNOFF = RESULT_FIRST_USER + 2;
	public static final int RESULT_SIGNON = RESULT_FIRST_USER + 3;
	public static final int RESULT_LOCSEARCH = RESULT_FIRST_USER + 4;

	private EditText username;
	private EditText password;
	private LinearLayout security;
	private TextView securityText;
	private TextView quickGuide;
	private Button signOnButton;
	private Button currentLocButton;
	private Button locSearchButton;

	/**
	 * One listener serves every clickable view and dispatches by identity; whichever branch runs,
	 * the password is cleared afterwards.
	 */
	private View.OnClickListener clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == signOnButton) {
				loginGo();
			} else if (v == currentLocButton) {
				Intent searchIntent = new Intent(WFMain.this,
						LocationResults.class);
				// Only the current-location path sets this flag; the form path starts LocationForm
				// without it.
				searchIntent.putExtra("was_gps", true);
				startActivityForResult(searchIntent, ACTIVITY_SEARCH);
			} else if (v == locSearchButton) {
				Intent formIntent = new Intent(WFMain.this, LocationForm.class);
				startActivityForResult(formIntent, ACTIVITY_SEARCHFORM);
			} else if (v == security) {
				// Taking focus fires linkFocusListener, so the link shows its focused text before
				// the page opens.
				security.requestFocusFromTouch();
				Intent securityIntent = new Intent(WFMain.this, WFwebview.class);
				securityIntent.putExtra(KEY_SECURITY, true);
				startActivityForResult(securityIntent, ACTIVITY_WEBVIEW);
			} else if (v == quickGuide) {
				quickGuide.requestFocusFromTouch();
				Intent guideIntent = new Intent(WFMain.this, WFwebview.class);
				guideIntent.putExtra(KEY_QGUIDE, true);
				startActivityForResult(guideIntent, ACTIVITY_WEBVIEW);
			}
			// Runs after every branch, including sign-on, so no click leaves a password in the
			// field.
			password.setText("");
		}
	};

	/**
	 * For the security link the text lives on the child securityText, not on the LinearLayout that
	 * holds focus.
	 */
	private View.OnFocusChangeListener linkFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == security) {
				if (!hasFocus) {
					securityText.setText(R.string.security_unfocused);
				} else {
					securityText.setText(R.string.security_focused);
				}
			} else if (v == quickGuide) {
				if (hasFocus) {
					quickGuide.setText(R.string.qguide_focused);
				} else {
					quickGuide.setText(R.string.qguide_unfocused);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfmain);

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		// The transformation masks the characters, and the raw input type asks the keyboard for a
		// password field without resetting that masking.
		password.setTransformationMethod(new PasswordTransformationMethod());

		password.setRawInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		signOnButton = (Button) findViewById(R.id.signOn);
		signOnButton.setOnClickListener(clickHandler);

		currentLocButton = (Button) findViewById(R.id.currentLocButton);
		currentLocButton.setOnClickListener(clickHandler);

		locSearchButton = (Button) findViewById(R.id.locSearchButton);
		locSearchButton.setOnClickListener(clickHandler);

		security = (LinearLayout) findViewById(R.id.securityGuarantee);
		security.setOnClickListener(clickHandler);
		security.setOnFocusChangeListener(linkFocusListener);
		securityText = (TextView) findViewById(R.id.securityText);

		quickGuide = (TextView) findViewById(R.id.quickGuide);
		quickGuide.setOnClickListener(clickHandler);
		quickGuide.setOnFocusChangeListener(linkFocusListener);

		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// A hardware Enter key comes as key down and key up, and only key down signs on
				if ((actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_NULL)) {
					if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
						return true;
					}
					loginGo();
					return true;
				} else {
					// Actions other than Go or Enter return false, so the system still handles
					// them, for example moving focus.
					return false;
				}
			}
		});
	}

	/**
	 * Only the first failing check shows a dialog: empty username, then fewer than 6 characters,
	 * then empty password; "abcde" (5) gets username_error.
	 */
	private void loginGo() {
		Editable name = username.getText();
		Editable pw = password.getText();

		if (name.length() == 0) { // empty value
			showDialogBox(null, getString(R.string.username_empty));
		} else if (name.length() < 6) { // bad value
			showDialogBox(null, getString(R.string.username_error));
		} else if (pw.length() == 0) {
			showDialogBox(null, getString(R.string.password_empty));
		} else {
			Intent loginIntent = new Intent(WFMain.this, WFwebview.class);
			loginIntent.putExtra(KEY_LOGIN, true);

			// The credentials travel through NonPersistentExtraStorage, while the intent itself
			// carries only the KEY_LOGIN flag.
			NonPersistentExtraStorage.putExtras(KEY_USERNAME, name);
			NonPersistentExtraStorage.putExtras(KEY_PASSWORD, pw);

			username.setText("");
			password.setText("");
			
			startActivityForResult(loginIntent, ACTIVITY_WEBVIEW);
		}

		// Runs on failed validation too, so a username error dialog also leaves the password
		// empty.
		password.setText("");
	}

	/**
	 * With a null title the message becomes the dialog title and no body is set; the OK listener
	 * is empty, so OK only dismisses the dialog.
	 */
	private void showDialogBox(String title, String message) {
		if (title != null) {
			new AlertDialog.Builder(WFMain.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show();
		} else {
			new AlertDialog.Builder(WFMain.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(message)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The request code is tested first, so any result from the search form, even RESULT_ERROR,
		// only refocuses the username.
		if ((requestCode == ACTIVITY_SEARCHFORM)
				|| (resultCode == RESULT_SIGNON)) {
			username.requestFocus();
		} else if (resultCode == RESULT_LOCSEARCH) {
			currentLocButton.requestFocus();
		} else if (((requestCode == ACTIVITY_WEBVIEW)
				|| (requestCode == ACTIVITY_SEARCH))
				&& (resultCode == RESULT_ERROR)) {
			String error_title = null;
			String error_msg;
			// An error result is expected to carry extras with "error_msg"; without "error_title"
			// the title stays null and showDialogBox shows the message as the title.
			Bundle bundle = intent.getExtras();
			if (bundle.containsKey("error_title")) {
				error_title = bundle.getString("error_title");
			}
			error_msg = bundle.getString("error_msg");
			showDialogBox(error_title, error_msg);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Clearing comes before super so the saved view state holds empty fields.
		username.setText("");
		password.setText("");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		// Also cleared on resume, so returning from WFwebview or the search screens shows blank
		// credentials.
		username.setText("");
		password.setText("");
		super.onResume();
	}

	@Override
	protected void onPause() {
		username.setText("");
		password.setText("");
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.info_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// WFInfo is started without a request code, as it returns no result; other items return
		// false so default handling applies.
		switch (item.getItemId()) {
		case R.id.menu_info:
			Intent i = new Intent(WFMain.this, WFInfo.class);
			startActivity(i);
			return true;
		default:
			return false;
		}
	}
}

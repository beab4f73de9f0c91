package com.wf.wellsfargomobile.loc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ToggleButton;

import com.wf.wellsfargomobile.R;
import com.wf.wellsfargomobile.WFMain;

/**
 * This class is the activity that gathers information for the location search
 * utility. It shows a toggle for each type of branch, a text entry box for the
 * ZIP and an alternative search form where the user inputs the address, the
 * city and the state.
 */
public class LocationForm extends Activity {
	/*
	 * STATIC DATA MEMBERS
	 */
	public static final String KEY_TOGATM = "toggle_atm";
	/**
	 * Each toggle key carries a Boolean extra, and it is only sent when a launch method is called
	 * with includeToggles true.
	 */
	public static final String KEY_TOGBRANCH = "toggle_branch";
	public static final String KEY_TOGINSTORE = "toggle_instore";

	/**
	 * Both launch paths set this key: the zip form sends the trimmed entry, the address form sends
	 * an empty string.
	 */
	public static final String KEY_ZIP = "zip_string";
	public static final String KEY_ADDRESS = "address_string";
	public static final String KEY_CITY = "city_string";
	public static final String KEY_STATE = "state_string";

	/**
	 * Request code passed to startActivityForResult; onActivityResult only handles results that
	 * carry it.
	 */
	public static final int ACTIVITY_SEARCH = 0; // Launch search results
													// activity

	/*
	 * MEMBERS
	 */
	// User input for zip entry box
	EditText zip;
	// User input for address text box
	EditText address;
	// User input for city text box
	EditText city;
	// User input for state text box
	EditText state;
	// Toggles to select branch types
	Boolean togAtmValue;
	/**
	 * These start false from the constructor and are updated by toggleHandler, so they hold the
	 * last checked state of each toggle.
	 */
	Boolean togBranchValue;
	Boolean togInStoreValue;
	/**
	 * Set only in onCreate; it stays null until then, and is passed on to the results activity as
	 * "in_session".
	 */
	Boolean inSession;

	ToggleButton togAtm; // ATM
	ToggleButton togBranch; // Branch
	ToggleButton togInStore; // In-store

	Button zipGo; // GO button for zip form
	Button stateGo; // GO button for state form

	/*
	 * FUNCTIONS
	 */

	// Constructor
	public LocationForm() {
		togAtmValue = false;
		togBranchValue = false;
		togInStoreValue = false;
	}

	/*
	 * HANDLERS
	 */
	// Handles the GO buttons
	private OnClickListener buttonHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both GO buttons share this listener, so the clicked view is matched by reference
			// against the stored fields.
			if (v == zipGo) {
				checkZip();
			} else if (v == stateGo) {
				checkState();
			}
		}
	};
	// Handles keyboard input on the zip and state boxes
	private OnEditorActionListener actionHandler = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// IME_NULL is included so that an Enter key from a hardware keyboard runs the same
			// check as the soft keyboard GO action. That key comes as key down and key up; only
			// key down runs the check.
			if (actionId == EditorInfo.IME_ACTION_GO
					|| actionId == EditorInfo.IME_NULL) {
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
					return true;
				}
				if (v == zip) {
					checkZip();
				} else if (v == state) {
					checkState();
				}
				// Returning true consumes the action for any EditText, even one that is neither
				// zip nor state.
				return true;
			} else {
				return false;
			}
		}
	};

	// Handles toggle input
	private OnCheckedChangeListener toggleHandler = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView == togAtm) {
				togAtmValue = isChecked;
			} else if (buttonView == togBranch) {
				togBranchValue = isChecked;
			} else if (buttonView == togInStore) {
				togInStoreValue = isChecked;
			}
		}
	};

	/*
	 * METHODS
	 */
	/**
	 * This method will process the input from the zip form
	 */
	private void checkZip() {
		// Only the length is checked: any five characters pass, and four or six are refused with
		// the zip_empty message.
		if (zip.length() == 5) {
			launchSearchWithZip(true);
		} else {
			showDialogBox(null, getString(R.string.zip_empty));
		}
	}

	/**
	 * This method will process the input from the state form
	 */
	private void checkState() {
		// Street address is optional here; city and state must each be non-empty before the search
		// is launched.
		if (city.length() > 0 && state.length() > 0) {
			launchSearchWithAddress(true);
		} else {
			showDialogBox(null, getString(R.string.address_bad));
		}
	}

	private void launchSearchWithAddress(Boolean includeToggles) {
		Intent i = new Intent(LocationForm.this, LocationResults.class);
		// The address extra is left out entirely when the box is empty, so the receiver sees no
		// key instead of an empty value.
		if (address.length() > 0) {
			i.putExtra(KEY_ADDRESS, address.getText().toString().trim());
		}
		i.putExtra(KEY_CITY, city.getText().toString().trim());
		// The state is upper-cased, so an entry like "ca" is sent as "CA".
		i.putExtra(KEY_STATE, state.getText().toString().trim().toUpperCase());
		i.putExtra(KEY_ZIP, "");
		i.putExtra("was_gps", false);
		if(includeToggles){
			i.putExtra(KEY_TOGATM, togAtmValue);
			i.putExtra(KEY_TOGBRANCH, togBranchValue);
			i.putExtra(KEY_TOGINSTORE, togInStoreValue);
		}
		i.putExtra("in_session", inSession);
		startActivityForResult(i, ACTIVITY_SEARCH);
		
	}

	/**
	 * This method will launch the search result activity with the zip code as
	 * the search parameter
	 */
	private void launchSearchWithZip(Boolean includeToggles) {
		Intent i = new Intent(LocationForm.this, LocationResults.class);
		i.putExtra(KEY_ZIP, zip.getText().toString().trim());
		i.putExtra("was_gps", false);
		if(includeToggles){
			i.putExtra(KEY_TOGATM, togAtmValue);
			i.putExtra(KEY_TOGBRANCH, togBranchValue);
			i.putExtra(KEY_TOGINSTORE, togInStoreValue);
		}
		i.putExtra("in_session", inSession);
		startActivityForResult(i, ACTIVITY_SEARCH);
	}

	private void showDialogBox(String title, String body) {
		// With no title, the body text is shown as the dialog title and there is no message line.
		if (title != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(title)
					.setMessage(body)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(body)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show();
		}
	}

	// When we return from the search results activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == ACTIVITY_SEARCH) {
			// The account, sign-on and sign-off codes are passed straight to this activity's caller
			// and the form closes, so the results screen's request reaches the screen that opened
			// this form.
			if (resultCode == WFMain.RESULT_ACCOUNT) {
				setResult(WFMain.RESULT_ACCOUNT, null);
				finish();
			} else if (resultCode == WFMain.RESULT_SIGNON) {
				setResult(WFMain.RESULT_SIGNON, null);
				finish();
			} else if (resultCode == WFMain.RESULT_SIGNOFF) {
				setResult(WFMain.RESULT_SIGNOFF, null);
				finish();
			} else if (resultCode == WFMain.RESULT_ERROR) {
				// The error code assumes the returned intent has extras holding "error_msg";
				// "error_title" is optional and, when it is missing, showDialogBox uses the message
				// as the title.
				Bundle b = intent.getExtras();
				String title = null;
				if (b.containsKey("error_title")) {
					title = b.getString("error_title");
				}
				String message = b.getString("error_msg");
				showDialogBox(title, message);
			}
		}
	}

	/**
	 * Inflates the in-session menu or the public menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu choice comes from the launching intent, the same test onCreate uses to set
		// inSession.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("in_session")
				&& extras.getBoolean("in_session", false)) {
			getMenuInflater().inflate(R.menu.loc_insession_menu, menu);
		} else {
			getMenuInflater().inflate(R.menu.loc_public_menu, menu);
		}
		return true;
	}

	/**
	 * This method sets up what happens when a menu item is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Sign-on closes the form without setting a result, while sign-off and account send their
		// codes, matching the codes relayed in onActivityResult.
		case R.id.menu_signOn:
			finish();
			return true;
		case R.id.menu_signOff:
			setResult(WFMain.RESULT_SIGNOFF, null);
			finish();
			return true;
		case R.id.menu_account:
			setResult(WFMain.RESULT_ACCOUNT, null);
			finish();
			return true;
		}
		return false;
	}

	/**
	 * The implementation of this activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_form);
		// Register the GO button handlers
		zipGo = (Button) findViewById(R.id.zipGo);
		zipGo.setOnClickListener(buttonHandler);
		stateGo = (Button) findViewById(R.id.stateGo);
		stateGo.setOnClickListener(buttonHandler);

		// Link the input fields
		zip = (EditText) findViewById(R.id.zip);
		address = (EditText) findViewById(R.id.address);
		city = (EditText) findViewById(R.id.city);
		state = (EditText) findViewById(R.id.state);

		// Link the toggles
		togAtm = (ToggleButton) findViewById(R.id.tog_atm);
		togBranch = (ToggleButton) findViewById(R.id.tog_branch);
		togInStore = (ToggleButton) findViewById(R.id.tog_instore);

		// Register listeners with toggles
		togAtm.setOnCheckedChangeListener(toggleHandler);
		togBranch.setOnCheckedChangeListener(toggleHandler);
		togInStore.setOnCheckedChangeListener(toggleHandler);

		// Register action listeners with text input boxes
		zip.setOnEditorActionListener(actionHandler);
		state.setOnEditorActionListener(actionHandler);
		
		// A missing bundle, a missing key or a false value all count as out of session.
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("in_session") && extras.getBoolean("in_session", false)){
			inSession = true;
		}else{
			inSession = false;
		}
	}
}

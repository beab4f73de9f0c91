package com.wf.wellsfargomobile.loc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wf.wellsfargomobile.R;
import com.wf.wellsfargomobile.WFMain;

import java.util.HashMap;

/**
 * This class is the activity that shows one location from the search results:
 * its address, phone, hours and services, and a button for directions.
 */
public class LocationDetails extends Activity {
	/*
	 * STATIC DATA MEMBERS
	 */
	// Keys of the branch map, as the locator sends them
	public static final String KEY_PHONE = "phone";
	public static final String KEY_HOURS = "hours";
	public static final String KEY_SERVICES = "services";
	public static final String KEY_CITY = "city";
	public static final String KEY_STATE = "state";
	public static final String KEY_ZIP = "zip";

	/*
	 * MEMBERS
	 */
	// The location shown, as LocationXMLHandler parsed it
	HashMap<String, String> branch;
	/**
	 * Comes from the in_session extra and is false when that extra is absent. It picks the menu
	 * below.
	 */
	Boolean inSession;

	Button directionsButton;

	/*
	 * HANDLERS
	 */
	// Handles the directions button
	private OnClickListener buttonHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == directionsButton) {
				// The destination is the branch's latitude and longitude joined by a comma, for
				// example daddr=37.7950,-122.3999.
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?daddr="
								+ branch.get("latitude") + ","
								+ branch.get("longitude")));
				startActivity(i);
			}
		}
	};

	/*
	 * METHODS
	 */
	/**
	 * Shows the value in its text view, or hides its container when the branch lacks it
	 */
	private void showDetail(int containerId, int textId, String key) {
		// Phone, hours and services are optional per branch. A missing key hides the whole
		// container rather than showing an empty text.
		if (branch.containsKey(key)) {
			((TextView) findViewById(textId)).setText(branch.get(key));
		} else {
			findViewById(containerId).setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the in-session menu or the public menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (inSession) {
			getMenuInflater().inflate(R.menu.loc_insession_menu, menu);
		} else {
			getMenuInflater().inflate(R.menu.loc_public_menu, menu);
		}
		return true;
	}

	/**
	 * Sends the code of the menu item back through the results screen
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item finishes this screen with its code and no data. Keys not listed return
		// false, so the platform handles them.
		switch (item.getItemId()) {
		case R.id.menu_account:
			setResult(WFMain.RESULT_ACCOUNT, null);
			finish();
			return true;
		case R.id.menu_signOff:
			setResult(WFMain.RESULT_SIGNOFF, null);
			finish();
			return true;
		case R.id.menu_signOn:
			setResult(WFMain.RESULT_SIGNON, null);
			finish();
			return true;
		default:
			return false;
		}
	}

	/**
	 * The implementation of this activity.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_details);

		Bundle extras = getIntent().getExtras();
		// The branch map arrives serialized under KEY_BRANCH. The cast to HashMap is unchecked,
		// hence the annotation on onCreate.
		branch = (HashMap<String, String>) extras
				.getSerializable(LocationResults.KEY_BRANCH);
		inSession = extras.getBoolean("in_session", false);

		TextView address = (TextView) findViewById(R.id.detailsAddress);
		// Five lines of the address, for example "Montgomery Street\n420 Montgomery St\nSan
		// Francisco, CA 94104".
		address.setText(branch.get("siteName") + "\n"
				+ branch.get("addrLine1") + "\n" + branch.get(KEY_CITY) + ", "
				+ branch.get(KEY_STATE) + " " + branch.get(KEY_ZIP));

		ImageView icon = (ImageView) findViewById(R.id.detailsIcon);
		// Only that exact bankType string gets result_wf. Every other value gets the second icon.
		if (branch.get("bankType").equals("Wells Fargo"))
			icon.setImageResource(R.drawable.result_wf);
		else
			icon.setImageResource(R.drawable.result_wachovia);

		showDetail(R.id.phoneContainer, R.id.detailsPhone, KEY_PHONE);
		showDetail(R.id.hoursContainer, R.id.detailsHours, KEY_HOURS);
		showDetail(R.id.servicesContainer, R.id.detailsServices, KEY_SERVICES);

		directionsButton = (Button) findViewById(R.id.directionsButton);
		directionsButton.setOnClickListener(buttonHandler);
	}
}

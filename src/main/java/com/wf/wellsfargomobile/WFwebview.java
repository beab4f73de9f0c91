/*
 * Hosts one web page chosen by the launching intent's flags. The page is either a sign-on POST
 * built from credentials held in NonPersistentExtraStorage, or a plain load of the security or
 * quick-guide path under wf_url. A page-load error and the menu items that leave the screen end
 * the activity with a result code that WFMain acts on. Posting the sign-on sets inSession. That
 * flag switches the options menu to the in-session set and makes the location item open
 * LocationForm for a result. onActivityResult then maps the form's account and sign-off codes to
 * the same actions as the menu items.
 */
package com.wf.wellsfargomobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.wf.wellsfargomobile.loc.LocationForm;
import com.wf.wellsfargomobile.loc.LocationResults;
import com.wf.wellsfargomobile.util.NonPersistentExtraStorage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows the bank's mobile pages: the sign-on post, the security guarantee and the quick guide.
 * Once signed on, the location screens are opened from here in session.
 */
public class WFwebview extends Activity {

	// The site's addresses, each a path under wf_url
	public static final String PATH_SIGNON = "/mba/signOn.do";
	public static final String PATH_ACCOUNT = "/mba/accountSummary.do";
	public static final String PATH_SIGNOFF = "/mba/signOff.do";
	public static final String PATH_SECURITY = "/mba/securityGuarantee.do";
	public static final String PATH_QGUIDE = "/mba/quickGuide.do";

	/**
	 * Charset name passed to URLEncoder for every field of the sign-on body.
	 */
	final String ENCODING = "UTF-8";

	private WebView webview;
	private View curtain;
	private TextView loadStatus;
	/**
	 * False until signOn posts. It is read when the menu is built and when the location item is
	 * picked, and onCreate sets it before any menu exists.
	 */
	private Boolean inSession = false;

	private class WFWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the loading cover when any page finishes, including later account and sign-off
			// loads.
			curtain.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// WFMain shows the error in its dialog.
			Intent data = new Intent();
			data.putExtra(LocationResults.KEY_ERRORTITLE, getString(R.string.network_error_title));
			data.putExtra(LocationResults.KEY_ERRORMESSAGE, getString(R.string.network_error_message));
			// The activity finishes at the first error of any load and hands RESULT_ERROR to the
			// caller, together with the network title and message extras.
			setResult(WFMain.RESULT_ERROR, data);
			finish();
		}
	}

	private String siteUrl(String path) {
		// Plain concatenation with no separator, so each PATH_ constant carries its own leading
		// slash.
		return getString(R.string.wf_url) + path;
	}

	private void signOn() {
		loadStatus.setText(R.string.loading_login);
		String postData;
		try {
			// Builds a URL-encoded form body from the three name=value pairs. Each value is
			// encoded, so a password "p&ss word" goes out as "p%26ss+word" and cannot split the
			// pairs.
			postData = WFMain.KEY_USERNAME + "=" + URLEncoder.encode(
					NonPersistentExtraStorage.getExtras(WFMain.KEY_USERNAME).toString(), ENCODING)
					+ "&" + WFMain.KEY_PASSWORD + "=" + URLEncoder.encode(
					NonPersistentExtraStorage.getExtras(WFMain.KEY_PASSWORD).toString(), ENCODING)
					+ "&WFAppId=" + URLEncoder.encode(getString(R.string.wf_appid), ENCODING);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			throw new IllegalStateException(e);
		}
		webview.postUrl(siteUrl(PATH_SIGNON), postData.getBytes());
		// Set as soon as the post is issued, not when the page confirms the sign-on.
		inSession = true;
	}

	private void signOff() {
		webview.loadUrl(siteUrl(PATH_SIGNOFF));
		// The sign-off page load is started before the activity finishes with the code that tells
		// WFMain the session ended.
		setResult(WFMain.RESULT_SIGNOFF, null);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		webview = (WebView) findViewById(R.id.webview);
		curtain = findViewById(R.id.webviewCurtain);
		loadStatus = (TextView) findViewById(R.id.webviewloading);
		webview.setWebViewClient(new WFWebViewClient());

		Bundle extras = getIntent().getExtras();
		// Flags are checked in the order login, security, quick guide. If none is set, nothing
		// loads and the curtain stays up, since onPageFinished never runs.
		if (extras.getBoolean(WFMain.KEY_LOGIN, false)) {
			signOn();
		} else if (extras.getBoolean(WFMain.KEY_SECURITY, false)) {
			webview.loadUrl(siteUrl(PATH_SECURITY));
		} else if (extras.getBoolean(WFMain.KEY_QGUIDE, false)) {
			webview.loadUrl(siteUrl(PATH_QGUIDE));
		}
	}

	/**
	 * Back from the location screens opened in session: the account and sign-off codes act as
	 * the menu items do.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results of the location form request are handled, and any other request or result
		// code is ignored.
		if (requestCode == WFMain.ACTIVITY_SEARCHFORM) {
			if (resultCode == WFMain.RESULT_ACCOUNT) {
				webview.loadUrl(siteUrl(PATH_ACCOUNT));
			} else if (resultCode == WFMain.RESULT_SIGNOFF) {
				signOff();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_menu, menu);
		// Either location menu is added after webview_menu into the same menu.
		if (inSession) {
			inflater.inflate(R.menu.loc_insession_menu, menu);
		} else {
			inflater.inflate(R.menu.loc_public_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_loc:
			// In session, the form opens for a result with in_session set, so its screens show the
			// in-session menu. Out of session, this screen closes instead.
			if (inSession) {
				Intent formIntent = new Intent(WFwebview.this, LocationForm.class);
				formIntent.putExtra("in_session", true);
				startActivityForResult(formIntent, WFMain.ACTIVITY_SEARCHFORM);
			} else {
				// WFMain moves focus to its location buttons.
				setResult(WFMain.RESULT_LOCSEARCH, null);
				finish();
			}
			return true;
		case R.id.menu_signOn:
			setResult(WFMain.RESULT_SIGNON, null);
			finish();
			return true;
		case R.id.menu_account:
			webview.loadUrl(siteUrl(PATH_ACCOUNT));
			return true;
		case R.id.menu_signOff:
			signOff();
			return true;
		default:
			// Unknown items fall through to the default handling.
			return false;
		}
	}
}

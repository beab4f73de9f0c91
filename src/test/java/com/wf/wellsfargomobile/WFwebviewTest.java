/*
 * Checks WFwebview as launched from real WFMain clicks: the sign-on POST body, the link page
 * loads, the error result path, and the menus in and out of session. A custom shadow records
 * postUrl so the body can be compared exactly. Results are handed between activities with
 * receiveResult, following the order the system would deliver them after finish.
 */
package com.wf.wellsfargomobile;

import static com.wf.wellsfargomobile.LocatorTestCase.dialogTitle;
import static com.wf.wellsfargomobile.LocatorTestCase.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.wf.wellsfargomobile.loc.LocationForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WFwebviewTest.PostRecordingWebView.class)
public class WFwebviewTest {

	/** Robolectric's WebView records loadUrl but not postUrl. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		/**
		 * The last url and body given to postUrl, with the body decoded in the platform default
		 * charset.
		 */
		String postedUrl;
		String postedData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = new String(data);
		}
	}

	private final WFMain main = Robolectric.buildActivity(WFMain.class).setup().get();

	/** Opens the web view as WFMain does on a click of the view. */
	private WFwebview open(int viewId) {
		main.findViewById(viewId).performClick();
		// peekNextStartedActivity leaves the intent queued, so a test can later take it with
		// getNextStartedActivity to deliver a result.
		return Robolectric.buildActivity(WFwebview.class, shadowOf(main).peekNextStartedActivity()).setup().get();
	}

	private WFwebview signOn() {
		((EditText) main.findViewById(R.id.username)).setText("jsmith");
		((EditText) main.findViewById(R.id.password)).setText("p&ss word");
		return open(R.id.signOn);
	}

	private static String url(WFwebview webview, String path) {
		return webview.getString(R.string.wf_url) + path;
	}

	@Test
	public void signOnPostsStoredCredentials() {
		WFwebview webview = signOn();
		PostRecordingWebView web = (PostRecordingWebView) shadowOf((WebView) webview.findViewById(R.id.webview));
		assertEquals(url(webview, WFwebview.PATH_SIGNON), web.postedUrl);
		// The ampersand becomes %26 and the space becomes +, and the pairs keep the order
		// username, password, WFAppId.
		assertEquals("username=jsmith&password=p%26ss+word&WFAppId=" + webview.getString(R.string.wf_appid),
				web.postedData);
		// signOn puts the loading text up before posting.
		assertEquals(webview.getString(R.string.loading_login),
				((TextView) webview.findViewById(R.id.webviewloading)).getText().toString());
	}

	@Test
	public void linksLoadTheirPages() {
		WFwebview security = open(R.id.securityGuarantee);
		assertEquals(url(security, WFwebview.PATH_SECURITY),
				shadowOf((WebView) security.findViewById(R.id.webview)).getLastLoadedUrl());
		WFwebview guide = open(R.id.quickGuide);
		assertEquals(url(guide, WFwebview.PATH_QGUIDE),
				shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void loadErrorReachesMainDialog() {
		WFwebview webview = open(R.id.quickGuide);
		WebView web = webview.findViewById(R.id.webview);
		// This is the client onCreate installed, so calling it directly simulates a failed load.
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url(webview, WFwebview.PATH_QGUIDE));
		assertTrue(webview.isFinishing());
		// Passes the web view's result code and data back to main, as the system does after
		// finish.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(webview).getResultCode(),
				shadowOf(webview).getResultIntent());
		assertEquals(main.getString(R.string.network_error_title), dialogTitle());
	}

	@Test
	public void outOfSessionMenuReturnsToMainFields() {
		WFwebview webview = open(R.id.securityGuarantee);
		select(webview, R.id.menu_loc);
		assertEquals(WFMain.RESULT_LOCSEARCH, shadowOf(webview).getResultCode());
		// RESULT_LOCSEARCH moves WFMain's focus to the current-location button.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), WFMain.RESULT_LOCSEARCH, null);
		assertTrue(main.findViewById(R.id.currentLocButton).isFocused());

		webview = open(R.id.securityGuarantee);
		select(webview, R.id.menu_signOn);
		assertEquals(WFMain.RESULT_SIGNON, shadowOf(webview).getResultCode());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), WFMain.RESULT_SIGNON, null);
		assertTrue(main.findViewById(R.id.username).isFocused());
	}

	/** Opens the location form from the signed-in web view's menu and picks its menu item. */
	private static void backFromForm(WFwebview webview, int itemId) {
		// Works only for a signed-on web view; out of session, menu_loc closes the screen instead
		// of starting the form.
		select(webview, R.id.menu_loc);
		IntentForResult started = shadowOf(webview).getNextStartedActivityForResult();
		assertEquals(LocationForm.class.getName(), started.intent.getComponent().getClassName());
		assertTrue(started.intent.getBooleanExtra("in_session", false));
		LocationForm form = Robolectric.buildActivity(LocationForm.class, started.intent).setup().get();
		select(form, itemId);
		// The result data is dropped, since onActivityResult reads only the code.
		shadowOf(webview).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
	}

	@Test
	public void inSessionLocationScreensComeBackToAccountAndSignOff() {
		WFwebview webview = signOn();
		WebView web = webview.findViewById(R.id.webview);
		backFromForm(webview, R.id.menu_account);
		assertEquals(url(webview, WFwebview.PATH_ACCOUNT), shadowOf(web).getLastLoadedUrl());

		backFromForm(webview, R.id.menu_signOff);
		// Sign-off both loads the sign-off page and finishes with RESULT_SIGNOFF.
		assertEquals(url(webview, WFwebview.PATH_SIGNOFF), shadowOf(web).getLastLoadedUrl());
		assertEquals(WFMain.RESULT_SIGNOFF, shadowOf(webview).getResultCode());
		assertTrue(webview.isFinishing());
	}
}

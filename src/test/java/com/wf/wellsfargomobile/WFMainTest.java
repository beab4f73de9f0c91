/*
 * Drives WFMain's sign-on form, its two page links, its info menu and its error handling, checking
 * the intents it starts and the dialogs it raises. Credentials reach the web view through
 * NonPersistentExtraStorage rather than the intent, and the password field is cleared after
 * sign-on. Results are fed back with receiveResult to exercise the error dialog.
 */
package com.wf.wellsfargomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.wf.wellsfargomobile.LocatorTestCase.dialogTitle;
import static com.wf.wellsfargomobile.LocatorTestCase.select;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.wf.wellsfargomobile.util.NonPersistentExtraStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WFMainTest {
	/**
	 * JUnit creates a new test instance per method, so each test gets a fresh activity and no
	 * state carries across tests.
	 */
	private final WFMain main = Robolectric.buildActivity(WFMain.class).setup().get();

	private void type(String name, String password) {
		((EditText) main.findViewById(R.id.username)).setText(name);
		((EditText) main.findViewById(R.id.password)).setText(password);
	}

	@Test
	public void badCredentialsShowTheirMessageAndOpenNothing() {
		// Each row holds a username, a password and the expected dialog title: an empty name, a
		// name that fails the username check, and an empty password.
		String[][] cases = { { "", "secret", main.getString(R.string.username_empty) },
				{ "jsmit", "secret", main.getString(R.string.username_error) },
				{ "jsmith", "", main.getString(R.string.password_empty) } };
		for (String[] c : cases) {
			type(c[0], c[1]);
			main.findViewById(R.id.signOn).performClick();
			assertEquals(c[2], dialogTitle());
			// A failed check must start no activity. type overwrites both fields each time, so
			// earlier rows leave nothing behind.
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}

	@Test
	public void signOnHandsCredentialsToWebview() {
		type("jsmith", "secret");
		main.findViewById(R.id.signOn).performClick();
		// Started for a result with ACTIVITY_WEBVIEW, so WFMain's onActivityResult receives the
		// web view's codes.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(WFwebview.class.getName(), started.intent.getComponent().getClassName());
		assertTrue(started.intent.getBooleanExtra(WFMain.KEY_LOGIN, false));
		assertEquals(WFMain.ACTIVITY_WEBVIEW, started.requestCode);
		assertEquals("jsmith", NonPersistentExtraStorage.getExtras(WFMain.KEY_USERNAME).toString());
		assertEquals("secret", NonPersistentExtraStorage.getExtras(WFMain.KEY_PASSWORD).toString());
		// The password field is emptied once the credentials are handed off.
		assertEquals("", ((EditText) main.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void goKeyOnPasswordSignsOn() {
		type("jsmith", "secret");
		((EditText) main.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_GO);
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra(WFMain.KEY_LOGIN, false));
	}

	@Test
	public void linksOpenTheirPagesAndSwapTextWithFocus() {
		TextView securityText = main.findViewById(R.id.securityText);
		TextView quickGuide = main.findViewById(R.id.quickGuide);
		main.findViewById(R.id.securityGuarantee).performClick();
		// Clicking a link swaps its text to the focused string and resets the other link to its
		// unfocused text.
		assertEquals(main.getString(R.string.security_focused), securityText.getText().toString());
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra(WFMain.KEY_SECURITY, false));

		quickGuide.performClick();
		assertEquals(main.getString(R.string.qguide_focused), quickGuide.getText().toString());
		assertEquals(main.getString(R.string.security_unfocused), securityText.getText().toString());
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra(WFMain.KEY_QGUIDE, false));
	}

	@Test
	public void infoMenuOpensInfoAndDoneClosesIt() {
		select(main, R.id.menu_info);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(WFInfo.class.getName(), started.getComponent().getClassName());

		WFInfo info = Robolectric.buildActivity(WFInfo.class, started).setup().get();
		info.findViewById(R.id.infoDone).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void errorResultShowsDialogWithAndWithoutTitle() {
		main.findViewById(R.id.quickGuide).performClick();
		Intent webview = shadowOf(main).getNextStartedActivity();

		// Result data carrying both extras gives a dialog with that title and message.
		shadowOf(main).receiveResult(webview, WFMain.RESULT_ERROR,
				new Intent().putExtra("error_title", "Title").putExtra("error_msg", "Message"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Message", shadowOf(dialog).getMessage().toString());

		// Without a title extra, the message becomes the dialog's title.
		shadowOf(main).receiveResult(webview, WFMain.RESULT_ERROR, new Intent().putExtra("error_msg", "Alone"));
		assertEquals("Alone", dialogTitle());
	}
}

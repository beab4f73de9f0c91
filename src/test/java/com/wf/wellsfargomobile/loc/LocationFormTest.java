/*
 * Checks LocationForm's validation and the extras it puts on the LocationResults intent. It covers
 * zip and address searches started by a button, the IME action or a hardware Enter.
 */
package com.wf.wellsfargomobile.loc;

import static com.wf.wellsfargomobile.LocatorTestCase.dialogTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.wf.wellsfargomobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationFormTest {
	private final LocationForm form = Robolectric.buildActivity(LocationForm.class).setup().get();

	private void type(int fieldId, String text) {
		((EditText) form.findViewById(fieldId)).setText(text);
	}

	@Test
	public void zipSearchStartsResultsWithToggles() {
		type(R.id.zip, "94105");
		// After one click on the ATM toggle, the intent carries ATM true and branch false.
		form.findViewById(R.id.tog_atm).performClick();
		form.findViewById(R.id.zipGo).performClick();
		Intent started = shadowOf(form).getNextStartedActivity();
		assertEquals(LocationResults.class.getName(), started.getComponent().getClassName());
		assertEquals("94105", started.getStringExtra(LocationForm.KEY_ZIP));
		assertTrue(started.getBooleanExtra(LocationForm.KEY_TOGATM, false));
		assertFalse(started.getBooleanExtra(LocationForm.KEY_TOGBRANCH, true));
		// A search from the form marks was_gps false.
		assertFalse(started.getBooleanExtra("was_gps", true));
	}

	@Test
	public void goKeyOnStateSearchesByCityAndState() {
		type(R.id.address, "1 Main St ");
		type(R.id.city, "Oakland");
		type(R.id.state, "ca");
		((EditText) form.findViewById(R.id.state)).onEditorAction(EditorInfo.IME_ACTION_GO);
		Intent started = shadowOf(form).getNextStartedActivity();
		// The address is trimmed, the state is upper-cased, and the unused zip is sent as an empty
		// string.
		assertEquals("1 Main St", started.getStringExtra(LocationForm.KEY_ADDRESS));
		assertEquals("Oakland", started.getStringExtra(LocationForm.KEY_CITY));
		assertEquals("CA", started.getStringExtra(LocationForm.KEY_STATE));
		assertEquals("", started.getStringExtra(LocationForm.KEY_ZIP));
	}

	@Test
	public void hardwareEnterSearchesOnce() {
		EditText zip = form.findViewById(R.id.zip);
		zip.setText("94105");
		// A down and up of Enter together start exactly one search.
		zip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		zip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("94105", shadowOf(form).getNextStartedActivity().getStringExtra(LocationForm.KEY_ZIP));
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void badZipOrMissingCityShowsItsMessage() {
		// A six-digit zip fails with the zip_empty message.
		type(R.id.zip, "941050");
		form.findViewById(R.id.zipGo).performClick();
		assertEquals(form.getString(R.string.zip_empty), dialogTitle());

		type(R.id.state, "CA");
		// A state with no city fails with address_bad, and neither bad search starts results.
		form.findViewById(R.id.stateGo).performClick();
		assertEquals(form.getString(R.string.address_bad), dialogTitle());
		assertNull(shadowOf(form).getNextStartedActivity());
	}
}

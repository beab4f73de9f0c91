/*
 * Opens LocationDetails from rows of a real results list for zip 94105. It checks which fields two
 * rows show, the directions intent, and how menu codes travel back through LocationResults and
 * LocationForm to WFMain. Each hop is replayed by hand with receiveResult, from the details screen
 * outward.
 */
package com.wf.wellsfargomobile.loc;

import static com.wf.wellsfargomobile.loc.LocationResultsTest.formSearch;
import static com.wf.wellsfargomobile.loc.LocationResultsTest.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wf.wellsfargomobile.LocatorTestCase;
import com.wf.wellsfargomobile.R;
import com.wf.wellsfargomobile.WFMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationDetailsTest extends LocatorTestCase {

	/** Opens the details of a result row, as a click on the row does. */
	private static LocationDetails details(LocationResults results, int rowId) {
		results.findViewById(rowId).performClick();
		// peek keeps the intent queued, so a later getNextStartedActivity on results still returns
		// it.
		Intent started = shadowOf(results).peekNextStartedActivity();
		return Robolectric.buildActivity(LocationDetails.class, started).setup().get();
	}

	private static String text(LocationDetails details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	@Test
	public void rowShowsItsBranchAndHidesWhatItLacks() throws Exception {
		LocationResults results = results(formSearch(Robolectric.buildActivity(LocationForm.class).setup().get(), "94105", "", ""));
		LocationDetails branch = details(results, R.id.result1);
		// The address joins siteName and addrLine1 on their own lines, then city, state and zip.
		assertEquals("Montgomery Street\n420 Montgomery St\nSan Francisco, CA 94104", text(branch, R.id.detailsAddress));
		assertEquals("415-555-0101", text(branch, R.id.detailsPhone));
		assertEquals("Safe deposit boxes, Notary", text(branch, R.id.detailsServices));
		assertEquals(R.drawable.result_wf,
				shadowOf(((ImageView) branch.findViewById(R.id.detailsIcon)).getDrawable()).getCreatedFromResId());

		LocationDetails atm = details(results, R.id.result0);
		// A missing key hides its whole container, not just the text.
		assertEquals(View.GONE, atm.findViewById(R.id.phoneContainer).getVisibility());
		assertEquals(View.GONE, atm.findViewById(R.id.servicesContainer).getVisibility());

		atm.findViewById(R.id.directionsButton).performClick();
		Intent directions = shadowOf(atm).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// Directions use the row's latitude and longitude as the destination.
		assertTrue(directions.getDataString().endsWith("daddr=37.7950,-122.3999"));
	}

	@Test
	public void signOnFromDetailsGoesBackToTheSignOnField() throws Exception {
		WFMain main = Robolectric.buildActivity(WFMain.class).setup().get();
		main.findViewById(R.id.locSearchButton).performClick();
		Intent formIntent = shadowOf(main).getNextStartedActivity();
		LocationForm form = Robolectric.buildActivity(LocationForm.class, formIntent).setup().get();
		Intent resultsIntent = formSearch(form, "94105", "", "");
		LocationResults results = results(resultsIntent);
		LocationDetails details = details(results, R.id.result2);

		select(details, R.id.menu_signOn);
		shadowOf(results).receiveResult(shadowOf(results).getNextStartedActivity(),
				shadowOf(details).getResultCode(), null);
		shadowOf(form).receiveResult(resultsIntent, shadowOf(results).getResultCode(), null);
		// Focus is moved away first, so focus landing on username can only come from the result.
		main.findViewById(R.id.password).requestFocus();
		// The code passes from details to results to form to main, each activity forwarding the
		// code it received.
		shadowOf(main).receiveResult(formIntent, shadowOf(form).getResultCode(), null);
		assertEquals(WFMain.RESULT_SIGNON, shadowOf(form).getResultCode());
		assertTrue(main.findViewById(R.id.username).isFocused());
	}

	@Test
	public void inSessionSignOffPassesThroughResults() throws Exception {
		LocationResults results = results(formSearch(Robolectric.buildActivity(LocationForm.class,
				new Intent().putExtra("in_session", true)).setup().get(), "94105", "", ""));
		LocationDetails details = details(results, R.id.result0);
		select(details, R.id.menu_signOff);
		shadowOf(results).receiveResult(shadowOf(results).getNextStartedActivity(),
				shadowOf(details).getResultCode(), null);
		// Results forwards RESULT_SIGNOFF and finishes itself.
		assertEquals(WFMain.RESULT_SIGNOFF, shadowOf(results).getResultCode());
		assertTrue(results.isFinishing());
	}
}

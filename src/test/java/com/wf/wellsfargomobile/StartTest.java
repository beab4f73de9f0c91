/*
 * Resolves the launcher activity through the package manager instead of naming it, then starts it
 * with Robolectric. It walks the visible view tree to print and check the on-screen texts. The
 * assertions require WFMain to be the launcher target and the sign-on labels to be on screen.
 */
package com.wf.wellsfargomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, with the locator stand-in listening, and prints the texts
 * of the screen that opens. The README's start command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends LocatorTestCase {

	@Test
	public void launcherOpensSignOnScreen() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// The launch intent's component gives the ActivityInfo whose class name is loaded
		// reflectively, so the test follows whatever the manifest declares.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityInfo info = context.getPackageManager().getActivityInfo(launch.getComponent(), 0);
		Activity main = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
				.setup().get();

		StringBuilder screen = new StringBuilder();
		collectTexts(main.getWindow().getDecorView(), screen);
		System.out.println("Screen of " + info.name + ":\n" + screen);
		assertEquals(WFMain.class.getName(), info.name);
		assertTrue(screen.toString().contains("Username"));
		assertTrue(screen.toString().contains("Sign On"));
	}

	private static void collectTexts(View view, StringBuilder out) {
		// A hidden or gone view is skipped with its whole subtree, so only what the user sees is
		// collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in brackets, so it still shows what it asks for.
			out.append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}

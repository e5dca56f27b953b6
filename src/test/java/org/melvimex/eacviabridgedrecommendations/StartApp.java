package org.melvimex.eacviabridgedrecommendations;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GuidelineDataServer;
import stubs.SignInService;

/**
 * The start command, outside the default test run: mvn -B -q test -Dtest=StartApp
 * Starts the stand-ins and the launcher under Robolectric, and prints what the user sees first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		SignInService.start();
		GuidelineDataServer.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = main.getActionBar();
		System.out.println("Guideline: " + main.getTitle());
		for (int i = 0; i < bar.getTabCount(); i++) {
			System.out.println("Tab " + (i + 1) + ": " + bar.getTabAt(i).getText());
		}
		ListAdapter rows = main.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			// Prints the detail label's text even when that label is hidden for an empty detail.
			System.out.println("Row: " + MainActivityTest.text(row, R.id.textLabel) + " | " + MainActivityTest.text(row, R.id.detailLabel));
		}
		// If no activity was started, getNextStartedActivity returns null and this line throws.
		System.out.println("Opened on top: " + shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
	}
}

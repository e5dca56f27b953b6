/*
 * Checks the launcher with the bundled sample guideline: title, two tabs, rows of the calculators
 * tab, the one-time About screen, the intents that rows send to CalculatorActivity and
 * AlgorithmActivity, and how ListViewItem lays out a numbered title and an empty detail. StartApp
 * also uses text to read a row's labels.
 */
package org.melvimex.eacviabridgedrecommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity main;

	@Before
	public void launch() {
		MDGuideline.initialLaunch = true;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsTabsAndRowsAndOpensAboutOnce() {
		ActionBar bar = main.getActionBar();
		assertEquals("Sample Cardiology Guideline", main.getTitle().toString());
		assertEquals(2, bar.getTabCount());
		assertEquals("CALCULATORS", bar.getTabAt(0).getText());
		assertEquals("ALGORITHMS", bar.getTabAt(1).getText());
		ListAdapter rows = main.getListAdapter();
		assertEquals(2, rows.getCount());
		// A null convertView makes the row inflate fresh; the adapter never passes parent on to
		// the row.
		assertEquals("Body surface area", text(rows.getView(0, null, null), R.id.textLabel));
		assertEquals("Mosteller formula", text(rows.getView(0, null, null), R.id.detailLabel));

		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(MDGuideline.initialLaunch);
		// initialLaunch is now false, so a second launcher in the same process starts nothing.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(null, shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void rowsOpenTheirCalculatorAndAlgorithm() {
		// Consumes the About intent so that the next one read is the row's.
		shadowOf(main).getNextStartedActivity();
		// Row 1 on the calculators tab; its title and tag come from that node's child elements.
		main.getListView().performItemClick(null, 1, 1);
		Intent calculator = shadowOf(main).getNextStartedActivity();
		assertEquals(CalculatorActivity.class.getName(), calculator.getComponent().getClassName());
		assertEquals("Left-ventricular mass", calculator.getStringExtra("title"));
		assertEquals("lvmass", calculator.getStringExtra("tag"));

		// Switching tabs replaces the adapter and mNodes, so position 0 now means the first
		// algorithm.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
		main.getListView().performItemClick(null, 0, 0);
		Intent algorithm = shadowOf(main).getNextStartedActivity();
		assertEquals(AlgorithmActivity.class.getName(), algorithm.getComponent().getClassName());
		assertEquals("1. Sample pathway: first assessment", algorithm.getStringExtra("title"));
		assertEquals("algorithm1", algorithm.getStringExtra("filename"));
		assertEquals("algorithm1.html", algorithm.getStringExtra("contents"));
	}

	@Test
	public void numberedRowShowsItsBadgeAndEmptyDetailIsHidden() {
		LayoutInflater inflater = LayoutInflater.from(main);
		// A leading "11. " becomes the numbereditem11 badge and is cut from the label, while other
		// digits in the title stay.
		View row = new ListViewItem("11. Sample step of 25 mg", "", 0).getView(inflater, null);
		View badge = row.findViewById(R.id.imageView);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(R.drawable.numbereditem11, shadowOf(badge.getBackground()).getCreatedFromResId());
		assertEquals("Sample step of 25 mg", text(row, R.id.textLabel));
		// An empty detail hides the label entirely.
		assertEquals(View.GONE, row.findViewById(R.id.detailLabel).getVisibility());

		// Passing the previous row as convertView checks that a recycled view resets badge and
		// detail visibility.
		row = new ListViewItem("Sample calculator", "Sample detail", 1).getView(inflater, row);
		assertEquals(View.GONE, row.findViewById(R.id.imageView).getVisibility());
		assertEquals("Sample calculator", text(row, R.id.textLabel));
		assertEquals(View.VISIBLE, row.findViewById(R.id.detailLabel).getVisibility());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}

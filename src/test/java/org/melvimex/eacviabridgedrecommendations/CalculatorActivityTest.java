/*
 * Follows the first Calculators row into CalculatorActivity and checks its title, the
 * loadCalculator call made once mdmath.html finishes, the three view tabs each sending switchView
 * to the page, the offline fallback and Up navigation.
 */
package org.melvimex.eacviabridgedrecommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {
	@Test
	public void calculatorRowOpensItsCalculatorWithThreeTabs() {
		MDGuideline.initialLaunch = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Removes the first-launch About intent so the next one read is the calculator's.
		shadowOf(main).clearNextStartedActivities();
		// Row 0 of the calculators tab is Body surface area, whose tag is bsa.
		main.getListView().performItemClick(null, 0, 0);
		CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView webView = calculator.findViewById(R.id.webview);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertEquals("Body surface area", calculator.getTitle().toString());

		client.onPageFinished(webView, "file:///android_asset/mdmath.html");
		assertEquals("javascript:loadCalculator('bsa');", shadowOf(webView).getLastLoadedUrl());

		ActionBar bar = calculator.getActionBar();
		String[] views = { "calculator", "information", "references" };
		assertEquals(views.length, bar.getTabCount());
		// Walks backwards so that every select changes the tab: tab 0 is already selected, and
		// selecting it again would only call onTabReselected.
		for (int i = views.length - 1; i >= 0; i--) {
			assertEquals(views[i].toUpperCase(), bar.getTabAt(i).getText().toString());
			bar.selectTab(bar.getTabAt(i));
			assertEquals("javascript:switchView('" + views[i] + "');", shadowOf(webView).getLastLoadedUrl());
		}

		// -2 is WebViewClient's host-lookup error code; on this error the client loads the
		// internetrequired asset.
		client.onReceivedError(webView, -2, "offline", "file:///android_asset/mdmath.html");
		assertEquals("file:///android_asset/internetrequired.html", shadowOf(webView).getLastLoadedUrl());

		shadowOf(calculator).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(calculator).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(calculator.isFinishing());
	}
}

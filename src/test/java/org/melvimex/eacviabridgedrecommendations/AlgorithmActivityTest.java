package org.melvimex.eacviabridgedrecommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.GuidelineDataServer;

@RunWith(RobolectricTestRunner.class)
public class AlgorithmActivityTest {
	MainActivity main;
	AlgorithmActivity algorithm;
	WebView webView;

	@Before
	public void openAlgorithmsTab() throws Exception {
		// start does nothing once a server runs, so every test can call it and the server stays up
		// between tests.
		GuidelineDataServer.start();
		MDGuideline.initialLaunch = true;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drops the first-launch About intent so that the next started activity is the clicked
		// row's.
		shadowOf(main).clearNextStartedActivities();
		// Tab 1 is algorithms, per the tab order MDGuidelineTest checks; selecting it rebuilds the
		// list through onTabSelected.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
	}

	String open(Intent intent) throws InterruptedException {
		algorithm = Robolectric.buildActivity(AlgorithmActivity.class, intent).setup().get();
		webView = algorithm.findViewById(R.id.webview);
		ShadowWebView page = shadowOf(webView);
		// waitFor gives up after about ten seconds without failing; if no data came by then, the
		// next line throws NullPointerException.
		LoginActivityTest.waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
		return page.getLastLoadDataWithBaseURL().data;
	}

	String openRow(int row) throws InterruptedException {
		main.getListView().performItemClick(null, row, row);
		return open(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void algorithmRowShowsContentsFromTheDataServer() throws Exception {
		String page = openRow(0);
		assertTrue(page.contains("h1, h2, h3 { color: #c7237b; }"));
		assertTrue(page.contains("<div id=\"contents\"><h2>Sample pathway 1: first assessment</h2>"));
		assertEquals("1. Sample pathway: first assessment", algorithm.getTitle().toString());

		// Simulates the page finishing so that the activity issues its javascript: call.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
		assertEquals("javascript:loadAlgorithm();", shadowOf(webView).getLastLoadedUrl());

		shadowOf(algorithm).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(algorithm).getNextStartedActivity().getComponent().getClassName());
		assertTrue(algorithm.isFinishing());
	}

	@Test
	public void localFileWinsAndNoContentsAnywhereNeedsTheInternet() throws Exception {
		try (OutputStream out = main.openFileOutput("algorithm2.html", Context.MODE_PRIVATE)) {
			// The $ and the backslash must reach the page unchanged.
			out.write("<p>Local copy at $2 \\ day</p>".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(openRow(1).contains("<div id=\"contents\"><p>Local copy at $2 \\ day</p>\n</div>"));

		Intent missing = new Intent().putExtra("title", "Missing").putExtra("filename", "missing").putExtra("contents", "missing.html");
		// In that case the whole page is the internetrequired asset, not the contents template.
		assertEquals(MDGuideline.stringWithContentsOfAssetFile("internetrequired.html"), open(missing));
	}
}

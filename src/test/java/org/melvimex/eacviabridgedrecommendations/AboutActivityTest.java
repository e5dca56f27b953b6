/*
 * Checks AboutActivity as the launcher opens it on a first launch: the HTML it loads into its
 * WebView, how its WebViewClient handles the !extended and !close links and outside links, and
 * AboutExtendedActivity's page and Up button. Each test starts from the About that MainActivity
 * really started.
 */
package org.melvimex.eacviabridgedrecommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	AboutActivity about;
	WebView webView;
	WebViewClient client;

	@Before
	public void openAboutFromTheLauncher() {
		// MainActivity clears this flag, so without resetting it no activity would be started and
		// the next line would get a null intent.
		MDGuideline.initialLaunch = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		webView = about.findViewById(R.id.webview);
		// Tests drive links by calling the client directly instead of loading pages in the shadow
		// WebView.
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void aboutShowsItsPageAndFollowsItsLinks() {
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("header { background: #7a1550; "));
		assertTrue(page.contains("<img src=\"logo.png\" alt=\"\">\n<h1>Pocket Guideline Reader</h1>\n<p>Sample Guideline Publisher</p>"));
		assertTrue(page.contains("<section>" + MDGuideline.stringWithContentsOfAssetFile("maincredits.html") + "</section>"));
		// No "%@" marker may survive into the loaded page.
		assertFalse(page.contains("%@"));

		// true means the client handled the URL itself; here it starts AboutExtendedActivity
		// instead of loading anything.
		assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/!extended"));
		assertEquals(AboutExtendedActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		// An outside address is handed to the system as an ACTION_VIEW intent rather than opened
		// in the WebView.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/"));
		Intent outside = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://www.example.org/", outside.getDataString());
		// Ordinary asset pages return false, so the WebView loads them itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/disclaimer.html"));
	}

	@Test
	public void closeGoesThroughLoginUntilSomeoneIsLoggedIn() {
		// With nobody logged in, !close starts LoginActivity for a result instead of finishing.
		assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/!close"));
		ShadowActivity.IntentForResult login = shadowOf(about).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// A cancelled login leaves About open; only RESULT_OK finishes it.
		shadowOf(about).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertFalse(about.isFinishing());
		shadowOf(about).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertTrue(about.isFinishing());

		// Empties the queue of started activities so the null check below sees only what the
		// second About starts.
		shadowOf(about).clearNextStartedActivities();
		// commit writes synchronously, so the flag is stored before the next About reads it; these
		// are the same file and key that a real sign-in sets in LoginActivityTest.
		about.getSharedPreferences(about.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("loggedIn", true).commit();
		// Rebuilds main and About, so about, webView and client now belong to the new About.
		openAboutFromTheLauncher();
		assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/!close"));
		// Already logged in, !close finishes at once and starts nothing.
		assertEquals(null, shadowOf(about).getNextStartedActivity());
		assertTrue(about.isFinishing());
	}

	@Test
	public void aboutExtendedShowsVersionAndCreditsAndUpReturnsToAbout() {
		client.shouldOverrideUrlLoading(webView, "file:///android_asset/!extended");
		AboutExtendedActivity extended = Robolectric.buildActivity(AboutExtendedActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		String page = shadowOf((WebView) extended.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<h1>Pocket Guideline Reader</h1>\n<p>Version 1.0.0 (100)</p>"));
		for (String part : new String[] { "extendedcredits.html", "disclaimer.html", "copyright.html" }) {
			assertTrue(page.contains(MDGuideline.stringWithContentsOfAssetFile(part)));
		}

		shadowOf(extended).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(extended).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP returns to the existing About instead of stacking a second one, and the
		// extended screen finishes itself.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(extended.isFinishing());
	}
}

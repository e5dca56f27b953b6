/*
 * Shows the about screen by filling the "%@" placeholders of the about.html asset, then rendering
 * the result in a WebView. The values are the alternate color, the logo, title and publisher from
 * MDGuideline.mainAbout, and the main credits HTML. Links inside the page drive navigation: a URL
 * ending in "!extended" opens AboutExtendedActivity. A URL ending in "!close" either finishes this
 * screen or, when a login system is configured and the stored "loggedIn" flag is false, starts
 * LoginActivity for a result. onActivityResult then closes this screen once that login returns
 * RESULT_OK.
 */
package org.melvimex.eacviabridgedrecommendations;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends Activity {
	WebView mWebView;
	SharedPreferences sharedpreferences;
	/**
	 * Request code for the login screen; onActivityResult only acts on results tagged with it.
	 */
	private static final int REQUEST_EXIT = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		
		setContentView(R.layout.activity_about);
		
		setup();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == REQUEST_EXIT) {
	        if (resultCode == RESULT_OK) {
	        	finish();
	        }
	    }
	}
	
	public void setup() {
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(MDGuideline.mainColor)));

		mWebView = findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.setWebViewClient(new mWebViewClient());
		
		String aboutHTML = MDGuideline.stringWithContentsOfAssetFile("about.html");
		String mainCreditsHTML = MDGuideline.stringWithContentsOfAssetFile("maincredits.html");
		
		
		String logo = MDGuideline.mainAbout.get("logo").toString();
		String title = MDGuideline.mainAbout.get("title").toString();
		String publisher = MDGuideline.mainAbout.get("publisher").toString();
		
		// Each replaceFirst fills the next remaining "%@" from the left, so the argument order
		// must match the placeholder order in about.html.
		String aboutFull = aboutHTML
				.replaceFirst("%@", MDGuideline.alternateColor)
				.replaceFirst("%@", logo)
				.replaceFirst("%@", title)
				.replaceFirst("%@", publisher)
				.replaceFirst("%@", mainCreditsHTML);
		
		// The asset base URL lets relative links and images in the generated HTML resolve from the
		// app's assets folder.
		mWebView.loadDataWithBaseURL("file:///android_asset/", aboutFull, "text/html", "utf-8", null);
	}
	
	private class mWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView the URL was handled here and must not be loaded in
			// the page; only unmatched URLs fall through to false.
			boolean flag = true;
			sharedpreferences = getSharedPreferences(getApplicationContext().getPackageName(),Context.MODE_PRIVATE);
			boolean loggedIn = sharedpreferences.getBoolean("loggedIn", false);
			
			if (url.endsWith("!extended")) {
				Intent intent = new Intent(AboutActivity.this,
						AboutExtendedActivity.class);
				startActivity(intent);
			} else if (url.endsWith("!close")) {
				// An empty loginSystem means no login is required, so "!close" just finishes the
				// screen.
				if (!MDGuideline.loginSystem.equals("") && !loggedIn) {
					Intent intent = new Intent(AboutActivity.this, LoginActivity.class);
					startActivityForResult(intent, REQUEST_EXIT);
				} else {
					finish();
				}
				
			} else if (url.startsWith("http://") || url.startsWith("https://")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				
			} else {
				flag = false;
			}

			return flag;
		}
	} 

}

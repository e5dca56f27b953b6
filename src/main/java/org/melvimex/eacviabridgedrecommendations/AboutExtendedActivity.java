package org.melvimex.eacviabridgedrecommendations;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class AboutExtendedActivity extends Activity {
	WebView mWebView;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about_extended);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		setup();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {	    
	    case android.R.id.home:
	        // Respond to the action bar's Up/Home button
	        Intent upIntent = NavUtils.getParentActivityIntent(this);
	        // CLEAR_TOP brings back an existing parent instance from the back stack rather than
	        // stacking a new copy on top of this one.
	        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        NavUtils.navigateUpTo(this, upIntent);
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Looks up this app's own PackageInfo by its package name; flags of 0 request no extra data.
	 */
	public String getVersionName() {
	    PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
	    return pInfo.versionName;
	}
	
	/**
	 * Falls back to 0 when the package lookup throws, so the version code placeholder then shows
	 * "0".
	 */
	public int getVersionCode() {
	    int versionCode = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
	    return versionCode;
	}
	
	public void setup() {
		ActionBar actionBar = getActionBar();
		
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(MDGuideline.mainColor)));
		
		mWebView = findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.setWebViewClient(new mWebViewClient());
		
		
		String aboutExtendedHTML = MDGuideline.stringWithContentsOfAssetFile("aboutextended.html");
		String extendedCreditsHTML = MDGuideline.stringWithContentsOfAssetFile("extendedcredits.html");
		String disclaimerHTML = MDGuideline.stringWithContentsOfAssetFile("disclaimer.html");
		String copyrightHTML = MDGuideline.stringWithContentsOfAssetFile("copyright.html");
		
		String title = MDGuideline.mainAbout.get("title").toString();
		String version = getVersionName();
		String versionCode = Integer.toString(getVersionCode());
		
		
		// Placeholders are replaced left to right, one per replaceFirst, so these six arguments
		// must stay in the same order as the "%@" markers in aboutextended.html.
		String aboutExtendedFull = aboutExtendedHTML
				.replaceFirst("%@", title)
				.replaceFirst("%@", version)
				.replaceFirst("%@", versionCode)
				.replaceFirst("%@", extendedCreditsHTML)
				.replaceFirst("%@", disclaimerHTML)
				.replaceFirst("%@", copyrightHTML);
		
		mWebView.loadDataWithBaseURL("file:///android_asset/", aboutExtendedFull, "text/html", "utf-8", null);
	}
	
	private class mWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean flag = true;

			// Returning true stops the WebView from loading web links itself after handing them
			// off; false lets it load other URLs such as asset pages.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				
			} else {
				flag = false;
			}

			return flag;
		}
	} 
}

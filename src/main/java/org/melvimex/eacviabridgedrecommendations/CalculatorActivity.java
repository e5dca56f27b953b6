/*
 * Hosts one calculator, chosen by the "tag" extra, inside the mdmath.html asset page in a WebView.
 * After the page finishes loading, the WebView client injects the app's mainColor and
 * alternateColor into JavaScript and calls loadCalculator with the stored tag. Three action bar
 * tabs switch the page between its calculator, information and references views by calling
 * switchView with the matching name. All three sections live in one loaded page rather than
 * separate screens. Web links open in an external viewer, and load errors replace the page with
 * internetrequired.html.
 */
package org.melvimex.eacviabridgedrecommendations;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CalculatorActivity extends Activity implements ActionBar.TabListener {
	
	WebView mWebView;

	// Static, so the value is shared by every instance of this activity; each onCreate overwrites
	// it and onPageFinished reads whatever was set last.
	static String mCalculatorTag;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_calculator);
        
        final ActionBar actionBar = getActionBar();
		
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(MDGuideline.mainColor)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // Assumes the launching intent carries extras holding "title" and "tag".
        Bundle extras = getIntent().getExtras();
        String title = extras.getString("title");
        mCalculatorTag = extras.getString("tag");
        
		setTitle(title);
		actionBar.setIcon(R.drawable.ic_calculators_white);
        
		mWebView = findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.setWebViewClient(new mWebViewClient());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		    mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		}
		
        mWebView.loadUrl("file:///android_asset/mdmath.html");
        
        // Tab positions follow the order of the addTab calls below, 0 calculator, 1 information, 2
        // references, which is what onTabSelected switches on.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        actionBar.addTab(actionBar.newTab().setText(getString(R.string.title_section_calculator).toUpperCase(Locale.getDefault())).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(getString(R.string.title_section_information).toUpperCase(Locale.getDefault())).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(getString(R.string.title_section_references).toUpperCase(Locale.getDefault())).setTabListener(this));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.calculator, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {	    
	    case android.R.id.home:
	        // Respond to the action bar's Up/Home button
	        Intent upIntent = NavUtils.getParentActivityIntent(this);
	        // CLEAR_TOP reuses an existing parent instance on the back stack instead of placing a
	        // new one above this activity.
	        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        NavUtils.navigateUpTo(this, upIntent);
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	private class mWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v("MDGuideline", "shouldOverrideUrlLoading: " + url);
			
			boolean flag = true;

			if (url.startsWith("http://") || url.startsWith("https://")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				
			} else {
				flag = false;
			}

			return flag;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v("MDGuideline", "onPageFinished: " + url);
			// Both colors are set before loadCalculator is called so the page script can use them;
			// the tag is inserted as a single-quoted JavaScript string literal.
			mWebView.loadUrl("javascript:mainColor='%@';".replaceFirst("%@", MDGuideline.mainColor));
			mWebView.loadUrl("javascript:alternateColor='%@';".replaceFirst("%@", MDGuideline.alternateColor));
			mWebView.loadUrl("javascript:loadCalculator('" + mCalculatorTag + "');");
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v("MDGuideline", "onReceivedError: " + failingUrl);
			mWebView.loadUrl("file:///android_asset/internetrequired.html");
		}
	}
	
	 @Override
	 public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	     // Only a JavaScript call is made, so the page is not reloaded when tabs change.
	     if (tab.getPosition() == 0) {
	    	 mWebView.loadUrl("javascript:switchView('calculator');");
	     } else if (tab.getPosition() == 1) {
	    	 mWebView.loadUrl("javascript:switchView('information');");
	     } else if (tab.getPosition() == 2) {
	    	 mWebView.loadUrl("javascript:switchView('references');");
	     }
	 }
	
	 // Nothing to undo here, because selecting the next tab is enough to switch the view.
	 @Override
	 public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	 }
	
	 // Reselecting the current tab leaves the visible view as it is.
	 @Override
	 public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	 }
	

}

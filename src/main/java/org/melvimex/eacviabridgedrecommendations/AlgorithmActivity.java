/*
 * Displays one algorithm whose title, file name and content key arrive as intent extras. The
 * algorithm.html template is read in onCreate. setup then starts an AsyncTask that gets the
 * content through MDGuideline.getContentsForFilename off the UI thread, fills the template, and
 * loads it into the WebView from onPostExecute. An empty result swaps in the internetrequired.html
 * asset instead. When any page finishes loading, the WebView client sets the JavaScript globals
 * mainColor and alternateColor and then calls loadAlgorithm().
 */
package org.melvimex.eacviabridgedrecommendations;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AlgorithmActivity extends Activity {
	
	WebView mWebView;

	String mFilename;
	String mTitle;
	String mContents;
	
	// Template whose first two "%@" markers are filled by the background task.
	String algorithmHTML;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_calculator);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Read before setup() because setup starts obtainAlgorithmItemHTML, which uses this field.
        algorithmHTML = MDGuideline.stringWithContentsOfAssetFile("algorithm.html");
        
        setup();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.algorithm, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {	    
	    case android.R.id.home:
	        // Respond to the action bar's Up/Home button
	        Intent upIntent = NavUtils.getParentActivityIntent(this);
	        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        NavUtils.navigateUpTo(this, upIntent);
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	public void setup() {
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(MDGuideline.mainColor)));

		// Assumes the launching intent carries extras; "contents" is the key passed to
		// getContentsForFilename, and "title" becomes the action bar title.
		Bundle extras = getIntent().getExtras();
        mTitle = extras.getString("title");
        mFilename = extras.getString("filename");
        mContents = extras.getString("contents");
		
		setTitle(mTitle);
		actionBar.setIcon(R.drawable.ic_algorithms_white);
        
		mWebView = findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.setWebViewClient(new mWebViewClient());
		
		new obtainAlgorithmItemHTML().execute();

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
			// Colors are assigned before loadAlgorithm() runs so the page script can read them;
			// this runs after every finished page, including the error page.
			mWebView.loadUrl("javascript:mainColor='%@';".replaceFirst("%@", MDGuideline.mainColor));
			mWebView.loadUrl("javascript:alternateColor='%@';".replaceFirst("%@", MDGuideline.alternateColor));
			mWebView.loadUrl("javascript:loadAlgorithm();");
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v("MDGuideline", "onReceivedError: " + failingUrl);
			// Replaces the failed page with the bundled notice; once it loads, onPageFinished
			// fires again for it.
			mWebView.loadUrl("file:///android_asset/internetrequired.html");
		}
	}
	
	class obtainAlgorithmItemHTML extends AsyncTask<Void, Integer, String> {
	     @Override
	     protected String doInBackground(Void... params) {
	     
	     String algorithmItemHTML = "";
    	 String resourceContents = MDGuideline.getContentsForFilename(mContents);
    	
    	 // An empty string from getContentsForFilename is treated as a failed fetch and the
    	 // fallback page is used.
    	 if (!resourceContents.equals("")) {
			// quoteReplacement keeps any "$" or "\" in the fetched text literal, since
			// replaceFirst would otherwise read them as group references or escapes; the first
			// marker gets a fixed literal value.
			algorithmItemHTML = algorithmHTML.replaceFirst("%@", "#c7237b").replaceFirst("%@", Matcher.quoteReplacement(resourceContents));
			
		 } else {
			algorithmItemHTML = MDGuideline.stringWithContentsOfAssetFile("internetrequired.html");
			
		 }
		return algorithmItemHTML;
	     }

	     @Override
	     protected void onProgressUpdate(Integer... values) {
	     }

	     @Override
	     protected void onPostExecute(String result) {
	    	 // Runs on the UI thread with the string returned by doInBackground; the asset base
	    	 // URL lets relative resources resolve from the assets folder.
	    	 mWebView.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", null);
	     }

	 }
}

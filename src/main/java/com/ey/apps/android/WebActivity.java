/*
 * Shows a full-screen WebView that loads the URI given as the launching intent's data. Flurry
 * sessions follow the activity's start and stop.
 */
package com.ey.apps.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.ey.apps.android.utils.Constants;
import com.flurry.android.FlurryAgent;

public class WebActivity extends Activity {
	WebView mWebView = null;
	
	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);
	}	

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.setOrientation(this);
		mWebView = new WebView(this);
		mWebView.setId(R.id.content);
		setContentView(mWebView);
		
		Intent intent = this.getIntent();
		// Callers must put a URI in the intent data; its string form is loaded as the page
		// address.
		mWebView.loadUrl(intent.getData().toString());
	}
}

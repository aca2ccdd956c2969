/*
 * About screen that shows a yellow heading and a fixed block of body text. Tapping the body logs
 * an event and opens a chooser for composing an email to the help address. Each start opens an
 * analytics session and logs a visit, and onStop ends the session.
 */
package com.ey.apps.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ey.apps.android.utils.Constants;
import com.flurry.android.FlurryAgent;

public class InfoActivity extends Activity {
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);
		
		FlurryAgent.logEvent(Constants.FLURRY_VISIT_ABOUT);
	}
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_info);

		Global.setOrientation(this);
		
		TextView tv = (TextView) findViewById(R.id.textView);
		tv.setText("About Brightline Reader");
		// Color.YELLOW matches the yellow used for filter summaries.
		tv.setTextColor(Color.YELLOW);
		final TextView tv1 = (TextView) findViewById(R.id.textView1);
		tv1.setText("Our 167,000 people in 140 countries around the world can provide a global perspective on the issues you face, whatever your industry or location.\n\nThe Brightline Reader app provides access to our latest thinking on today's most important business trends.\n\nWith the app you can:\n\n- Read and share our thought leadership, video content and select materials from brightline.example\n- Set your profile to feature content from specific industries, services and trends\n- Contact our people behind the views\n\nBrightline refers to the global organization and/or one or more of the member firms of Brightline Worldwide Ltd, each of which is a separate legal entity. Brightline Worldwide Ltd, a UK company limited by guarantee, does not provide services to clients.\n\nMaterial on this page has been prepared for general informational purposes only and is not intended to be relied upon as accounting, tax, or other professional advice. Please refer to your advisors for specific advice.\n\n\n\n\n\n");
		// Turns on the vertical scroll bar for the long body text.
		tv1.setVerticalScrollBarEnabled(true);
		tv1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The event is logged before the chooser opens, so it counts taps, not sent
				// emails.
				FlurryAgent.logEvent(Constants.FLURRY_LINK_CLICKED);
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setData(Uri.parse("mailto:reader.help@brightline.example"));
				it.putExtra(Intent.EXTRA_EMAIL, new String[]{"reader.help@brightline.example"});
				// The message/rfc822 type narrows the chooser to apps that take email messages.
				it.setType("message/rfc822");
				// The activity is started through the view's context, which need not be an
				// Activity, so FLAG_ACTIVITY_NEW_TASK is set.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity( Intent.createChooser(it, "Choose Email Client") );
			}
		});
	}
	
}

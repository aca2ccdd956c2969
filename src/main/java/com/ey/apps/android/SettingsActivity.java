/*
 * Presents the settings list from R.xml.setting and handles taps on a few entries itself. onCreate
 * gives the alert entry an intent for the alert action. onPreferenceTreeClick shows a help dialog
 * whose buttons either close it or end the process, and opens the info and by-country screens for
 * their keys. Every other click goes to the superclass. Flurry sessions follow start and stop, and
 * a visit event is logged on each resume.
 */
package com.ey.apps.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.ey.apps.android.utils.Constants;
import com.flurry.android.FlurryAgent;

public class SettingsActivity extends PreferenceActivity {
	
	public  static final String KEY_SIGN_UP="sign_up_entry";
	public static final String KEY_LEGAL="legal_entry";
	public static final String KEY_HELP="help_entry";
	public static final String KEY_PRIVACY="privacy_entry";
	public  static final String KEY_ALERT="alert_entry";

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
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {				
		// This stays false for the three keys handled here; for any other key the superclass
		// result is returned instead.
		boolean nRet = false;

		// Keys are compared ignoring case; KEY_SIGN_UP, KEY_LEGAL, KEY_PRIVACY and KEY_ALERT have
		// no branch here and fall to the superclass.
		if (preference.getKey().equalsIgnoreCase(KEY_HELP)) {
			AlertDialog helpDialog = new AlertDialog.Builder(this).setMessage(R.string.help_title).setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					// quitting terminates the whole app process
					android.os.Process.killProcess(android.os.Process.myPid());															
				}
			}).create();			 
			 helpDialog.show(); 
		} else if (preference.getKey().equalsIgnoreCase("about_entry")) {
			Intent intent = new Intent(this,InfoActivity.class);
			startActivity(intent);
		} else if (preference.getKey().equalsIgnoreCase("by_country_entry")) {
			Intent intent = new Intent(this,ByCountryActivity.class);
			startActivity(intent);
		}
		else {
			// The alert entry arrives here, and the preference framework then launches the intent
			// attached to it in onCreate.
			nRet = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return nRet;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		FlurryAgent.logEvent(Constants.FLURRY_VISIT_SETTINGS);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.setOrientation(this);
        addPreferencesFromResource(R.xml.setting);
		Preference alert = findPreference(KEY_ALERT);
		// The null check keeps onCreate working when the XML has no alert entry.
		if (alert != null) {						
			Intent intent = new Intent();				
			intent.setAction(Constants.ACTION_ALERT);
			// NEW_TASK starts whatever handles the alert action in its own task rather than on top
			// of settings.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			alert.setIntent(intent);
		}
    }	
}

/*
 * Shows a registration form of editable preferences stored in the default shared preferences, and
 * keeps each text field's summary equal to its stored value. A change listener registered in
 * onCreate refreshes a field's summary whenever its key changes. onStart starts a Flurry session,
 * sets the registration-state row from the model's user status, and refreshes all five text
 * summaries. The back key only leaves the screen when the model's addUserInfo returns true;
 * otherwise a toast points to the starred fields.
 */
package com.ey.apps.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ey.apps.android.utils.Constants;
import com.flurry.android.FlurryAgent;

public class RegistActivity extends PreferenceActivity{
	public static final String KEY_FIRSTNAME="reg_first_name";
	public static final String KEY_LASTNAME="reg_last_name";
	public static final String KEY_EMAIL="reg_email";
	public static final String KEY_ROLE="reg_role";
	public static final String KEY_ORG="reg_org";
	public static final String KEY_STATE="reg_state";
	public static final String KEY_UPDATEEMAIL="reg_update_mail";
	public static final String KEY_READ_PRIVACY="reg_privacy_legal";
	private SharedPreferences.OnSharedPreferenceChangeListener listener= new SharedPreferences.OnSharedPreferenceChangeListener() {		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {			
			// These two keys are skipped because updateSummary casts whatever it finds to
			// EditTextPreference; every other changed key must name a text field in R.xml.regist.
			if (key.equalsIgnoreCase(KEY_UPDATEEMAIL)
					|| key.equalsIgnoreCase(KEY_READ_PRIVACY))
				return;
			updateSummary(key);					
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.setOrientation(this);
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is removed only in onDestroy, so summaries keep updating while the activity
        // is stopped.
        sp.registerOnSharedPreferenceChangeListener(listener);
    	addPreferencesFromResource(R.xml.regist);
    }

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);

		// This runs on every start, so returning to the screen shows the current model status and
		// stored texts.
		updateRegState();
		updateSummary(KEY_FIRSTNAME);
		updateSummary(KEY_LASTNAME);
		updateSummary(KEY_EMAIL);
		updateSummary(KEY_ROLE);
		updateSummary(KEY_ORG);
	}

	private void updateRegState() {
		boolean state = Global.getInstance().getModel()
				.getUserStatus();
		
		Preference regState = findPreference(KEY_STATE);
		// A true status from the model shows the registered label; false shows the unregistered
		// one.
		regState.setSummary(state ? "Registed" : "Unregisted");
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener would otherwise outlive the screen and get keys it has no preference for.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
	}
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// nRet starts as true, so a blocked back press counts as handled and the activity stays
		// open.
		boolean nRet = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// leaving is only allowed once the required fields are filled in
			if (Global.getInstance().getModel().addUserInfo()) {
				nRet = super.onKeyUp(keyCode, event);
			} else {
				Toast.makeText(this,
						"The fields with star(*) are essensial", Toast.LENGTH_LONG)
						.show();
			}
			break;
		default:
			nRet = super.onKeyUp(keyCode, event);
			break;
		}
		return nRet;
	}

	private void updateSummary(String key) {
		// The key must name an EditTextPreference in the inflated screen, or the cast fails or
		// pref is null.
		EditTextPreference pref = (EditTextPreference) findPreference(key);
		pref.setSummary(pref.getText());
	}
}

/*
 * Lists push alert groups as checkboxes and sends each toggle to the model. onCreate loads the
 * preference layout and keeps the group that holds the entries. onStart shows a loading dialog
 * until a first list has loaded, then asks the model for the alerts and passes this activity.
 * fillGroup takes the list, closes the dialog and rebuilds the group, and each checkbox click
 * sends its group id and new state to the model.
 */
package com.ey.apps.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ey.apps.android.model.BroadCastGroupItem;
import com.ey.apps.android.model.Model;
import com.ey.apps.android.utils.Constants;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class AlertActivity extends PreferenceActivity {
	public final static String KEY_ARTICLE_ROOT = "alert_article";
	public final static String KEY_VIDEO_ROOT = "alert_video";
	public final static String KEY_PUSH_ROOT = "alert_push_notifications";

	/**
	 * Static, so it outlives this activity: after one non-empty list, later visits in the same
	 * process skip the loading dialog. An empty list leaves it false.
	 */
	private static boolean hasLoaded = false;

	private PreferenceGroup p_root = null;

	public static int LOADING_DIALOG_ID = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.setOrientation(this);
		addPreferencesFromResource(R.xml.alert);
		p_root = (PreferenceGroup) findPreference(KEY_PUSH_ROOT);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");

		// Show loading sign
		if (!hasLoaded)
			showDialog(LOADING_DIALOG_ID);

		Global.getInstance().getModel().getAlerts(this);
	}

	/**
	 * dismissDialog throws when the dialog is not showing, as when hasLoaded was already true, so
	 * the failure is ignored.
	 */
	public void dismissLoading() {
		try {
			dismissDialog(LOADING_DIALOG_ID);
		} catch (Exception e) {

		}

	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Returns the same indeterminate progress dialog for any id, and ProgressDialog.show also
		// displays it at once.
		return ProgressDialog.show(this, "", "Alerts loading...", true);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.logEvent(Constants.FLURRY_VISIT_ALERTS);
	}

	/**
	 * Monitor the backward action to alter notification settings
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isBack = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes the page, shows the confirmation and consumes the key by returning
			// true. Other keys get the default handling.
			finish();
			Toast.makeText(Global.getInstance().getModel().getContext(),
					R.string.alert_changed_confirm, Toast.LENGTH_SHORT).show();
			isBack = true;
			break;
		default:
			isBack = super.onKeyUp(keyCode, event);
			break;
		}
		return isBack;
	}

	public void fillGroup(List<BroadCastGroupItem> items) {
		dismissLoading();
		if (items.isEmpty()) {
			Toast.makeText(Global.getInstance().getApplicationContext(),
					R.string.alert_error, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(Global.getInstance().getApplicationContext(),
					R.string.alert_header, Toast.LENGTH_LONG).show();
			hasLoaded = true;
			// The old entries are cleared only when the list is not empty, so an error keeps what
			// was shown before.
			p_root.removeAll();

			final Model m = Global.getInstance().getModel();

			for (BroadCastGroupItem item : items) {
				CheckBoxPreference cbp = new CheckBoxPreference(this);
				cbp.setTitle(item.name);
				cbp.setChecked(item.enable);
				// The group id is kept in the key and read back on click from the text after the
				// last underscore: id 17 gives alertgroup_17, which parses to 17. The checkbox is
				// not persistent, so its state comes from item.enable on each fill.
				cbp.setKey("alertgroup_" + String.valueOf(item.id));
				cbp.setPersistent(false);
				cbp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference pref) {
						CheckBoxPreference p = (CheckBoxPreference) pref;
						int groupid = Integer.valueOf(p.getKey().substring(
								p.getKey().lastIndexOf("_") + 1));
						m.changeGroupNotificationStatus(groupid, p.isChecked());
						Toast.makeText(
								Global.getInstance().getModel().getContext(),
								R.string.alert_changed_confirm,
								Toast.LENGTH_SHORT).show();
						return true;
					}
				});
				p_root.addPreference(cbp);
			}
		}
	}
}

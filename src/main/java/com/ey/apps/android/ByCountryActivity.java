/*
 * Shows the model's country filters as checkboxes under a Select all entry, and re-runs the query
 * on each change. The activity listens to the model from onCreate to onDestroy. If countries are
 * already loaded, onStart builds the list at once. Otherwise it asks the model to load them, and
 * the list is built when the downloaded change arrives. populateList reads the country map and
 * rebuilds the group with Select all first, then one checkbox per country.
 */
package com.ey.apps.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.ey.apps.android.model.FilterItem;
import com.ey.apps.android.model.IModel;
import com.ey.apps.android.model.Model;
import com.ey.apps.android.utils.Constants;
import com.flurry.android.FlurryAgent;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Set downloading preference, by country
 * 
 */
public class ByCountryActivity extends PreferenceActivity implements
		IModel.OnModelChangeListener {
	public final static String KEY_BY_COUNTRY = "by_country";

	private static boolean hasLoaded = false;

	private static int LOADING_DIALOG_ID = 2;

	private PreferenceGroup p_root = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.setOrientation(this);

		addPreferencesFromResource(R.xml.by_country);
		p_root = (PreferenceGroup) findPreference(KEY_BY_COUNTRY);
		// Registered before onStart can ask for a load, so the "countries loaded" change arrives.
		Global.getInstance().getModel().addModelChangeListerner(this);
	}

	/**
	 * dismissDialog throws when the dialog is not showing, so the failure is ignored.
	 */
	public void dismissLoading() {
		try {
			dismissDialog(LOADING_DIALOG_ID);
		} catch (Exception e) {
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return ProgressDialog.show(this, "", "Countires loading...", true);
	}

	public void populateList() {
		hasLoaded = true;
		Map<String, FilterItem> items = Global.getInstance().getModel()
				.getCountries(false);
		try {
			dismissDialog(LOADING_DIALOG_ID);
		} catch (Exception e) {
		}
		// A null map leaves the group untouched. Otherwise the group is cleared before it is
		// rebuilt, so repeated calls do not add duplicate entries.
		if (items != null) {
			// Remove all preferences if exists
			p_root.removeAll();
			
			// Add "Select all"
			Preference.OnPreferenceChangeListener selectAlllistener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p, Object o) {
					Map<String, FilterItem> items = Global.getInstance()
							.getModel().getCountries(false);
					Iterator<String> keys = items.keySet()
							.iterator();
					// The new value arrives as a Boolean, so its text is true or false. Every
					// FilterItem in the model's map gets that value first, then the checkboxes on
					// screen follow.
					boolean selectAll = "true".equals(o.toString());
					while (keys.hasNext()) {
						String key = keys.next();
						FilterItem item = items.get(key);
						item.Checked = selectAll;
					}
					int size = p_root.getPreferenceCount();
					// Starts at 1 because index 0 is Select all. setChecked does not call the
					// change listeners, so the whole change posts a single query, at the end.
					for (int i = 1; i < size; i++) {
						CheckBoxPreference cbp = (CheckBoxPreference) p_root
								.getPreference(i);
						cbp.setChecked(selectAll);
					}
					Global.getInstance().getModel().postQuery();
					return true;
				}
			};
			CheckBoxPreference cbp = new CheckBoxPreference(this);
			cbp.setTitle("Select all");
			cbp.setKey("select_all_countries");
			cbp.setDefaultValue(false);
			cbp.setOnPreferenceChangeListener(selectAlllistener);
			p_root.addPreference(cbp);
			
			Iterator<String> keys = items.keySet().iterator();
			Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p, Object o) {
					// A single country change only re-runs the query. This listener does not write
					// the new value into the FilterItem.
					Global.getInstance().getModel().postQuery();
					return true;
				}
			};
			while (keys.hasNext()) {
				String key = keys.next();
				FilterItem item = items.get(key);
				CheckBoxPreference cbp1 = new CheckBoxPreference(this);
				cbp1.setTitle(item.Name);
				cbp1.setKey(item.getKey());
				// A default applies only when nothing is stored for this key. The checkbox is
				// persistent, so a value saved earlier wins over item.Checked.
				cbp1.setDefaultValue(item.Checked);
				cbp1.setOnPreferenceChangeListener(listener);
				p_root.addPreference(cbp1);
			}
		}
	}

	@Override
	public void onChanged(int changeinfo) {
		switch (changeinfo) {
		// Loaded countries rebuild the list, on the UI thread: loadCountries notifies from its own.
		case Model.BY_COUNTRY_DOWNLOADED:
			runOnUiThread(new Runnable() {
				public void run() {
					populateList();
				}
			});
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		Hashtable<String, String> flurryMap = new Hashtable<String, String>();
		flurryMap.put("Visit By Country Page", "visited");
		FlurryAgent.logEvent(Constants.FLURRY_VISIT_BY_COUNTRY, flurryMap);

		// Null or empty means the countries are not loaded yet, so a load is requested. Otherwise
		// the list is built at once.
		Map<String, FilterItem> countries = Global.getInstance().getModel().getCountries(false);
		if (countries == null || countries.isEmpty()) {
			Global.getInstance().getModel().loadCountries();
		} else {
			populateList();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with the registration in onCreate.
		Global.getInstance().getModel().removeModelChangeListerner(this);
	}

}

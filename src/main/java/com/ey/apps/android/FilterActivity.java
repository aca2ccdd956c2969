/*
 * Preference screen for choosing one industry or one topic as a filter, plus content categories,
 * and then asking the model to run the query again. onCreate loads the preference XML and connects
 * the reset and done entries to prefClickListener. onStart rebuilds both checkbox lists from the
 * model's maps and attaches change listeners. Any change first unchecks every box in both lists,
 * so at most the changed box stays checked. Leaving through Done or through OK in the back-key
 * dialog calls postQuery on the model. Choosing No only closes the screen.
 */
package com.ey.apps.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.widget.BaseAdapter;

import com.ey.apps.android.model.FilterItem;
import com.ey.apps.android.utils.Constants;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FilterActivity extends PreferenceActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Global.setOrientation(this);

		addPreferencesFromResource(R.xml.filter);
		PreferenceScreen p_root = (PreferenceScreen) findPreference("preference_root");
		// The root adapter is kept so that listeners can call notifyDataSetChanged after changing
		// the summaries of nested screens, which makes the root list show the new text.
		baseAdapter = (BaseAdapter) p_root.getRootAdapter();

		Preference p = findPreference(KEY_RESET);
		if (p != null)
			p.setOnPreferenceClickListener(prefClickListener);

		p = findPreference(KEY_DONE);
		if (p != null)
			p.setOnPreferenceClickListener(prefClickListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);
		
		// The nested screens are looked up again and refilled on every start, so the lists show
		// the model's current maps.
		mIndustriesScreen = (PreferenceScreen) findPreference(KEY_INDUSTRIES);
		if (mIndustriesScreen != null) {
			Map<String, FilterItem> table = Global.getInstance().getModel().getIndustries();
			fillList(mIndustriesScreen, table);
		}

		mTopicsScreen = (PreferenceScreen) findPreference(KEY_TOPICS);
		if (mTopicsScreen != null) {
			Map<String, FilterItem> table = Global.getInstance().getModel().getTopics();
			fillList(mTopicsScreen, table);
		}

		// Unchecking all boxes in both lists and then returning true lets only the changed box
		// take its new value. This keeps industry and topic choices exclusive, and the topics
		// summary is cleared.
		Preference.OnPreferenceChangeListener industriesListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object obj) {
				resetList(mTopicsScreen, false);
				resetList(mIndustriesScreen, false);
				
				mTopicsScreen.setSummary("");
				mIndustriesScreen.setSummary(yellowText("Selected - " + pref.getTitle()));
				baseAdapter.notifyDataSetChanged();
				return true;
			}
		};

		Preference.OnPreferenceChangeListener topicsListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object obj) {
				resetList(mTopicsScreen, false);
				resetList(mIndustriesScreen, false);
				
				mTopicsScreen.setSummary(yellowText("Selected - " + pref.getTitle()));
				mIndustriesScreen.setSummary("");
				baseAdapter.notifyDataSetChanged();
				return true;
			}
		};

		// Listeners are attached after fillList because fillList creates new CheckBoxPreference
		// objects each time.
		addListener(mIndustriesScreen, industriesListener);
		addListener(mTopicsScreen, topicsListener);

		mContentCate = (PreferenceCategory) findPreference(KEY_CONTENT_CATEGORY);
	}

	/**
	 * The map must be keyed by decimal index strings "0" up to size-1 with no gaps. Items are read
	 * in that order, and a missing index gives null and fails on item.Name.
	 */
	private void fillList(PreferenceScreen ps, Map<String, FilterItem> table) {
		// onStart runs again after the screen was left, so the entries of the last fill go first.
		ps.removeAll();
		int size = table.size();
		FilterItem item;
		CheckBoxPreference cbp;
		for (int i = 0; i < size; i++) {
			// onStart runs again after the screen was left, so the entries from the last fill are
			// removed first.
			item = table.get(String.format("%d", i));
			cbp = new CheckBoxPreference(this);
			cbp.setTitle(item.Name);
			cbp.setKey(item.getKey());
			// The model's Checked flag is the default value, which applies only where no value is
			// stored under the item's key yet.
			cbp.setDefaultValue(item.Checked);
			// If several items are checked, the summary shows the name of the last one.
			if (item.Checked) {
				if (ps.getKey().equals(KEY_INDUSTRIES))
					mIndustriesScreen.setSummary(yellowText("Selected - " + item.Name));
				else
					mTopicsScreen.setSummary(yellowText("Selected - " + item.Name));
			}
			ps.addPreference(cbp);
		}
	}

	private Spanned yellowText(String string) {
		// Html.fromHtml turns the font tag into a colored span for use as a summary.
		return Html.fromHtml("<font color=\"yellow\">" + string + "</font>");
	}

	private BaseAdapter baseAdapter = null;
	/**
	 * Keys are compared without regard to case. The listener returns false for unknown keys, so
	 * the platform's default click handling still runs for them.
	 */
	private Preference.OnPreferenceClickListener prefClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference perf) {
			boolean b = true;
			if (perf.getKey().equalsIgnoreCase(KEY_RESET)) {
				resetList(mIndustriesScreen, false);
				resetList(mTopicsScreen, false);
				// Reset unchecks every industry and topic but checks every content category.
				resetList(mContentCate, true);
				
				mTopicsScreen.setSummary("");
				mIndustriesScreen.setSummary("");
				
				baseAdapter.notifyDataSetChanged();
				
				FlurryAgent.logEvent(Constants.FLURRY_USER_RESET_FILTER);
			} else if (perf.getKey().equalsIgnoreCase(KEY_SELECT))
				resetList(mContentCate, true);
			else if (perf.getKey().equalsIgnoreCase(KEY_DONE)) {
				// Done passes the current choices to the model through postQuery, logs the event
				// and closes the screen.
				Global.getInstance().getModel().postQuery();
				FlurryAgent.logEvent(Constants.FLURRY_USER_SET_FILTER);
				FilterActivity.this.finish();
			} else
				b = false;

			return b;
		}
	};

	/**
	 * A null group is skipped. Each child is cast to CheckBoxPreference, so any other preference
	 * type in the group throws ClassCastException. The same holds in resetList.
	 */
	private void addListener(PreferenceGroup group, Preference.OnPreferenceChangeListener listener) {
		if (group != null) {
			final int size = group.getPreferenceCount();
			CheckBoxPreference cbp;
			for (int i = 0; i < size; i++) {
				cbp = (CheckBoxPreference) group.getPreference(i);
				cbp.setOnPreferenceChangeListener(listener);
			}
		}
	}

	private void resetList(PreferenceGroup group, boolean checked) {
		if (group != null) {
			final int size = group.getPreferenceCount();
			CheckBoxPreference cbp;
			for (int i = 0; i < size; i++) {
				cbp = (CheckBoxPreference) group.getPreference(i);
				cbp.setChecked(checked);
			}
		}
	}

	/**
	 * Releasing the back key always shows the confirm dialog and consumes the event. Every other
	 * key goes to the default handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		boolean b = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.filter_requery_conform).setPositiveButton(android.R.string.ok, itemClickListener).setNegativeButton(android.R.string.no, itemClickListener).create();
			dialog.show();
		}
			break;
		default:
			b = super.onKeyUp(keyCode, msg);
			break;
		}

		return b;
	}

	private DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int i) {
			// OK runs the query again and logs the event. Both buttons close the dialog and then
			// the screen.
			if (i == DialogInterface.BUTTON_POSITIVE) {
				Global.getInstance().getModel().postQuery();
				FlurryAgent.logEvent(Constants.FLURRY_USER_SET_FILTER);
			}
			dialog.dismiss();
			FilterActivity.this.finish();
		}
	};

	/**
	 * Keys passed to findPreference and compared with the key of the clicked preference.
	 */
	public final static String KEY_INDUSTRIES = "industries_root";
	public final static String KEY_TOPICS = "topics_root";
	public final static String KEY_RESET = "reset_filter";
	public final static String KEY_DONE = "done_filter";
	public final static String KEY_SELECT = "select_all";
	public final static String KEY_CONTENT_CATEGORY = "content_cate";
	public final static String KEY_CONTENT_TYPE_ARTICLES = "content_type_articles";
	public final static String KEY_CONTENT_TYPE_VIDEOS = "content_type_videos";

	private static PreferenceScreen mTopicsScreen = null;
	private static PreferenceCategory mContentCate = null;
	private PreferenceScreen mIndustriesScreen = null;
	private PreferenceScreen p_root = null;
}

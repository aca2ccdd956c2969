package com.ey.apps.android;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.ey.apps.android.model.Model;
import com.ey.apps.android.view.LegalDialog;

/**
 * Launcher: hosts the four tabs. The model reaches it for the UI thread and the tab host, and it
 * runs the query that the other screens ask for with postQuery.
 */
public class MainActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Global.setOrientation(this);
		// Set before any tab starts: loadFeaturedItems posts its result through this activity.
		Global.getInstance().getModel().setMainActivity(this);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "featured", R.string.tab_featured, FeaturedActivity.class);
		addTab(tabHost, "search", R.string.tab_search, SearchActivity.class);
		addTab(tabHost, "mylibrary", R.string.tab_mylibrary, DownloadActivity.class);
		addTab(tabHost, "settings", R.string.tab_settings, SettingsActivity.class);

		if (!getSharedPreferences(Global.GLOBAL_PREFS, Context.MODE_PRIVATE).getBoolean("AgreeLegalStatement", false)) {
			new LegalDialog(this).show();
		}
	}

	private void addTab(TabHost tabHost, String tag, int label, Class<?> activity) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label))
				.setContent(new Intent(this, activity)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Model model = Global.getInstance().getModel();
		if (model.isNeedQuery()) {
			model.Query();
		}
	}
}

package com.ey.apps.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TabHost;
import android.widget.TextView;

import com.ey.apps.android.model.Model;
import com.ey.apps.android.model.SearchItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric, its host, against the CMS stand-in, and prints what the screen
 * shows: the tabs, the legal dialog, the Search tab's summary and the featured titles. Run it with
 * the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity main = Host.startMain();
		TabHost tabHost = main.getTabHost();
		StringBuilder tabs = new StringBuilder();
		for (String tag : Host.TABS)
			tabs.append(" [").append(shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorLabel()).append("]");
		System.out.println("Tabs:" + tabs + ", current: " + tabHost.getCurrentTabTag());
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Legal dialog: " + (dialog != null && dialog.isShowing() ? "shown" : "not shown"));

		Host.tab(main, 0);
		SearchActivity search = Host.tab(main, 1);
		TextView summary = (TextView) search.findViewById(R.id.search_summary);
		Model model = Global.getInstance().getModel();
		Host.waitFor(() -> summary.getText().toString().contains("match") && model.getFeaturedItems() != null);
		System.out.println("Search: " + summary.getText());
		for (SearchItem item : model.getFeaturedItems())
			System.out.println("Featured: " + item.getTitle());
	}
}

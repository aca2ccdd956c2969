/*
 * Checks what startup shows and does: the main activity's four tabs, with their labels and target
 * activities, and the legal dialog, which stays up until it is accepted and is then not shown
 * again. A second test checks that a query posted on the model runs when the main activity is
 * resumed.
 */
package com.ey.apps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.ey.apps.android.model.Model;
import com.ey.apps.android.view.LegalDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherHostsFourTabsAndShowsLegalDialogUntilAccepted() {
		MainActivity main = Host.startMain();
		// Both arrays line up by index with Host.TABS.
		Class<?>[] classes = { FeaturedActivity.class, SearchActivity.class, DownloadActivity.class, SettingsActivity.class };
		String[] labels = { "Featured", "Search", "My Library", "Settings" };
		for (int i = 0; i < 4; i++) {
			TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(Host.TABS[i]);
			assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
			assertEquals(classes[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LegalDialog);
		assertTrue(dialog.isShowing());
		((Button) dialog.findViewById(R.id.LegalDialog1)).performClick();
		assertFalse(dialog.isShowing());

		// The reset makes a null below mean that no new dialog appeared; otherwise the old, still
		// recorded dialog would be found.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void resumeRunsTheQueryThatIsAskedFor() {
		MainActivity main = Host.startMain();
		Model model = Global.getInstance().getModel();
		// Startup leaves no query pending.
		assertFalse(model.isNeedQuery());
		SearchActivity search = Host.tab(main, 1);
		TextView summary = (TextView) search.findViewById(R.id.search_summary);
		Host.waitFor(() -> summary.getText().toString().endsWith("items match your search criteria"));

		// postQuery only marks a query as needed; the resume runs it and clears the flag.
		model.postQuery();
		assertTrue(model.isNeedQuery());
		Host.resumeMain();
		assertFalse(model.isNeedQuery());
	}
}

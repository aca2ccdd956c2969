/*
 * Drives the Search tab through its startup query, preference changes, the filter screen and the
 * by-country screen, and checks the summary line and the result titles after each change. Before
 * each test the main activity starts, the Search tab opens and the test waits for the eight-item
 * startup result, which is the baseline for every later count. A preference write alone does not
 * change the list: prefs follows each write with postQuery, and resumeMainAndExpect resumes the
 * main activity so that the posted query runs, then waits for the new summary. One test calls the
 * client directly to see how its filter lists combine, and one checks that a row preview is
 * fetched again after a failed load.
 */
package com.ey.apps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ey.apps.android.model.CMSClient;
import com.ey.apps.android.model.SearchItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Set again before each test; summary is the count line that every expectation here reads.
	 */
	private MainActivity main;
	private SearchActivity search;
	private TextView summary;

	@Before
	public void startAndWaitForTheStartupQuery() {
		main = Host.startMain();
		// Tab index 1 is Search, in the order Featured, Search, My Library, Settings.
		search = Host.tab(main, 1);
		summary = (TextView) search.findViewById(R.id.search_summary);
		// Waiting for the full eight-item summary keeps the tests from racing the startup query.
		Host.waitFor(() -> summary.getText().toString().equals("8 items match your search criteria"));
	}

	/**
	 * Waits for exactly text rather than any summary, so titles read afterwards come from the new
	 * query and not the previous one.
	 */
	private void resumeMainAndExpect(String text) {
		Host.resumeMain();
		Host.waitFor(() -> summary.getText().toString().equals(text));
	}

	/**
	 * Keeps adapter order, so the asserts check the display order as well as which items are
	 * listed; every item must be a SearchItem or the cast throws.
	 */
	private List<String> titles() {
		ListAdapter adapter = ((ListView) search.findViewById(R.id.search_results)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(((SearchItem) adapter.getItem(i)).getTitle());
		return titles;
	}

	/**
	 * commit writes synchronously before postQuery, so the query that runs on the next resume sees
	 * the new value.
	 */
	private void prefs(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(key, value).commit();
		Global.getInstance().getModel().postQuery();
	}

	@Test
	public void startupQueryListsTheItemsInReverseServerOrder() {
		assertEquals(Arrays.asList("Digital plants", "Grid talk", "Care costs", "Banks and technology", "Tax guide",
				"Health technology", "Energy prices", "Bank outlook"), titles());
	}

	@Test
	public void contentTypePreferencesLeaveTheirItemsOut() {
		// Articles off leaves three of the eight, so five are articles.
		prefs("content_type_articles", false);
		resumeMainAndExpect("3 items match your search criteria");
		assertEquals(Arrays.asList("Grid talk", "Banks and technology", "Health technology"), titles());

		// Articles must go back on first; videos off then leaves five, so three are videos.
		prefs("content_type_articles", true);
		prefs("content_type_videos", false);
		resumeMainAndExpect("5 items match your search criteria");
	}

	@Test
	public void filtersThatMatchNothingGiveTheNoItemsSummary() {
		// Industry 3 together with topic 1 matches nothing, and the summary shows the no-items
		// text rather than a count of zero.
		prefs("industries_3", true);
		prefs("topics_1", true);
		resumeMainAndExpect("No items match your search criteria or network issue");
	}

	@Test
	public void clientSendsEveryFilterListAndTheServerKeepsItemsMatchingAll() {
		CMSClient client = Global.getInstance().getModel().getClient();
		List<SearchItem> items = client.getDownloads(new String[] { "3" }, null, null, new String[] { "2" },
				new String[] { "3" });
		assertEquals(1, items.size());
		assertEquals("Care costs", items.get(0).getTitle());
		// Only the last list changes, from "3" to "1", and one match becomes none, so an item has
		// to match every list that is given.
		assertEquals(0, client.getDownloads(new String[] { "3" }, null, null, new String[] { "2" },
				new String[] { "1" }).size());
		// With a null fourth list and an empty last list, the first list gives three items instead
		// of one, so neither of those narrows the result.
		assertEquals(3, client.getDownloads(new String[] { "3" }, null, null, null, new String[0]).size());
	}

	@Test
	public void filterScreenKeepsOneChoiceAndRequeriesOnDone() {
		search.findViewById(R.id.btn_filter).performClick();
		// Takes the FilterActivity that the button click started.
		FilterActivity filter = Host.follow();
		PreferenceScreen screen = filter.getPreferenceScreen();
		PreferenceScreen industries = (PreferenceScreen) filter.findPreference("industries_root");
		PreferenceScreen topics = (PreferenceScreen) filter.findPreference("topics_root");
		// Three industries, and the topic at index 1 titled Growth markets, make up the lists this
		// test relies on.
		assertEquals(3, industries.getPreferenceCount());
		assertEquals("Growth markets", topics.getPreference(1).getTitle());

		CheckBoxPreference topic = (CheckBoxPreference) topics.getPreference(1);
		topic.performClick(screen);
		assertTrue(topic.isChecked());
		CheckBoxPreference banking = (CheckBoxPreference) industries.getPreference(0);
		// Ticking an industry unticks the topic chosen before, so only one box stays ticked across
		// both lists.
		banking.performClick(screen);
		assertTrue(banking.isChecked());
		assertFalse(topic.isChecked());

		// Done finishes the screen; the requery then runs on resume, and banking alone leaves
		// three items.
		filter.findPreference("done_filter").performClick(screen);
		assertTrue(filter.isFinishing());
		resumeMainAndExpect("3 items match your search criteria");
		assertEquals(Arrays.asList("Banks and technology", "Tax guide", "Bank outlook"), titles());

		// Coming back to the screen from another app starts it again: the lists keep their entries.
		FilterActivity again = Robolectric.buildActivity(FilterActivity.class).setup().pause().stop().restart()
				.start().resume().get();
		// Exactly three in each list after the restart, so rebuilding the screen neither drops
		// entries nor adds them twice.
		assertEquals(3, ((PreferenceGroup) again.findPreference("industries_root")).getPreferenceCount());
		assertEquals(3, ((PreferenceGroup) again.findPreference("topics_root")).getPreferenceCount());
	}

	@Test
	public void aRowPreviewThatFailedIsFetchedOnTheNextCall() {
		SearchItem item = new SearchItem();
		item.setFilename("retry.mp4");
		item.setPreviewImageURL(String.format(CMSClient.mImageURL, "/nowhere/cover.png", 200));
		// The first path yields no drawable, so the call returns null.
		assertEquals(null, item.getPreviewDrawable());
		item.setPreviewImageURL(String.format(CMSClient.mImageURL, "/media1/cover.png", 200));
		// After the URL changes, a later call must fetch the image again rather than keep the
		// earlier failure; the wait holds until a drawable arrives.
		Host.waitFor(() -> item.getPreviewDrawable() != null);
	}

	@Test
	public void filterResetUnticksAllAndBackAsksToApply() {
		search.findViewById(R.id.btn_filter).performClick();
		FilterActivity filter = Host.follow();
		PreferenceScreen screen = filter.getPreferenceScreen();
		CheckBoxPreference industry = (CheckBoxPreference) ((PreferenceGroup) filter.findPreference("industries_root"))
				.getPreference(2);
		CheckBoxPreference videos = (CheckBoxPreference) filter.findPreference("content_type_videos");
		// The industry at index 2 is ticked and videos unticked before the reset.
		industry.performClick(screen);
		videos.performClick(screen);
		filter.findPreference("reset_filter").performClick(screen);
		// After reset the industry is unticked and videos is ticked again.
		assertFalse(industry.isChecked());
		assertTrue(videos.isChecked());

		// No query is pending before back, so the later wait can only pass through the dialog's
		// positive button.
		assertFalse(Global.getInstance().getModel().isNeedQuery());
		// Back goes straight to onKeyUp, where the screen asks whether to apply the changes.
		filter.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(filter.getString(R.string.filter_requery_conform), org.robolectric.Shadows.shadowOf(dialog).getMessage());
		// Confirming posts the query and finishes the filter screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> Global.getInstance().getModel().isNeedQuery());
		assertTrue(filter.isFinishing());
	}

	@Test
	public void byCountryScreenLeavesUntickedCountriesOutAndSelectsAll() {
		// As on a first visit before the countries are loaded: the screen asks for them.
		Global.getInstance().getModel().getCountries(false).clear();
		// Index 3 is the Settings tab.
		SettingsActivity settings = Host.tab(main, 3);
		settings.findPreference("by_country_entry").performClick(settings.getPreferenceScreen());
		ByCountryActivity byCountry = Host.follow();
		PreferenceScreen screen = byCountry.getPreferenceScreen();
		PreferenceGroup countries = (PreferenceGroup) byCountry.findPreference("by_country");
		// Five entries, Select all at index 0 followed by four countries, once the screen has
		// loaded them.
		Host.waitFor(() -> countries.getPreferenceCount() == 5);
		assertEquals("Select all", countries.getPreference(0).getTitle());
		CheckBoxPreference australia = (CheckBoxPreference) countries.getPreference(1);
		assertEquals("Australia", australia.getTitle());

		// No prefs call here: a tick on this screen alone is enough for the resume to rerun the
		// query, and dropping Australia takes the count from eight to seven.
		australia.performClick(screen);
		assertFalse(australia.isChecked());
		resumeMainAndExpect("7 items match your search criteria");
		assertFalse(titles().contains("Banks and technology"));

		// Select all ticks Australia again, and the count returns to eight.
		countries.getPreference(0).performClick(screen);
		assertTrue(australia.isChecked());
		resumeMainAndExpect("8 items match your search criteria");
	}
}

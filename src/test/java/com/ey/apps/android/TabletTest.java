/*
 * Starts the app as a large screen with mounted external storage, and checks that the model
 * reports a tablet. Tapping a row then opens a detail dialog, and popup opens a row by its title
 * and returns that dialog once its title matches. download uses the Search pop-up to fetch an item
 * and then switches to My Library, so each library check begins with exactly one local item. The
 * two tests cover the Search pop-up's download, cancel and email actions, and the library pop-up's
 * view, email, contacts and delete actions.
 */
package com.ey.apps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ey.apps.android.model.Model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The pop-ups that large screens show in place of the detail screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class TabletTest {
	private MainActivity main;
	private ListView results;

	@Before
	public void startWithStorage() {
		// Set before the main activity starts, so downloads in these tests have storage to write
		// to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Host.startMain();
		results = (ListView) Host.<SearchActivity>tab(main, 1).findViewById(R.id.search_results);
		// The setup waits for all eight search results before any row is opened.
		Host.waitFor(() -> Host.model().getSearchResultAdapter().getCount() == 8);
		assertTrue(Host.model().isTablet());
	}


	/**
	 * Takes the latest dialog, so the tapped row must open a dialog rather than an activity; the
	 * title check makes sure it is this row's pop-up.
	 */
	private static Dialog popup(ListView list, String title) {
		LibraryTest.open(list, title);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, ((TextView) dialog.findViewById(R.id.detail_title)).getText().toString());
		return dialog;
	}

	/** Downloads the title from its Search pop-up and opens My Library once it holds it. */
	private DownloadActivity download(String title) {
		popup(results, title).findViewById(R.id.downlaod_action).performClick();
		// Waiting for exactly one local item assumes the library was empty before the call, which
		// the delete earlier in the library test ensures.
		Host.waitFor(() -> Host.model().getLocalItems().size() == 1);
		return Host.tab(main, 2);
	}

	private static int visibility(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility();
	}

	/**
	 * Each call takes the next recorded start, so the starts are read in the order they happened.
	 */
	private static String started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction();
	}

	@Test
	public void searchPopupDownloadsCancelsAndEmails() {
		Dialog dialog = popup(results, "Digital plants");
		// A Search pop-up shows only the search button row, and both download rows stay hidden.
		assertEquals(View.GONE, visibility(dialog, R.id.search_item_detail_buttons_download1));
		assertEquals(View.GONE, visibility(dialog, R.id.search_item_detail_buttons_download2));
		assertEquals(View.VISIBLE, visibility(dialog, R.id.search_item_detail_buttons));
		// The first tap opens the download panel; cancel hides it again and adds no local item.
		dialog.findViewById(R.id.downlaod_action).performClick();
		assertEquals(View.VISIBLE, visibility(dialog, R.id.downlaod_panel));
		dialog.findViewById(R.id.downlaod_cancel).performClick();
		Host.waitFor(() -> visibility(dialog, R.id.downlaod_panel) == View.GONE);
		assertTrue(Host.model().getLocalItems().isEmpty());

		Dialog again = popup(results, "Digital plants");
		// A new pop-up for the same item then downloads: the pop-up closes, the item's status is
		// STATUS_DOWNLOAD and tab 2, My Library, becomes current.
		again.findViewById(R.id.downlaod_action).performClick();
		Host.waitFor(() -> !again.isShowing());
		assertEquals(Model.STATUS_DOWNLOAD, Host.model().getLocalItems().values().iterator().next().getLocalStatus());
		assertEquals(2, main.getTabHost().getCurrentTab());

		Dialog mail = popup(results, "Grid talk");
		// Email closes the pop-up and starts a chooser.
		mail.findViewById(R.id.email_link).performClick();
		assertFalse(mail.isShowing());
		assertEquals(Intent.ACTION_CHOOSER, started());
	}

	@Test
	public void libraryPopupViewsEmailsListsContactsAndDeletes() {
		DownloadActivity library = download("Bank outlook");
		ListView list = (ListView) library.findViewById(R.id.download_results);

		Dialog dialog = popup(list, "Bank outlook");
		// The library pop-up swaps the rows, hiding the search buttons and showing the first
		// download row.
		assertEquals(View.GONE, visibility(dialog, R.id.search_item_detail_buttons));
		assertEquals(View.VISIBLE, visibility(dialog, R.id.search_item_detail_buttons_download1));
		// Contacts replaces the detail view with a panel of two contacts, and cancel brings the
		// detail view back.
		dialog.findViewById(R.id.contact_action).performClick();
		ViewGroup contacts = (ViewGroup) dialog.findViewById(R.id.contacts_root);
		Host.waitFor(() -> contacts.getChildCount() == 2);
		assertEquals(View.VISIBLE, visibility(dialog, R.id.contact_panel));
		assertEquals(View.GONE, visibility(dialog, R.id.detail_view));
		dialog.findViewById(R.id.cantacts_cancel).performClick();
		assertEquals(View.GONE, visibility(dialog, R.id.contact_panel));
		assertEquals(View.VISIBLE, visibility(dialog, R.id.detail_view));

		// View closes the pop-up and starts the PDF reader.
		dialog.findViewById(R.id.view_action).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(PdfReaderActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// Library pop-ups mail through email_link_2, not through the Search pop-up's email_link.
		popup(list, "Bank outlook").findViewById(R.id.email_link_2).performClick();
		assertEquals(Intent.ACTION_CHOOSER, started());

		// Delete empties the model and the list, and the placeholder image then shows.
		popup(list, "Bank outlook").findViewById(R.id.delete_action).performClick();
		assertTrue(Host.model().getLocalItems().isEmpty());
		assertEquals(0, list.getAdapter().getCount());
		ImageView placeholder = (ImageView) library.findViewById(R.id.download_placeholder);
		assertEquals(View.VISIBLE, placeholder.getVisibility());
		assertEquals(R.drawable.no_content_placeholder_port, shadowOf(placeholder.getDrawable()).getCreatedFromResId());

		// After the delete a second download works, and a video's pop-up shows its length in the
		// format asserted.
		ListView videos = (ListView) download("Health technology").findViewById(R.id.download_results);
		assertEquals("Video length :  2:05 mins",
				((TextView) popup(videos, "Health technology").findViewById(R.id.detail_video_length)).getText().toString());
	}
}

/*
 * Exercises the item detail screen reached from Search or My Library, the My Library tab, and
 * Model's local-item bookkeeping. Each test starts the launcher with storage mounted, builds the
 * Search tab and waits for its eight results; screens the app opens are then built with
 * Host.follow from the last started intent. The download helper runs the user's path, opening a
 * search row, pressing download and waiting for the detail screen to finish, and the last tests
 * read download.cache back by building a new Model on the same application.
 */
package com.ey.apps.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ey.apps.android.model.Model;
import com.ey.apps.android.model.SearchItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Item detail on phones and the My Library tab. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private MainActivity main;
	private SearchActivity search;

	@Before
	public void startWithStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Host.startMain();
		search = Host.tab(main, 1);
		Host.waitFor(() -> Host.model().getSearchResultAdapter().getCount() == 8);
	}


	/** Taps the row with this title. */
	static void open(ListView list, String title) {
		// Finds the row by title through the adapter, builds that row's view and clicks it with
		// position and id both i; no match throws with the title.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((SearchItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private DetailActivity detailFromSearch(String title) {
		open((ListView) search.findViewById(R.id.search_results), title);
		return Host.follow();
	}

	/** Downloads an item through its detail screen, as a user does. */
	private SearchItem download(String title) {
		DetailActivity detail = detailFromSearch(title);
		// Taken before the download starts, as the item the detail screen was opened for.
		SearchItem item = (SearchItem) Host.model().getCurrentSearchItem();
		detail.findViewById(R.id.downlaod_action).performClick();
		// The detail screen finishes only once the download has completed and the launcher has
		// moved to My Library.
		Host.waitFor(() -> detail.isFinishing());
		return item;
	}

	private DownloadActivity library() {
		// Built anew from the tab intent on each call, so its list reflects the library at that
		// moment.
		return Host.tab(main, 2);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * getNextStartedActivity takes the intent off Robolectric's queue, so each call returns the
	 * next one started after the last call.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void detailFromSearchShowsTheItemAndDownloadsIntoMyLibrary() {
		DetailActivity detail = detailFromSearch("Health technology");
		assertEquals("Health technology", text(detail, R.id.detail_title));
		assertEquals("Hospital leaders talk about digital records.", text(detail, R.id.detail_description));
		assertTrue(text(detail, R.id.detail_size).startsWith("Published : "));
		assertEquals("File size : 4 KB", text(detail, R.id.detail_tag));
		assertEquals("File type : Video", text(detail, R.id.detail_file_type));
		assertEquals("Video length :  2:05 mins", text(detail, R.id.detail_video_length));
		// Share stays hidden when the detail comes from search; email_link sends the item instead.
		assertEquals(View.GONE, detail.findViewById(R.id.share_action).getVisibility());

		detail.findViewById(R.id.email_link).performClick();
		assertEquals(Intent.ACTION_CHOOSER, started().getAction());

		detail.findViewById(R.id.downlaod_action).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.downlaod_panel).getVisibility());
		Host.waitFor(() -> detail.isFinishing());
		assertEquals(2, main.getTabHost().getCurrentTab());
		ListView list = (ListView) library().findViewById(R.id.download_results);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Health technology", ((SearchItem) list.getAdapter().getItem(0)).getTitle());

		DetailActivity again = detailFromSearch("Health technology");
		// Once the item is in the library, a new detail screen for it keeps download disabled.
		assertFalse(again.findViewById(R.id.downlaod_action).isEnabled());
	}

	@Test
	public void cancelStopsTheDetailDownload() {
		DetailActivity detail = detailFromSearch("Tax guide");
		SearchItem item = (SearchItem) Host.model().getCurrentSearchItem();
		detail.findViewById(R.id.downlaod_action).performClick();
		detail.findViewById(R.id.downlaod_cancel).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.downlaod_panel).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.search_item_detail_buttons).getVisibility());
		// Cancel hides the panel and brings the buttons back at once while the detail screen stays
		// open; the file and status are cleared later, hence the wait.
		Host.waitFor(() -> !Host.model().getLocalPath(item).exists() && item.getLocalStatus() == 0);
		assertFalse(detail.isFinishing());
		assertTrue(Host.model().getLocalItems().isEmpty());
	}

	@Test
	public void aFailedDetailDownloadLeavesNothingAndMayBeTriedAgain() {
		DetailActivity detail = detailFromSearch("Tax guide");
		SearchItem item = (SearchItem) Host.model().getCurrentSearchItem();
		// A file name the server lacks makes the download fail; nothing may be kept and the screen
		// stays open for another try.
		item.setFilename("missing.pdf");
		detail.findViewById(R.id.downlaod_action).performClick();
		Host.waitFor(() -> detail.findViewById(R.id.downlaod_panel).getVisibility() == View.GONE);
		assertFalse(detail.isFinishing());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.search_item_detail_buttons).getVisibility());
		assertFalse(Host.model().getLocalItems().containsKey(item.getId()));
		assertFalse(Host.model().getLocalPath(item).exists());

		item.setFilename("tax-guide.pdf");
		detail.findViewById(R.id.downlaod_action).performClick();
		Host.waitFor(() -> detail.isFinishing());
		assertTrue(Host.model().getLocalPath(item).exists());
	}

	@Test
	public void detailFromMyLibrarySharesListsContactsAndOpensTheFile() {
		SearchItem pdf = download("Bank outlook");
		download("Grid talk");
		DownloadActivity library = library();
		ListView list = (ListView) library.findViewById(R.id.download_results);

		open(list, "Bank outlook");
		DetailActivity detail = Host.follow();
		// From My Library the download button is gone and share takes its place.
		assertEquals(View.GONE, detail.findViewById(R.id.downlaod_action).getVisibility());
		detail.findViewById(R.id.share_action).performClick();
		assertEquals(Intent.ACTION_CHOOSER, started().getAction());

		detail.findViewById(R.id.contact_action).performClick();
		ViewGroup contacts = (ViewGroup) detail.findViewById(R.id.contacts_root);
		// Contacts arrive after the tap, so the wait is for two rows to be added.
		Host.waitFor(() -> contacts.getChildCount() == 2);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.contact_panel).getVisibility());
		View first = contacts.getChildAt(0);
		assertEquals("Ann Lee", ((TextView) first.findViewById(R.id.contact_name)).getText().toString());
		first.findViewById(R.id.contact_call).performClick();
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:+61 2 5550 0101"), dial.getData());
		first.findViewById(R.id.contact_email).performClick();
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "ann.lee@brightline.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// The preview of a PDF item opens PdfReaderActivity on the local file's URI, while the
		// video item below opens an ACTION_VIEW for video/mp4.
		detail.findViewById(R.id.detail_preview).performClick();
		Intent reader = started();
		assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(Uri.fromFile(Host.model().getLocalPath(pdf)), reader.getData());

		open(list, "Grid talk");
		Host.follow().findViewById(R.id.detail_preview).performClick();
		Intent video = started();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/mp4", video.getType());
	}

	@Test
	public void archiveAndDeleteMoveItemsAndTheTogglesSwitchLists() {
		SearchItem kept = download("Energy prices");
		SearchItem deleted = download("Care costs");
		DownloadActivity library = library();
		ListView list = (ListView) library.findViewById(R.id.download_results);
		assertEquals(2, list.getAdapter().getCount());

		// No item is archived yet, so the archive toggle shows an empty list and a toast, and the
		// download toggle brings the two items back.
		library.findViewById(R.id.my_archive).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(library.getString(R.string.no_archive), ShadowToast.getTextOfLatestToast());
		library.findViewById(R.id.my_download).performClick();

		open(list, "Energy prices");
		DetailActivity detail = Host.follow();
		detail.findViewById(R.id.archive_action).performClick();
		// Archiving closes the detail screen, marks the item STATUS_ARCHIVE and switches the
		// library to the archive list, where the item shows.
		assertTrue(detail.isFinishing());
		assertEquals(Model.STATUS_ARCHIVE, kept.getLocalStatus());
		assertTrue(((android.widget.ToggleButton) library.findViewById(R.id.my_archive)).isChecked());
		assertEquals("Energy prices", ((SearchItem) list.getAdapter().getItem(0)).getTitle());
		library.findViewById(R.id.my_download).performClick();
		assertEquals(1, list.getAdapter().getCount());

		File file = Host.model().getLocalPath(deleted);
		assertTrue(file.exists());
		open(list, "Care costs");
		// Deleting removes both the local file and the library entry.
		Host.follow().findViewById(R.id.delete_action).performClick();
		assertFalse(file.exists());
		assertFalse(Host.model().getLocalItems().containsKey(deleted.getId()));

		// The library is kept in download.cache: a new start reads the archived item back.
		Model restarted = new Model(RuntimeEnvironment.getApplication());
		assertEquals(1, restarted.getLocalSearchItemsByType(Model.STATUS_ARCHIVE).size());
		assertEquals(0, restarted.getLocalSearchItemsByType(Model.STATUS_DOWNLOAD).size());
	}

	@Test
	public void emptyLibraryShowsThePlaceholder() {
		ImageView placeholder = (ImageView) library().findViewById(R.id.download_placeholder);
		assertEquals(View.VISIBLE, placeholder.getVisibility());
		// The placeholder must come from no_content_placeholder when nothing is downloaded.
		assertEquals(R.drawable.no_content_placeholder, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void localStatusesActAsBitMasks() {
		Model model = new Model(RuntimeEnvironment.getApplication());
		SearchItem a = item("1"), b = item("2");
		model.appendLocalItem(a);
		// Appending marks an item STATUS_DOWNLOAD; after a is archived, STATUS_POOL matches only
		// b, STATUS_ARCHIVE only a, and STATUS_LOCAL both, which is how the statuses act as masks.
		model.appendLocalItem(b);
		assertEquals(Model.STATUS_DOWNLOAD, a.getLocalStatus());
		assertTrue(model.archiveLocalItem(a));
		// Archiving an item that is already archived reports false.
		assertFalse(model.archiveLocalItem(a));
		assertEquals(1, model.getLocalSearchItemsByType(Model.STATUS_POOL).size());
		assertEquals(1, model.getLocalSearchItemsByType(Model.STATUS_ARCHIVE).size());
		assertEquals(2, model.getLocalSearchItemsByType(Model.STATUS_LOCAL).size());
		model.removeLocalItem(b);
		// Removal clears the status to 0 and leaves only the archived a.
		assertEquals(0, b.getLocalStatus());
		assertEquals(1, model.getLocalSearchItemsByType(Model.STATUS_ALL).size());

		// Archived through another copy of the item, as a search result is: the file keeps it.
		model.appendLocalItem(item("3"));
		SearchItem copy = item("3");
		copy.setLocalStatus(Model.STATUS_DOWNLOAD);
		// The copy only shares id 3 with the stored item, yet a fresh Model reads two archived
		// items, a and item 3, from the file.
		assertTrue(model.archiveLocalItem(copy));
		assertEquals(2, new Model(RuntimeEnvironment.getApplication()).getLocalSearchItemsByType(Model.STATUS_ARCHIVE).size());
	}

	@Test
	public void pdfFilenamesAreAskedForAsZip() {
		SearchItem pdf = item("1");
		assertEquals("x.zip", pdf.getFilename());
		pdf.setFilename("X.PDF");
		assertEquals("X.PDF", pdf.getFilename());
		SearchItem video = item("2");
		video.setFileType("Video");
		video.setFilename("x.pdf");
		assertEquals("x.pdf", video.getFilename());
	}

	private static SearchItem item(String id) {
		SearchItem item = new SearchItem();
		item.setId(id);
		item.setFileType("PDF");
		item.setFilename("x.pdf");
		// A directory per id keeps the items' local paths apart.
		item.setDir("d" + id);
		return item;
	}
}

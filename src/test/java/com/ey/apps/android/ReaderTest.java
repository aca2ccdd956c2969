/*
 * Tests PdfReaderActivity on a downloaded PDF item: paging, zoom and pan gestures, notes and the
 * file that keeps them, page bounds, a new intent and a damaged zip. Setup walks the whole user
 * path, from search row to detail, download, My Library, its detail screen and the preview button,
 * then keeps the zip named by the reader's intent. Notes go to notes.bin in the zip's directory,
 * so a second reader built on the same intent reads what the first one wrote.
 */
package com.ey.apps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The PDF reader on a downloaded item, opened from My Library. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	private PdfReaderActivity reader;
	private File zip;
	private long time;

	@Before
	public void downloadAndOpenAPdf() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Host.startMain();
		ListView results = (ListView) Host.<SearchActivity>tab(main, 1).findViewById(R.id.search_results);
		Host.waitFor(() -> results.getAdapter().getCount() == 8);
		LibraryTest.open(results, "Bank outlook");
		DetailActivity detail = Host.follow();
		detail.findViewById(R.id.downlaod_action).performClick();
		Host.waitFor(() -> detail.isFinishing());
		LibraryTest.open((ListView) Host.<DownloadActivity>tab(main, 2).findViewById(R.id.download_results), "Bank outlook");
		Host.<DetailActivity>follow().findViewById(R.id.detail_preview).performClick();
		reader = Host.follow();
		zip = new File(reader.getIntent().getData().getPath());
		// The page image appears after the reader has loaded it, so the tests start only once the
		// view has a drawable.
		Host.waitFor(() -> content().getDrawable() != null);
	}

	private ImageView content() {
		return (ImageView) reader.findViewById(R.id.pdf_content);
	}

	private String page() {
		return ((TextView) reader.findViewById(R.id.page_num)).getText().toString();
	}

	private float[] matrix() {
		float[] values = new float[9];
		content().getImageMatrix().getValues(values);
		return values;
	}

	/** Sends a touch with one pointer per x, y pair, the given number of milliseconds on. */
	private void touch(int action, long after, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Each gesture restarts the clock on ACTION_DOWN, so later events share its down time and
		// after counts from it.
		if (action == MotionEvent.ACTION_DOWN)
			time = SystemClock.uptimeMillis();
		// The arguments after the coordinates are meta and button state 0, x and y precision 1,
		// then device, edge flags, source and flags all 0.
		content().dispatchTouchEvent(MotionEvent.obtain(time, time + after, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Opens the note dialog for the page, types text (unless null) and presses the button. */
	private void note(String text, int button) {
		reader.findViewById(R.id.pdf_add_note).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) dialog.findViewById(R.id.note_text)).setText(text);
		dialog.getButton(button).performClick();
		Host.waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void pagesTurnWithButtonsSeekBarAndFlingAndThePageZoomsAndPans() {
		assertEquals("1", page());
		assertEquals("3", ((TextView) reader.findViewById(R.id.total_num)).getText().toString());
		// The scale the page gets when it first fits, the reference for the zoom checks.
		float fit = matrix()[Matrix.MSCALE_X];

		reader.findViewById(R.id.pdf_right_button).performClick();
		assertEquals("2", page());
		reader.findViewById(R.id.pdf_left_button).performClick();
		assertEquals("1", page());

		SeekBar seek = (SeekBar) reader.findViewById(R.id.seek_bar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seek);
		// Progress 2 selects the third page, shown as 3.
		listener.onProgressChanged(seek, 2, true);
		listener.onStopTrackingTouch(seek);
		assertEquals("3", page());

		int width = reader.getResources().getDisplayMetrics().widthPixels;
		// A drag from 10% to 90% of the screen width flings back one page, from 3 to 2.
		touch(MotionEvent.ACTION_DOWN, 0, width * 0.1f, 200);
		touch(MotionEvent.ACTION_MOVE, 10, width * 0.5f, 200);
		touch(MotionEvent.ACTION_UP, 20, width * 0.9f, 200);
		assertEquals("2", page());

		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		// The pointer index 1 is shifted into the action so the second finger goes down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 200, 50, 50, 250, 250);
		// The fingers start about 141.4 pixels apart and end about 282.8 apart, so the scale
		// doubles from the fitted one.
		assertEquals(2 * fit, matrix()[Matrix.MSCALE_X], 0.01f);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 50, 50, 250, 250);
		touch(MotionEvent.ACTION_UP, 310, 50, 50);

		float x = matrix()[Matrix.MTRANS_X];
		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 150, 130);
		// A one-finger drag from x 100 to 150 moves the image 50 pixels right.
		assertEquals(x + 50, matrix()[Matrix.MTRANS_X], 0.01f);
		touch(MotionEvent.ACTION_UP, 300, 150, 130);

		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(MotionEvent.ACTION_UP, 50, 100, 100);
		touch(MotionEvent.ACTION_DOWN, 150, 100, 100);
		touch(MotionEvent.ACTION_UP, 200, 100, 100);
		// Two taps at one point within 200 ms bring back the fitted scale and zero x offset, and
		// the page stays 2.
		assertEquals(fit, matrix()[Matrix.MSCALE_X], 0.01f);
		assertEquals(0f, matrix()[Matrix.MTRANS_X], 0.01f);
		assertEquals("2", page());
	}

	@Test
	public void notesAreAddedEditedListedAndKeptBesideTheFile() {
		note("Key figures", DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(zip.getParentFile(), "notes.bin").exists());
		reader.findViewById(R.id.pdf_add_note).performClick();
		// Reopening the dialog on the same page shows the saved text, so saving again edits rather
		// than adds.
		assertEquals("Key figures", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.note_text)).getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		note("Key figures, checked", DialogInterface.BUTTON_POSITIVE);
		reader.findViewById(R.id.pdf_right_button).performClick();
		reader.findViewById(R.id.pdf_right_button).performClick();
		note("Summary", DialogInterface.BUTTON_POSITIVE);
		reader.findViewById(R.id.pdf_left_button).performClick();
		note("Remove me", DialogInterface.BUTTON_POSITIVE);
		// Saving empty text drops the page's note, so only the notes on pages 1 and 3 remain.
		note("", DialogInterface.BUTTON_POSITIVE);

		reader.findViewById(R.id.pdf_view_notes).performClick();
		ViewGroup rows = (ViewGroup) reader.findViewById(R.id.notes_root);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.view_notes).getVisibility());
		assertEquals(2, rows.getChildCount());
		assertEquals("Page 1", ((TextView) rows.getChildAt(0).findViewById(R.id.note_goto)).getText().toString());
		assertEquals("Key figures, checked", ((TextView) rows.getChildAt(0).findViewById(R.id.note_text)).getText().toString());
		rows.getChildAt(1).findViewById(R.id.note_goto).performClick();
		// Going to a note's page also hides the list.
		assertEquals("3", page());
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.view_notes).getVisibility());

		// The neutral button removes the note on the current page, page 3, leaving one.
		note(null, DialogInterface.BUTTON_NEUTRAL);
		reader.findViewById(R.id.pdf_view_notes).performClick();
		assertEquals(1, rows.getChildCount());
		rows.getChildAt(0).findViewById(R.id.note_delete).performClick();
		assertEquals(0, rows.getChildCount());
		reader.findViewById(R.id.notes_cancel).performClick();
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.view_notes).getVisibility());

		note("Read again", DialogInterface.BUTTON_POSITIVE);
		PdfReaderActivity again = Robolectric.buildActivity(PdfReaderActivity.class, reader.getIntent()).setup().get();
		// getNote takes a zero-based page, so 2 is page 3, read back from notes.bin by a new
		// reader.
		assertEquals("Read again", again.getNote(2));
		assertEquals(1, again.getNotes().size());
	}

	@Test
	public void pageBoundsHoldAndTheNotesFileTakesOnlyNotes() throws Exception {
		// With three pages the offsets run from 0 to 2: 3 and -1 are refused, and moving past
		// either end fails.
		assertFalse(reader.moveToPreviousPage());
		assertFalse(reader.setPageOffset(3));
		assertFalse(reader.setPageOffset(-1));
		assertTrue(reader.setPageOffset(2));
		assertFalse(reader.moveToNextPage());

		// A NoteRecord, a Date and a null written by hand; the new reader keeps only the record.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(zip.getParentFile(), "notes.bin")));
		out.writeObject(new PdfReaderActivity.NoteRecord(0, "kept"));
		out.writeObject(new Date());
		out.writeObject(null);
		out.close();
		PdfReaderActivity other = Robolectric.buildActivity(PdfReaderActivity.class, reader.getIntent()).setup().get();
		assertEquals("kept", other.getNote(0));
		assertEquals(1, other.getNotes().size());
	}

	@Test
	public void aNewDocumentOpensOnItsOwnPagesAndNotes() throws Exception {
		// A one-page zip in a sibling directory, its entry named like the downloaded zip's pages,
		// name/name-0.png.
		File other = new File(zip.getParentFile().getParentFile(), "9/short.zip");
		other.getParentFile().mkdirs();
		try (ZipFile book = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(other))) {
			out.putNextEntry(new ZipEntry("short/short-0.png"));
			book.getInputStream(book.getEntry("bank-outlook/bank-outlook-0.png")).transferTo(out);
		}
		ActivityController<PdfReaderActivity> controller = Robolectric.buildActivity(PdfReaderActivity.class,
				reader.getIntent()).setup();
		reader = controller.get();
		reader.addNotes(0, "First page");
		reader.setPageOffset(2);
		// Delivering the new file through onNewIntent resets the page to 1 of 1 and shows the new
		// directory's notes, where page 0 has none.
		controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other))).resume();
		assertEquals("1", page());
		assertEquals("1", ((TextView) reader.findViewById(R.id.total_num)).getText().toString());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", reader.getNote(0));
	}

	@Test
	public void aZipWithoutPagesShowsTheDamagedDialog() throws Exception {
		File bad = new File(zip.getParentFile(), "bad.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad));
		// The only entry does not follow the name/name-N.png layout, so the reader finds no pages
		// and shows the damaged-file dialog.
		out.putNextEntry(new ZipEntry("other/page.png"));
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		Robolectric.buildActivity(PdfReaderActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad))).setup();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(reader.getString(R.string.zipFileDamage),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

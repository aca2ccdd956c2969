/*
 * Drives the Featured tab's cover flow with touch events and reads its frames back as pixels,
 * checking the focused title, the download, cancel and share paths of a flipped cover, and the
 * image cache. Setup starts the launcher through Host, builds the Featured tab activity from its
 * tab intent, waits for the first title, then hands the cover flow a FramedHolder so every frame
 * lands in one bitmap. Waits go through Host.waitFor, which idles the main looper while the app's
 * own threads run.
 */
package com.ey.apps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ey.apps.android.cache.FileCache;
import com.ey.apps.android.cache.ImageCache;
import com.ey.apps.android.model.Model;
import com.ey.apps.android.model.SearchItem;
import com.ey.apps.android.widget.coverflow.CoverFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Native graphics make drawing into a Bitmap produce real pixels, which every getPixel check on
 * holder.screen depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeaturedTest {
	/** The host's surface: Robolectric's fake holder has no frame and no canvas. */
	static class FramedHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Same 480 by 400 size as getSurfaceFrame, so touch coordinates are pixel coordinates: the
		 * centre tap at (240, 184) is also the pixel the tests read.
		 */
		final Bitmap screen = Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888);
		/** One permit a frame; a test drains them to hold an animation before its next frame. */
		final Semaphore frames = new Semaphore(Integer.MAX_VALUE);
		/**
		 * Held from lockCanvas to unlockCanvasAndPost so two drawing threads never paint the
		 * bitmap at once; a ReentrantLock must be released by the thread that took it, so a frame
		 * is posted on the thread that locked it.
		 */
		private final ReentrantLock lock = new ReentrantLock();

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, 480, 400);
		}

		@Override
		public Canvas lockCanvas() {
			// The permit is taken before the lock, so with the permits drained the drawing thread
			// stops here with nothing half drawn.
			frames.acquireUninterruptibly();
			lock.lock();
			return new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			lock.unlock();
		}
	}

	private MainActivity main;
	private FeaturedActivity featured;
	private CoverFlow coverFlow;
	private TextView title;
	private final FramedHolder holder = new FramedHolder();

	@Before
	public void openTheFeaturedTab() {
		// selectedIndex is static in CoverFlow and outlives a test, so it is reset to -1 to give
		// every test the same starting selection.
		ReflectionHelpers.setStaticField(CoverFlow.class, "selectedIndex", -1);
		main = Host.startMain();
		featured = Host.tab(main, 0);
		coverFlow = (CoverFlow) featured.findViewById(R.id.coverflow);
		title = (TextView) featured.findViewById(R.id.textview_title);
		Host.waitFor(() -> title.getText().length() > 0);
		// The surface callback is called by hand with the framed holder, once the first title
		// shows, so the cover flow's frames go into holder.screen.
		coverFlow.surfaceCreated(holder);
	}

	/**
	 * Down and up at one point 50 ms apart with no move, so the cover flow sees a tap rather than
	 * a drag.
	 */
	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		coverFlow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		coverFlow.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void fling(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		coverFlow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		coverFlow.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		coverFlow.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	/**
	 * Counts live threads whose class ends in CoverFlow$AnimationThread; a finished thread drops
	 * out of getAllStackTraces, so zero means no slide runs.
	 */
	private static long animations() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("CoverFlow$AnimationThread")).count();
	}

	private boolean animating() {
		return (Boolean) ReflectionHelpers.getField(coverFlow, "animating");
	}

	/**
	 * The centre tap flips the focused cover; the wait ends when the centre pixel takes the
	 * expected colour and the animating flag is clear, so later taps reach the flipped panel.
	 */
	private void flip() {
		tap(240, 184);
		Host.waitFor(() -> holder.screen.getPixel(240, 184) == 0xFF1A237E && !animating());
	}

	private SearchItem focused() {
		for (SearchItem item : Host.model().getFeaturedItems())
			if (item.getTitle().contentEquals(title.getText()))
				return item;
		throw new AssertionError("no focused item");
	}

	@Test
	public void showsTheFeaturedItemsAndTheFocusFollowsTapsAndFlings() {
		assertEquals(4, Host.model().getFeaturedItems().size());
		assertEquals("Health technology", title.getText().toString());
		assertEquals("Hospital leaders talk about digital records.",
				((TextView) featured.findViewById(R.id.textview_body)).getText().toString());

		tap(450, 20);
		Host.waitFor(() -> title.getText().toString().equals("Care costs"));

		fling(100, 400);
		Host.waitFor(() -> title.getText().toString().equals("Health technology"));

		// A fling while the slide runs is dropped: one animation runs, held before its next frame.
		Host.waitFor(() -> animations() == 0);
		// With no permits, the animation from the next fling blocks in lockCanvas before its first
		// frame and is still running when the second fling arrives.
		holder.frames.drainPermits();
		fling(100, 400);
		fling(100, 400);
		assertEquals(1, animations());
		holder.frames.release(1 << 30);
		Host.waitFor(() -> !animating());
		// Only the first held fling moved the focus, from Health technology to Energy prices.
		assertEquals("Energy prices", title.getText().toString());

		// A reload with fewer items than the kept selection selects the middle one.
		Host.model().getFeaturedItems().subList(1, 4).clear();
		featured.initCoverFlow();
		assertEquals("Bank outlook", title.getText().toString());
	}

	@Test
	public void previewsFromTheServerReplaceThePlaceholder() {
		ImageCache cache = Global.getInstance().getImageCache();
		Host.waitFor(() -> {
			for (SearchItem item : Host.model().getFeaturedItems())
				if (cache.getImage(item.getPreviewImageURL()) == null)
					return false;
			return true;
		});
		// The focused cover is drawn in its preview's colour, not the placeholder's. The cover takes
		// the preview just after the cache holds it, so the frame is drawn until it shows.
		Host.waitFor(() -> {
			coverFlow.manualRefresh();
			return holder.screen.getPixel(240, 184) == 0xFF1565C0;
		});
	}

	@Test
	public void flippedItemDownloadsIntoMyLibraryAndSaysSoOnASecondTap() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SearchItem item = focused();
		flip();
		// (200, 300) is the download button on the flipped panel; share at (280, 300) is used
		// further down.
		tap(200, 300);
		View panel = featured.findViewById(R.id.downlaod_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// A finished download switches the launcher to My Library, tab 2, and hides the panel.
		Host.waitFor(() -> main.getTabHost().getCurrentTab() == 2);
		assertEquals(View.GONE, panel.getVisibility());
		File file = Host.model().getLocalPath(item);
		assertTrue(file.getPath().endsWith("health-tech.mp4"));
		assertEquals(new File("stubs/cms/files/media3/health-tech.mp4").length(), file.length());
		assertTrue(new File(featured.getFilesDir(), Model.DOWNLOAD_LIST_FILENAME).length() > 0);
		assertEquals(Model.STATUS_DOWNLOAD, Host.model().getLocalItems().get(item.getId()).getLocalStatus());

		tap(200, 300);
		assertEquals("This video has already been downloaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedDownloadLeavesNothingAndTheNextTapDownloads() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SearchItem item = focused();
		String filename = item.getFilename();
		item.setFilename("missing.mp4");
		flip();
		tap(200, 300);
		View panel = featured.findViewById(R.id.downlaod_panel);
		// After the failure the panel hides, the cover flow takes touches again, no library entry
		// remains and the launcher stays on tab 0.
		Host.waitFor(() -> panel.getVisibility() == View.GONE);
		assertTrue(coverFlow.isEnabled());
		assertFalse(Host.model().getLocalItems().containsKey(item.getId()));
		assertEquals(0, main.getTabHost().getCurrentTab());

		item.setFilename(filename);
		tap(200, 300);
		assertEquals(View.VISIBLE, panel.getVisibility());
		Host.waitFor(() -> main.getTabHost().getCurrentTab() == 2);
	}

	@Test
	public void cancelStopsTheDownloadAndDropsTheItem() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SearchItem item = focused();
		flip();
		tap(200, 300);
		featured.findViewById(R.id.downlaod_cancel).performClick();
		assertEquals(View.GONE, featured.findViewById(R.id.downlaod_panel).getVisibility());
		assertTrue(coverFlow.isEnabled());
		// The panel hides at once, but the status reset and the file removal happen later, hence
		// the wait.
		Host.waitFor(() -> item.getLocalStatus() == 0 && !Host.model().getLocalPath(item).exists());
		assertFalse(Host.model().getLocalItems().containsKey(item.getId()));
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void withoutStorageTheDownloadIsRefused() {
		flip();
		// On the details above the buttons, in the panel's lower half: no button.
		tap(200, 235);
		assertNull(ShadowToast.getLatestToast());
		tap(200, 300);
		assertEquals(featured.getString(R.string.sd_not_availble), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, featured.findViewById(R.id.downlaod_panel).getVisibility());
	}

	@Test
	public void shareStartsAnEmailChooserWithTheItem() {
		SearchItem item = focused();
		flip();
		tap(280, 300);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent; its body starts with title, description and link
		// split by blank lines, and startsWith allows more text after.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Recommended reading"));
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith(item.getTitle() + "\n\n" + item.getDescription()
				+ "\n\nClick on the link to view the video: " + item.getUrl()));
	}

	@Test
	public void imageCacheEvictsTheLeastRecentlyUsedAndCapsFetchesAtOnce() throws Exception {
		File dir = new File(featured.getCacheDir(), "images");
		dir.mkdirs();
		// Four 1000 by 1000 RGB_565 bitmaps of 2,000,000 bytes each are loaded one by one; k0 is
		// read again after k2 loads, so once k3 loads the least recently used is k1, which is gone
		// while k0 and k2 stay.
		FileCache files = new FileCache(dir);
		for (int i = 0; i < 4; i++)
			files.saveBitmap("k" + i, Bitmap.createBitmap(1000, 1000, Bitmap.Config.RGB_565));
		ImageCache cache = new ImageCache(featured, files);
		for (int i = 0; i < 4; i++) {
			final String key = "k" + i;
			cache.retrieveImage(key, null);
			Host.waitFor(() -> cache.getImage(key) != null);
			if (i == 2)
				cache.getImage("k0");
		}
		assertNull(cache.getImage("k1"));
		assertTrue(cache.getImage("k0") != null && cache.getImage("k2") != null);

		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger started = new AtomicInteger();
		// Ten fetches for absent keys each run a callback that blocks on the latch, keeping all
		// ten in flight until release.
		for (int i = 0; i < 10; i++)
			cache.retrieveImage("missing" + i, () -> {
				started.incrementAndGet();
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
		Host.waitFor(() -> started.get() == 10);
		AtomicInteger late = new AtomicInteger();
		// An eleventh key and a repeat of an in-flight key, asked while all ten are busy; neither
		// callback may run, even 200 ms after the ten are freed.
		cache.retrieveImage("missing10", late::incrementAndGet);
		cache.retrieveImage("missing0", late::incrementAndGet);
		release.countDown();
		Thread.sleep(200);
		assertEquals(0, late.get());
		// Asked again once the slots are free, missing10 is fetched and its callback runs once.
		cache.retrieveImage("missing10", late::incrementAndGet);
		Host.waitFor(() -> late.get() == 1);
	}
}

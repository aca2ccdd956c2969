package com.ey.apps.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import cms.CmsServer;

import com.ey.apps.android.model.Model;

/**
 * The host's part for tests and the start: the CMS stand-in with the setting pointed at it, the
 * tab activities that Robolectric's TabHost does not start, and waits for the app's threads.
 */
final class Host {
	/** The launcher's tab tags, in tab order. */
	static final String[] TABS = { "featured", "search", "mylibrary", "settings" };

	private static CmsServer cms;
	private static ActivityController<MainActivity> main;

	private Host() {
	}

	/** Starts the stand-in once; call it before the app first talks to the server. */
	static synchronized CmsServer cms() {
		if (cms == null) {
			try {
				cms = CmsServer.start(new File("stubs/cms"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			System.setProperty("cms.url", cms.baseUrl());
		}
		return cms;
	}

	static MainActivity startMain() {
		cms();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	static Model model() {
		return Global.getInstance().getModel();
	}

	/** Brings the launcher back to the front, as when a screen on top of it closes. */
	static void resumeMain() {
		main.pause().resume();
	}

	/** Builds the activity of the given tab from the tab's intent, as the platform would. */
	static <T extends Activity> T tab(MainActivity main, int index) {
		TabHost tabHost = main.getTabHost();
		ShadowTabHost host = shadowOf(tabHost);
		TabHost.TabSpec spec = host.getSpecByTag(TABS[index]);
		Intent intent = shadowOf(spec).getContentAsIntent();
		return build(intent.getComponent(), intent);
	}

	/** Builds the activity that the app last started, resolving an action as the platform does. */
	static <T extends Activity> T follow() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return build(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()), intent);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T build(ComponentName component, Intent intent) {
		try {
			return (T) Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(component.getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds; the app's threads work meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}

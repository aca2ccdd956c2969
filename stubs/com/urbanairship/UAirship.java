// Stand-in for the push SDK's entry point (an outside push service that can't be had here). It
// keeps the application so that the push manager can store the install's push id.
package com.urbanairship;

import android.app.Application;

public final class UAirship {
	private static Application application;

	private UAirship() {
	}

	public static void takeOff(Application app) {
		application = app;
	}

	public static Application getApplication() {
		return application;
	}
}

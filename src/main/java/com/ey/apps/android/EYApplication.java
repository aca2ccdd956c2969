package com.ey.apps.android;

import android.app.Application;
import android.util.Log;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

public class EYApplication extends Application {

	@Override
	public void onCreate() {
		// Any exception is logged at info level and swallowed. Startup continues, and the steps
		// after the failing one are skipped.
		try {
			super.onCreate();

			// Done first so that Global is in place even if push setup below fails.
			Global.init(getApplicationContext());
			// Urban Airship Start
			UAirship.takeOff(this);

			// Gets shared push manager, and sets the received intent.
			PushManager.shared().setIntentReceiver(IntentReceiver.class);

			// Enable push notifications
			PushManager.enablePush();
			Logger.logLevel = Log.VERBOSE;
			PushPreferences prefs = PushManager.shared().getPreferences();
			Log.i("APID", "EY Application onCreate - App APID: "
					+ prefs.getPushId());
			// Urban Airship End
		} catch (Exception e) {
			Log.i("Exception in EYApplication create method ", "" + e);
		}
	}
}

// Stand-in for the push SDK's manager (an outside push service that can't be had here). Enabling
// push gives the install a push id, kept in its own preferences across starts; no message is ever
// pushed, so the app's receiver only gets the intents that a caller sends it.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.UAirship;

import java.util.UUID;

public final class PushManager {
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	static final String PREFS = "com.urbanairship.push";
	static final String KEY_PUSH_ID = "push_id";

	private static final PushManager instance = new PushManager();

	private PushManager() {
	}

	public static PushManager shared() {
		return instance;
	}

	static SharedPreferences store() {
		return UAirship.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void enablePush() {
		SharedPreferences prefs = store();
		if (!prefs.contains(KEY_PUSH_ID)) {
			prefs.edit().putString(KEY_PUSH_ID, UUID.randomUUID().toString()).commit();
		}
	}

	/** Nothing is pushed here, so the receiver is never called by this stand-in. */
	public void setIntentReceiver(Class<?> receiver) {
	}

	public PushPreferences getPreferences() {
		return new PushPreferences();
	}
}

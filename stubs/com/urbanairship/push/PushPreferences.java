// Stand-in for the push SDK's preferences: the push id, null until push is enabled.
package com.urbanairship.push;

public final class PushPreferences {
	PushPreferences() {
	}

	public String getPushId() {
		return PushManager.store().getString(PushManager.KEY_PUSH_ID, null);
	}
}

// Stand-in for the push SDK's log settings: only the level that the app sets.
package com.urbanairship;

public final class Logger {
	public static int logLevel;

	private Logger() {
	}
}

package com.ey.apps.android;

/** Aggregates compile-time constants for the build. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}

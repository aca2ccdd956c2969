/*
 * Holds string constants shared across the app: an empty string, a log tag, a store page link,
 * intent action names for the registration, filter, alert and legal screens, an analytics key, and
 * the event names logged for screen visits, downloads, button clicks and filter changes.
 */
package com.ey.apps.android.utils;

public class Constants {
	public static final String STRING_EMPTY = "";
	public static final String LOG_TAG = "EY Insights";
	public static final String APP_URL = "https://market.android.com/details?id=com.ey.apps.android";
	
	/**
	 * Action strings are compared as plain text, so each value must match exactly wherever it is
	 * matched.
	 */
	public static final String ACTION_REGIST = "com.ey.apps.android.action.PREF_REGIST";
	public static final String ACTION_FILTER = "com.ey.apps.android.action.PREF_FILTER";
	public static final String ACTION_ALERT ="com.ey.apps.android.action.PREF_ALERT";
	public static final String ACTION_LEGAL_STATEMENT = "com.ey.apps.android.action.LEGAL_STATEMENT";
	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	
	// Descriptive Event Names
	public static final String FLURRY_VISIT_ALERTS = "FLURRY_VISIT_ALERTS";
	/**
	 * Each event value equals its constant's name, so a logged event reads the same as the code
	 * that reported it.
	 */
	public static final String FLURRY_VISIT_FEATURED = "FLURRY_VISIT_FEATURED";
	public static final String FLURRY_VISIT_BY_COUNTRY = "FLURRY_VISIT_BY_COUNTRY";
	public static final String FLURRY_VISIT_BY_COUNTRY_SPECIFIC = "FLURRY_VISIT_BY_COUNTRY_SPECIFIC";
	public static final String FLURRY_VISIT_SEARCH = "FLURRY_VISIT_SEARCH";
	public static final String FLURRY_VISIT_MY_LIBRARY = "FLURRY_VISIT_MY_LIBRARY";
	public static final String FLURRY_VISIT_MY_ARCHIVE = "FLURRY_VISIT_MY_ARCHIVE";
	public static final String FLURRY_VISIT_SETTINGS = "FLURRY_VISIT_SETTINGS";
	public static final String FLURRY_VISIT_ABOUT = "FLURRY_VISIT_ABOUT";
	
	/**
	 * Featured downloads are logged under their own names, separate from the general PDF and video
	 * download events.
	 */
	public static final String FLURRY_FEATURED_PDF_DOWNLOADED = "FLURRY_FEATURED_PDF_DOWNLOADED";
	public static final String FLURRY_FEATURED_VIDEOS_DOWNLOADED = "FLURRY_FEATURED_VIDEOS_DOWNLOADED";
	public static final String FLURRY_VIDEO_DOWNLOADED = "FLURRY_VIDEO_DOWNLOADED";
	public static final String FLURRY_PDF_DOWNLOADED = "FLURRY_PDF_DOWNLOADED";
	public static final String FLURRY_SEARCH_EMAIL_BUTTON_CLICKED = "FLURRY_SEARCH_EMAIL_BUTTON_CLICKED";
	public static final String FLURRY_SEARCH_DOWNLOAD_BUTTON_CLICKED = "FLURRY_SEARCH_DOWNLOAD_BUTTON_CLICKED";
	public static final String FLURRY_MY_LIBRARY_DELETE_BUTTON_CLICKED = "FLURRY_MY_LIBRARY_DELETE_BUTTON_CLICKED";
	public static final String FLURRY_MY_LIBRARY_EMAIL_BUTTON_CLICKED = "FLURRY_MY_LIBRARY_EMAIL_BUTTON_CLICKED";
	public static final String FLURRY_MY_LIBRARY_ARCHIVE_BUTTON_CLICKED = "FLURRY_MY_LIBRARY_ARCHIVE_BUTTON_CLICKED";
	public static final String FLURRY_MY_LIBRARY_CONTACTS_BUTTON_CLICKED = "FLURRY_MY_LIBRARY_CONTACTS_BUTTON_CLICKED";
	
	public static final String FLURRY_VISIT_SEARCH_DETAILS = "FLURRY_VISIT_SEARCH_DETAILS";
	public static final String FLURRY_LINK_CLICKED = "FLURRY_LINK_CLICKED";
	
	/**
	 * Setting and resetting the filter are logged as separate events.
	 */
	public static final String FLURRY_USER_SET_FILTER = "FLURRY_USER_SET_FILTER";
	public static final String FLURRY_USER_RESET_FILTER = "FLURRY_USER_RESET_FILTER";
	
}

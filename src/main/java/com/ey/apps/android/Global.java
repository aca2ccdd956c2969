/*
 * Process-wide holder for a single Model, ImageCache and the Context they were built with. init
 * creates them, and getInstance returns null until init runs. Each later call to init replaces the
 * holder with new objects. setOrientation is a separate static helper that activities call in
 * onCreate.
 */
package com.ey.apps.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;

import com.ey.apps.android.cache.ImageCache;
import com.ey.apps.android.model.Model;

public class Global {
	public final static String GLOBAL_PREFS = "GLOBAL_PREFS";
	
	public static void init(Context context){
		instance = new Global(context);
	}
	
	public static Global getInstance(){
		return instance;
	}
	
	private Global(Context context){
		this.context = context;
		this.model = new Model( context );
		this.imageCache = new ImageCache(context, null);
	}
	
	public ImageCache getImageCache() {
		return imageCache;
	}
	
	public Model getModel(){
		return model;
	}
	
	public Context getApplicationContext(){
		return this.context;
	}
	
	/**
	 * Called on new activities to enforce the global orientation policy.
	 * Portrait is enforced for API level 10 and below; newer versions keep
	 * the default orientation.
	 */
	public static void setOrientation(Activity activity) {
		// Build.VERSION.SDK is a string that Integer.valueOf parses. For example, "10" is at most
		// GINGERBREAD_MR1 (10), so portrait is locked, while "11" keeps the default.
		int sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		if (sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	private final Model model;
	private final Context context;
	private static Global instance;
	private ImageCache imageCache;

}

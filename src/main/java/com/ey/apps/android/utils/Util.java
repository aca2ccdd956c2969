package com.ey.apps.android.utils;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class Util {
	
/**
 * Returns the featured article width as a fixed fraction of the shorter screen side.
 */
	public static int getFeaturedArticleWidth(Context c) {
		int result = 0;
		WindowManager pManager = (WindowManager) c
				.getSystemService(Context.WINDOW_SERVICE);
		Display pDisplay = pManager.getDefaultDisplay();
		int screenWidth = Math.min(pDisplay.getWidth(), pDisplay.getHeight());
		// The shorter side keeps the width the same in both orientations. For a 480x800 screen,
		// 480 × 0.44792 = 215.0016, which is truncated to 215.
		result = (int) (screenWidth * 0.44792);

		return result;
	}

}

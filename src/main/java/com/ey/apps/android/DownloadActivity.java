/*
 * Hosts the download tab, which switches between the library and the archive. The activity listens
 * to the model from onCreate to onDestroy, a DownloadController attaches to the views, and each
 * resume sets the model's download type to the library. On a library type change, the listener
 * syncs the two toggles and logs the visit. It then shows a toast for an empty archive or a
 * placeholder image for an empty library.
 */
package com.ey.apps.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ey.apps.android.controller.DownloadController;
import com.ey.apps.android.controller.IController;
import com.ey.apps.android.model.IModel;
import com.ey.apps.android.model.Model;
import com.ey.apps.android.utils.Constants;
import com.flurry.android.FlurryAgent;

/**
 * Download activities tab entrance.
 * 
 */

public class DownloadActivity extends Activity {
	protected ImageView mPlaceHolder;

	/**
	 * Kept in a field so that onDestroy can remove the same object it registered.
	 */
	protected IModel.OnModelChangeListener changeListener = new IModel.OnModelChangeListener() {
		@Override
		public void onChanged(int changeinfo) {
			Model model = Global.getInstance().getModel();
			switch (changeinfo) {
			// A library type change syncs the toggles first. An empty archive then gets a toast and
			// leaves the placeholder as it is. An empty library shows the placeholder, chosen
			// by tablet and orientation. Anything else hides it.
			case Model.CHANGE_LIBRIRYTYPE:
				setTab(model.getDownloadType());
				if (model.getDownloadType() == Model.STATUS_ARCHIVE && (Global.getInstance().getModel().getLocalSearchItemsByType(Model.STATUS_ARCHIVE)).size() == 0) {
					Toast.makeText(getApplicationContext(), R.string.no_archive, Toast.LENGTH_SHORT).show();
				} else if (model.getDownloadType() == Model.STATUS_POOL && (Global.getInstance().getModel().getLocalSearchItemsByType(Model.STATUS_POOL)).size() == 0) {
					if (mPlaceHolder != null) {
						// Tablets pick a landscape or portrait image from the current
						// configuration, and phones use one image.
						if (model.isTablet()) {
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
								mPlaceHolder.setImageResource(R.drawable.no_content_placeholder_land); 
							} else { 
								mPlaceHolder.setImageResource(R.drawable.no_content_placeholder_port); 	
							}							
						} else { 
							mPlaceHolder.setImageResource(R.drawable.no_content_placeholder); 
						}
						mPlaceHolder.setVisibility(View.VISIBLE);
					}
					
				} else if (mPlaceHolder != null) {
					mPlaceHolder.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	private ToggleButton btnDownload = null;
	private ToggleButton btnArchive = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.setOrientation(this);
		setContentView(R.layout.tab_download);
		// The listener is added before the views are looked up below, so the listener and setTab
		// check the view fields for null.
		Global.getInstance().getModel().addModelChangeListerner(changeListener);

		IController c = new DownloadController(Global.getInstance().getModel(), this);
		c.initViewListeners();
		
		mPlaceHolder = (ImageView) findViewById(R.id.download_placeholder);

		btnDownload = (ToggleButton) findViewById(R.id.my_download);
		btnArchive = (ToggleButton) findViewById(R.id.my_archive);
	}

	
	@Override 
	protected void onStart() { 
		super.onStart(); 
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY"); 
	}
	
	@Override 
	public void onStop() { 
		super.onStop(); 
		FlurryAgent.onEndSession(this); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume switches to the library, whichever tab was shown before.
		Global.getInstance().getModel().setDownloadType(Model.STATUS_POOL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Global.getInstance().getModel().removeModelChangeListerner(changeListener);
	}

	/**
	 * Checks only the toggle that matches the type, so the two act as a pair. A type that is
	 * neither unchecks both and logs nothing.
	 */
	private void setTab(int downloadType) {
	
		if(btnDownload != null) 
			btnDownload.setChecked(downloadType == Model.STATUS_POOL);

		if(btnArchive != null)
			btnArchive.setChecked(downloadType == Model.STATUS_ARCHIVE);

		// Analytics events are logged only for the library and the archive.
		if (downloadType == Model.STATUS_POOL) {
			FlurryAgent.logEvent(Constants.FLURRY_VISIT_MY_LIBRARY);
		} else if (downloadType == Model.STATUS_ARCHIVE) {
			FlurryAgent.logEvent(Constants.FLURRY_VISIT_MY_ARCHIVE);
		}
	}
}

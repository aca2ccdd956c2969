/*
 * Shows the model's featured items in a cover-flow widget, lets the user download or share an
 * item, and fills the title and description views with the focused item's text. onCreate registers
 * with the shared model, then either asks it to load featured items or builds the flow at once.
 * When loading ends, the model calls onChanged, which builds the flow. Only one DownloadFileTask
 * runs at a time, held in mTask, and the flow stays disabled while it runs until finished()
 * enables it again. The activity passes itself to each task and registers itself as listener and
 * refresher on the flow and on every item.
 */
package com.ey.apps.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ey.apps.android.controller.DownloadFileTask;
import com.ey.apps.android.model.IModel;
import com.ey.apps.android.model.Model;
import com.ey.apps.android.model.SearchItem;
import com.ey.apps.android.utils.Constants;
import com.ey.apps.android.widget.coverflow.CoverFlow;
import com.ey.apps.android.widget.coverflow.CoverflowItem;
import com.ey.apps.android.widget.coverflow.CoverflowItemListener;
import com.ey.apps.android.widget.coverflow.CoverflowListener;
import com.ey.apps.android.widget.coverflow.FinishListener;
import com.ey.apps.android.widget.coverflow.Refresher;
import com.flurry.android.FlurryAgent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FeaturedActivity extends Activity implements IModel.OnModelChangeListener, CoverflowListener, Refresher, CoverflowItemListener, FinishListener {
	private CoverFlow coverFlow;
	/**
	 * These bitmaps are static, so they are decoded once per process and shared by every instance.
	 * initCoverFlow decodes all five together the first time, using a null defaultBitmap as the
	 * signal.
	 */
	private static Bitmap defaultBitmap = null;
	private static Bitmap bitmapBackPanel = null;
	private static Bitmap downloadIconEnabled;
	private static Bitmap downloadIconDisabled;
	private static Bitmap shareIcon;

	/**
	 * Holds the download in flight. A null value or a task whose status is FINISHED lets the next
	 * download click start a new task.
	 */
	private DownloadFileTask mTask = null;

	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_featured);

		coverFlow = (CoverFlow) findViewById(R.id.coverflow);
		coverFlow.setCoverflowListener(this);

		Model model = Global.getInstance().getModel();
		model.addModelChangeListerner(this);
		// A null or empty list starts a load, and the flow is built later when onChanged gets
		// FEATURED_ARTICLE_DOWNLOADED.
		if (model.getFeaturedItems() == null || model.getFeaturedItems().size() == 0) {
			model.loadFeaturedItems();
		} else
			initCoverFlow();

		Button cancelButton = (Button) findViewById(R.id.downlaod_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A click with no running task does nothing.
				if (mTask != null) {
					mTask.cancel(true);
					// onClick already runs on the UI thread, so runOnUiThread runs this cleanup at
					// once. It enables the flow again, tells the task it was cancelled and drops
					// the reference.
					Runnable r = new Runnable() {
						public void run() {
							finished();
							mTask.onCancelled();
							mTask = null;
						}
					};
					runOnUiThread(r);
				}
			}
		});
	}

	@Override
	public void finished() {
		// Undoes the setEnabled(false) that downloadClicked applies when it starts a task.
		coverFlow.setEnabled(true);
	}
	
	@Override
	public void downloadClicked(SearchItem item) {
		// A null item is ignored.
		if (item != null) {
			// the file is already stored on the device
			if (item.getLocalStatus() == SearchItem.LOCAL_STATUS_DOWNLOAD) {
				// Any type other than a document or a video gets the generic message.
				switch (item.getFileType()) {
					case SearchItem.FILE_TYPE_PDF:
						Toast.makeText(getBaseContext(), "This document has already been downloaded", Toast.LENGTH_SHORT).show();
						break;
					case SearchItem.FILE_TYPE_VIDEO:
						Toast.makeText(getBaseContext(), "This video has already been downloaded", Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(getBaseContext(), "This file has already been downloaded", Toast.LENGTH_SHORT).show();
						break;				
				}
			} else {
				URL url = null;
				if (item != null)
					try {
						// A MalformedURLException leaves url null, so the click is dropped without
						// a message.
						url = Global.getInstance().getModel().getRemoteURL(item);
					} catch (MalformedURLException e) {
					}
				// Without external storage only a toast appears, no task is created and the flow
				// stays enabled.
				if (Global.getInstance().getModel().isExternalStorageAvailble()) {
					// A click while a download is running does nothing, and so does an item whose
					// URL failed to parse. A finished task counts as none.
					if (url != null && (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED)) {
						mTask = new DownloadFileTask(this, false, this);
						mTask.execute(item);
						
						Hashtable<String, String> flurryMap = new Hashtable<String, String>();
						// String.valueOf turns a null title into the text "null", so Hashtable
						// never receives a null value.
						flurryMap.put("title", String.valueOf(item.getTitle()));
						// Only PDF and video downloads are logged. Other types still download but
						// send no event.
						if (item.getFileType() == SearchItem.FILE_TYPE_PDF) {
							FlurryAgent.logEvent(Constants.FLURRY_FEATURED_PDF_DOWNLOADED, flurryMap);
						} else if (item.getFileType() == SearchItem.FILE_TYPE_VIDEO) {
							FlurryAgent.logEvent(Constants.FLURRY_FEATURED_VIDEOS_DOWNLOADED, flurryMap);
						}

						// Stays disabled until finished() runs.
						coverFlow.setEnabled(false);
					}					
				} else
					Toast.makeText(getBaseContext(), R.string.sd_not_availble, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void shareClicked(SearchItem item) {
		// A null item or a malformed remote URL leaves url null, and nothing is sent.
		URL url = null;
		if (item != null)
			try {
				url = Global.getInstance().getModel().getRemoteURL(item);
			} catch (MalformedURLException e) {

			}
		if (url != null) {
			Intent it = new Intent(Intent.ACTION_SEND);
			// Types other than video and PDF get an empty lead-in before the link.
			String actionString = "";
			if (item.getFileType() == SearchItem.FILE_TYPE_VIDEO)
				actionString = "Click on the link to view the video: ";
			else if (item.getFileType() == SearchItem.FILE_TYPE_PDF)
				actionString = "Click on the link to view the article: ";
			it.putExtra(Intent.EXTRA_SUBJECT, "Recommended reading from Brightline Reader");
			// The body is the title, the description, the lead-in joined to item.getUrl(), then a
			// sign-off joined to the app link, with a blank line between each block. The remote
			// URL above only decides whether anything is sent.
			it.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n%s\n\n%s%s\n\n%s%s", item.getTitle(), item.getDescription(), actionString, item.getUrl(), "Sent using the Brightline Reader Android app: ", Constants.APP_URL));
			// The message/rfc822 type narrows the chooser to apps that take email messages.
			it.setType("message/rfc822");
			startActivity( Intent.createChooser(it, "Choose Email Client") );
		}
	}

	@Override
	public void refresh() {
		// Each CoverflowItem calls this through setRefresher, and it redraws the whole flow.
		coverFlow.manualRefresh();
	}

	/**
	 * Builds one CoverflowItem per featured item, in list order, and hands the list to the widget.
	 * With a null or empty list the widget keeps its current items.
	 */
	public void initCoverFlow() {
		List<SearchItem> searchItems = Global.getInstance().getModel().getFeaturedItems();

		if (searchItems != null && searchItems.size() > 0) {
			int ivCount = searchItems.size();
			ArrayList<CoverflowItem> flows = new ArrayList<CoverflowItem>(ivCount);

			if (defaultBitmap == null) {
				defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.featured_placeholder);
				bitmapBackPanel = BitmapFactory.decodeResource(getResources(), R.drawable.featured_backpanel);
				downloadIconEnabled = BitmapFactory.decodeResource(getResources(), R.drawable.ey_download_action_on);
				downloadIconDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.ey_download_action_off);
				shareIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ey_share_on2);
			}

			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Any screen whose longer side is over 1000 pixels counts as a tablet. For example,
			// 1280x800 counts and 854x480 does not.
			boolean isTablet = Math.max(display.getWidth(), display.getHeight()) > 1000;

			for (int i = 0; i < ivCount; ++i) {
				CoverflowItem flow = new CoverflowItem(getBaseContext(), defaultBitmap, bitmapBackPanel, searchItems.get(i), downloadIconEnabled, downloadIconDisabled, shareIcon, isTablet);
				flow.setRefresher(this);
				flow.setListener(this);
				flows.add(flow);
			}

			coverFlow.setItems(flows);
		}
	}

	@Override
	public void focused(int position, final CoverflowItem coverflowItem) {
		// The text update is posted with runOnUiThread, so the views change on the UI thread
		// whichever thread calls focused.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				TextView tvTitle = (TextView) findViewById(R.id.textview_title);
				TextView tvBody = (TextView) findViewById(R.id.textview_body);
				SearchItem item = coverflowItem.getItem();

				tvTitle.setText(item.getTitle());
				tvBody.setText(item.getDescription());
			}
		};

		runOnUiThread(r);

	}

	public void onDestroy() {
		super.onDestroy();
		// The model lives in the Global singleton and outlives this activity, so unregistering
		// stops callbacks into a destroyed screen.
		Global.getInstance().getModel().removeModelChangeListerner(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	protected void onStart() {
		super.onStart();
		// The session starts in onStart and ends in onStop. The visit event is logged on every
		// start, so coming back to the tab counts again.
		FlurryAgent.onStartSession(getApplicationContext(), Constants.FLURRY_KEY);
		
		Hashtable<String, String> flurryMap = new Hashtable<String, String>();
		flurryMap.put("featured page", "visited");
		FlurryAgent.logEvent(Constants.FLURRY_VISIT_FEATURED, flurryMap);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The cover flow is hidden while paused and shown again in onResume.
		coverFlow.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		coverFlow.setVisibility(View.VISIBLE);
	}

	@Override
	public void onChanged(int changeinfo) {
		// Change codes other than these two are ignored. DOWNLOAD_DONE cancels and drops the task
		// so that the next click can start one.
		if (changeinfo == Model.FEATURED_ARTICLE_DOWNLOADED)
			initCoverFlow();
		else if (changeinfo == Model.DOWNLOAD_DONE && mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}
}

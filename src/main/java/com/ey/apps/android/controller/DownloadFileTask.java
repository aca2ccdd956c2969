/*
 * Downloads one SearchItem's remote file to its local path on a background thread and tracks bytes
 * in a ProgressBar. On success it registers the item as local with the global model. The activity
 * constructor can finish the activity and notify a FinishListener; the dialog constructor disables
 * a download button while running and dismisses the dialog when done. onPreExecute shows the
 * progress panel, and onPostExecute either treats a null result as failure through onCancelled or
 * runs the completion steps. The connection and both streams are static fields shared by every
 * instance, so onCancelled and the finally block close whichever download set them last.
 */
package com.ey.apps.android.controller;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ey.apps.android.Global;
import com.ey.apps.android.R;
import com.ey.apps.android.model.SearchItem;
import com.ey.apps.android.utils.Constants;
import com.ey.apps.android.widget.coverflow.FinishListener;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class DownloadFileTask extends AsyncTask<SearchItem, Long, String> {
	
	private Activity mActivity = null;
	private Dialog mDialog = null;
	private ViewGroup mPanel;
	private ViewGroup mButtons = null;
	private ProgressBar mProgressBar;
	private SearchItem item;
	private boolean finishActivityOnComplete;
	private FinishListener listener;
	private Button downloadButton;
	
    /**
     * Finds the panel, buttons and progress bar in the activity's layout and resets progress to 0.
     * downloadButton stays null on this path, and listener may be null.
     */
    public DownloadFileTask(Activity activity, boolean finishAfter, FinishListener listener) {
    	mActivity = activity;
    	mPanel = (ViewGroup) activity.findViewById(R.id.downlaod_panel);
    	mButtons = (ViewGroup) activity.findViewById(R.id.search_item_detail_buttons);
    	
    	mProgressBar = (ProgressBar) activity.findViewById(R.id.downlaod_progress);
    	mProgressBar.setProgress(0);
    	
    	finishActivityOnComplete = finishAfter;
    	this.listener = listener;
	}
    
    /**
     * mButtons and listener stay null here. finishActivityOnComplete is true, but with no activity
     * the only end step is dismissing the dialog.
     */
    public DownloadFileTask(Dialog dialog) {
    	mDialog = dialog;
    	mPanel = (ViewGroup) dialog.findViewById(R.id.downlaod_panel);
    	mProgressBar = (ProgressBar) dialog.findViewById(R.id.downlaod_progress);
    	mProgressBar.setProgress(0);
    	
    	downloadButton = (Button) dialog.findViewById(R.id.downlaod_action);
    	finishActivityOnComplete = true;
    }
    
    static HttpURLConnection conn = null;
    static InputStream in = null;
    static FileOutputStream out = null;

	@Override
	protected String doInBackground(SearchItem... list) {
	    // Only the first item is downloaded; any others passed in are ignored.
	    item = list[0];
		try {
			URL remote = Global.getInstance().getModel().getRemoteURL(item);
			
			int fileSize = 0;
			byte buf[] = new byte[8192];
			int len;
			
			conn = (HttpURLConnection)remote.openConnection();  
			conn.setDoInput(true);
	        conn.connect();
	        // getContentLength returns -1 when the server sends no length. Then any existing file
	        // passes the length check below, because its length is at least 0.
	        fileSize = conn.getContentLength();
	        
	        // Progress is counted in bytes: the maximum is the content length, and each chunk sets
	        // progress to the running byte count.
	        mProgressBar.setMax(fileSize);
	
			File file = Global.getInstance().getModel().getLocalPath(item);
			
			// File.delete removes a directory only when it is empty.
			if (file.isDirectory()) {
				file.delete();
			}
			
			if (file.exists()) {
				// A local file at least as long as the reported size, e.g. 2,000,000 bytes against
				// 2,000,000, is kept as finished. The item is registered, and "" is returned so
				// onPostExecute takes the success path.
				if ((file.length() >= fileSize)) {
					Global.getInstance().getModel().appendLocalItem(item);
					return "";
				} else {
					// A shorter file is deleted and fetched from byte 0, so the append-mode stream
					// starts on an empty file.
					if(file.delete()) {
					item.setDownloadSize(0);
					out = new FileOutputStream(file, true);
					} else {
						return "";
					}
				}
			} else {
				Log.i(Constants.LOG_TAG, "new file to download");
				// mkdirs returns false when the folders already exist, so the result is only
				// logged.
				boolean done = file.getParentFile().mkdirs();
				Log.i(Constants.LOG_TAG, "create done: " + String.valueOf(done));
				out = new FileOutputStream(file);
				Log.i(Constants.LOG_TAG, "open file stream");
				item.setDownloadSize(0);
			}
			
			
			
			in = conn.getInputStream();
			Log.i(Constants.LOG_TAG, "downloading");
			
			while (true) {
				// read returns -1 at end of stream, which ends the loop; a 0-byte read just loops
				// again. Three full reads add 3 × 8192 = 24,576 to the download size.
				len = in.read(buf);
				if (len > 0) {
					out.write(buf, 0, len);
					item.setDownloadSize(item.getDownloadSize() + len);
					mProgressBar.setProgress((int) item.getDownloadSize());
				}
				
				if (len <= -1) {
					break;
				}
			}
			
			Log.i(Constants.LOG_TAG, "downloaded");
			// The URL string is returned only as a non-null success marker.
			return item.getUrl();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the early "" returns, and closes whatever was opened.
			if (out!=null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
			if (in!=null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
			if (conn!=null) conn.disconnect();
		}
		// Reached only after a caught exception: null tells onPostExecute the download failed.
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) {
		
		if (mProgressBar != null) {
			// Expects the bytes done and the total, and scales them to a percentage: 512 of 2048
			// gives 25.
			mProgressBar.setProgress((int) (progress[0] * 100 / progress[1]));
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		// A failed download is dropped as a cancelled one is, so no partial file counts as local.
		if (result == null) {
			onCancelled();
			return;
		}
		// Success path: the item is recorded as local before the panels close and the model is
		// told the download finished.
		Global.getInstance().getModel().appendLocalItem(item);
		if (downloadButton != null) {
			downloadButton.setEnabled(true);
		}
		mPanel.setVisibility(View.GONE);
		if (mButtons != null) {
			mButtons.setVisibility(View.GONE);
		}
		Global.getInstance().getModel().DownloadFinished();
		
		if (mActivity != null) {
			if (finishActivityOnComplete) {
				mActivity.finish();
			}
		}
		if (mDialog != null) {
			mDialog.dismiss();
		}
		
		// Switches the main activity's tabs to index 2 after every successful download.
		Global.getInstance().getModel().getMainActivity().getTabHost().setCurrentTab(2);
		Hashtable<String, String> flurryMap = new Hashtable<String, String>();
		flurryMap.put("title", item.getTitle());
		// The analytics event depends on the file type; any other type logs nothing.
		if (item.getFileType() == SearchItem.FILE_TYPE_PDF) {
			FlurryAgent.logEvent(Constants.FLURRY_PDF_DOWNLOADED, flurryMap);
		} else if (item.getFileType() == SearchItem.FILE_TYPE_VIDEO) {
			FlurryAgent.logEvent(Constants.FLURRY_VIDEO_DOWNLOADED, flurryMap);
		}
		
        if (listener != null) {
        	listener.finished();
        }
	}
	
	@Override
	protected void onPreExecute() {
		// Views are changed here, on the UI thread, not in doInBackground.
		if (downloadButton != null) {
			downloadButton.setEnabled(false);
		}
		mPanel.setVisibility(View.VISIBLE);
		if (mButtons != null) {
			mButtons.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCancelled() {
		
		// This also runs for failures sent on by onPostExecute. It restores the buttons,
		// re-enables the download button, drops the item from the local list and closes the shared
		// connection and streams.
		mPanel.setVisibility(View.GONE);
		if (mButtons != null) {
			mButtons.setVisibility(View.VISIBLE);
		}
		if (listener != null) {
        	listener.finished();
        }
		if (downloadButton != null) {
			downloadButton.setEnabled(true);
		}
		Global.getInstance().getModel().removeLocalItem(item);
		
		if (out!=null) {
			try {
				out.close();
			} catch (IOException e) {}
		}
		if (in!=null) {
			try {
				in.close();
			} catch (IOException e) {}
		}
		if (conn!=null) conn.disconnect();
	}
}

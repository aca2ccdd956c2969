/*
 * Shows the model's current search item and the actions that fit where it came from. onCreate
 * loads the layout, lets a DetailController attach its listeners and finds the views. refresh runs
 * on every resume and fills the views from the model's current item and source. With no current
 * item the page closes.
 */
package com.ey.apps.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ey.apps.android.controller.DetailController;
import com.ey.apps.android.controller.IController;
import com.ey.apps.android.model.Model;
import com.ey.apps.android.model.SearchItem;
import com.ey.apps.android.utils.Constants;
import com.flurry.android.FlurryAgent;

/**
 * Content detail activity
 * 
 */
public class DetailActivity extends Activity {
	private TextView tvTitle = null;
	private TextView tvTag = null;
	private TextView tvSize = null;
	private TextView tvDescription = null;
	private TextView tvFileType = null;
	private TextView tvVideoLength = null;
	private ImageView ivPreview = null;

	private Button btnDownload = null;
	private Button btnEmail = null;
	private Button btnShare = null;
	private Button btnContact = null;
	private Button btnArchive = null;
	private Button btnDelete = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_item_detail);
		Global.setOrientation(this);

		IController c = new DetailController(Global.getInstance().getModel(), this);
		c.initViewListeners();

		tvTitle = (TextView) this.findViewById(R.id.detail_title);
		tvTag = (TextView) this.findViewById(R.id.detail_tag);
		tvSize = (TextView) this.findViewById(R.id.detail_size);
		tvFileType = (TextView) this.findViewById(R.id.detail_file_type);
		tvVideoLength = (TextView) this.findViewById(R.id.detail_video_length);
		tvDescription = (TextView) this.findViewById(R.id.detail_description);

		ivPreview = (ImageView) this.findViewById(R.id.detail_preview);

		btnDownload = (Button) this.findViewById(R.id.downlaod_action);
		btnEmail = (Button) this.findViewById(R.id.email_link);
		btnShare = (Button) this.findViewById(R.id.share_action);
		btnContact = (Button) this.findViewById(R.id.contact_action);
		btnArchive = (Button) this.findViewById(R.id.archive_action);
		btnDelete = (Button) this.findViewById(R.id.delete_action);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		FlurryAgent.logEvent(Constants.FLURRY_VISIT_SEARCH_DETAILS);
		
		// Refreshing on resume, and not only on create, picks up a changed current item or local
		// status when the page returns to the front.
		refresh();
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

	/**
	 * Fills the views from the current search item, or closes the page if there is none
	 */
	private void refresh() {
		// The item is read on each refresh rather than kept in a field, so the page shows the
		// model's current item.
		SearchItem item = (SearchItem) Global.getInstance().getModel()
				.getCurrentSearchItem();
		int source = Global.getInstance().getModel().getSource();
		if (item != null) {
			tvTitle.setText(item.getTitle());
			tvDescription.setText(item.getDescription());
			// tvSize gets the publish time and tvTag gets the size. The size is whole kilobytes by
			// integer division: 2,560,000 bytes shows as 2500 KB, and a file under 1024 bytes
			// shows 0 KB.
			tvSize.setText(String.format("Published : %s",
					item.getPublishTimeString()));
			tvTag.setText(String.format("File size : %d KB",
					item.getFileSize() / 1024));
			tvFileType.setText(String.format("File type : %s",
					item.getFileTypeString()));
			// Only a video sets the length line. For other types tvVideoLength keeps its text
			// from the layout.
			if (item.getFileType() == SearchItem.FILE_TYPE_VIDEO) {
				// The length is taken as seconds. A value that does not parse is logged and left
				// at 0, which shows a zero length.
				Integer videoLength = 0;
				try {
					videoLength = Integer.parseInt(item.getLength());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				String s;
				// Seconds are padded to two digits: 125 gives 2 minutes and 5 seconds, shown as
				// 2:05, and 75 gives 1:15. The %2d pads the minutes to width two with a space.
				if ((videoLength % 60) > 9) {
					s = String.format("%2d", (videoLength % 60));
				} else {
					s = String.format("0%d", (videoLength % 60));
				}
				tvVideoLength.setText(String.format("Video length : %2d:%s mins",
						(videoLength / 60), s));
			}
			// An item with no preview image shows the bundled placeholder.
			if (item.getPreviewDrawable() != null) {
				ivPreview.setImageDrawable(item.getPreviewDrawable());
			} else {
				ivPreview.setImageResource(R.drawable.ey_dummy);
			}

			// Search shows only Download and Email. Any other source shows Share, Contact,
			// Archive and Delete, and makes the preview clickable.
			if (source == Model.SOURCE_SEARCH) {
				// A downloaded item keeps Download visible but disabled.
				if (item.getLocalStatus() == SearchItem.LOCAL_STATUS_DOWNLOAD) {
					btnDownload.setVisibility(View.VISIBLE);
					btnDownload.setEnabled(false);
				} else {
					btnDownload.setVisibility(View.VISIBLE);
					btnDownload.setEnabled(true);
				}
				btnEmail.setVisibility(View.VISIBLE);

				btnShare.setVisibility(View.GONE);
				btnContact.setVisibility(View.GONE);
				btnArchive.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				ivPreview.setClickable(false);
			} else {
				btnDownload.setVisibility(View.GONE);
				btnEmail.setVisibility(View.GONE);

				btnShare.setVisibility(View.VISIBLE);
				btnContact.setVisibility(View.VISIBLE);
				// An archived item hides Archive.
				if(item.getLocalStatus() == SearchItem.LOCAL_STATUS_ARCHIVE)
					btnArchive.setVisibility(View.GONE);
				else
					btnArchive.setVisibility(View.VISIBLE);
				btnDelete.setVisibility(View.VISIBLE);
				ivPreview.setClickable(true);
			}

		} else {
			this.finish();
		}
	}

}

/*
 * Connects the search results screen to the model. The result list uses the model's adapter, and
 * tapping an item stores it as the model's current search item. On phones it then opens a detail
 * activity; on tablets it shows a detail dialog. The dialog can start a download of the current
 * item, cancel it, or share its link by e-mail. A single DownloadFileTask field holds the running
 * download, and starting a new one or dismissing the dialog cancels it. initViewListeners must run
 * after the layout is set.
 */
package com.ey.apps.android.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ey.apps.android.DetailActivity;
import com.ey.apps.android.R;
import com.ey.apps.android.SearchActivity;
import com.ey.apps.android.model.IModel;
import com.ey.apps.android.model.Model;
import com.ey.apps.android.model.SearchItem;
import com.ey.apps.android.utils.Constants;
import com.ey.apps.android.view.SearchResultAdapter;

import java.net.MalformedURLException;
import java.net.URL;

public class SearchController implements IController {

	private Activity mView;
	private IModel mModel;

	public SearchController(IModel m, Activity v) {
		mModel = m;
		mView = v;
	}

	public IModel getModel() {
		assert (mModel != null);
		return mModel;
	}

	public Model getLocalModel() {
		assert (mModel != null);
		return (Model) mModel;
	}

	public Activity getView() {
		return mView;
	}

	private AdapterView<ListAdapter> lvSearchRusult;

	/**
	 * View listener to control the list item click event
	 */
	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {

		// Phone path: stores the tapped item as the current search item tagged SOURCE_SEARCH, then
		// starts DetailActivity. The intent carries no extras, so the item is handed over through
		// the shared model.
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			SearchItem item = (SearchItem) parent.getItemAtPosition(position);

			// Set current item to the data model
			getLocalModel().setCurrentSearchItem(item, Model.SOURCE_SEARCH);
			SearchActivity activity = (SearchActivity) getView();
			Intent it = new Intent().setClass(activity, DetailActivity.class);
			activity.startActivity(it);

		}
	};

	/**
	 * mTask is the download most recently started from a detail dialog. Being a single field, it
	 * is shared across dialogs.
	 */
	Button cancelButton = null;
	private DownloadFileTask mTask = null;
	/**
	 * View listener to control the list item click event
	 */
	private AdapterView.OnItemClickListener listItemPopupListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			final SearchItem item = (SearchItem) parent.getItemAtPosition(position);

			// Set current item to the data model
			getLocalModel().setCurrentSearchItem(item, Model.SOURCE_SEARCH);
			SearchActivity activity = (SearchActivity) getView();

			// create a Dialog component
			final Dialog dialog = new Dialog(activity);
			// no title bar; the layout is search_item_detail
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.search_item_detail);

			TextView title = (TextView) dialog.findViewById(R.id.detail_title);
			title.setText(item.getTitleString());

			TextView desc = (TextView) dialog
					.findViewById(R.id.detail_description);
			desc.setText(item.getDescriptionString());

			TextView publishedDate = (TextView) dialog
					.findViewById(R.id.detail_published_date);
			publishedDate.setText(String.format("Published : %s",
					item.getPublishTimeString()));

			TextView size = (TextView) dialog.findViewById(R.id.detail_size);

			// Shown in KB by integer division by 1000, e.g. 2,500,000 bytes shows 2500 KB; any
			// file under 1000 bytes shows 0.
			size.setText(String.format("File size: %d KB",
					item.getFileSize() / 1000));

			TextView type = (TextView) dialog.findViewById(R.id.detail_tag);
			type.setText(String.format("File type: %s",
					item.getContentTypeString()));
			
			TextView videoLengthView = (TextView) dialog
					.findViewById(R.id.detail_video_length);
			
			// Only a video shows its length. Its length is parsed as seconds and shown as minutes and
			// seconds, e.g. "125" gives " 2:05 mins". An unparseable length shows " 0:00 mins".
			if (item.getFileType() == SearchItem.FILE_TYPE_VIDEO) {
				Integer videoLength = 0;
				try {
					videoLength = Integer.parseInt(item.getLength());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// Seconds from 10 to 59 print as they are, and 0 to 9 get a leading zero added by
				// hand.
				String s = (videoLength % 60) > 9 ? String
						.format("%2d", videoLength % 60)
						: String.format("0%d", videoLength % 60);
				videoLengthView.setText(String.format(
						"Video length : %2d:%s mins", videoLength / 60, s));

			}	
			
			// Closing the dialog in any way cancels the running download, so the task does not
			// outlive its dialog.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(mTask!=null)
						mTask.cancel(true);
				}
			}); 
			cancelButton =(Button) dialog.findViewById(R.id.downlaod_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mTask!=null)
						mTask.cancel(true);
					
				}
			});

			Button downloadButton = (Button) dialog
					.findViewById(R.id.downlaod_action);
			downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Re-reads the current item from the model. The URL only checks that one can
					// be built: a MalformedURLException or a null item leaves it null, and no
					// download starts. The task itself receives the item, not the URL.
					URL url = null;
					SearchItem item = (SearchItem) getLocalModel()
							.getCurrentSearchItem();
					if (item != null) {
						try {
							url = getLocalModel().getRemoteURL(item);
						} catch (MalformedURLException e) {
							// Nothing will happen.
						}
					}

					// Storage is checked before the URL, so a missing card shows the toast even
					// when the URL is bad. Otherwise a valid URL cancels any earlier task before
					// starting a new one bound to this dialog.
					if (getLocalModel().isExternalStorageAvailble()) {
						if (url != null) {
							if(mTask!=null)
								mTask.cancel(true);
							mTask = new DownloadFileTask(dialog);
							mTask.execute(item);
						}
						
					} else
						Toast.makeText(v.getContext(), R.string.sd_not_availble,
								Toast.LENGTH_LONG).show();
				}
			});

			Button emailButton = (Button) dialog.findViewById(R.id.email_link);
			emailButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					SearchItem item = (SearchItem) getLocalModel()
							.getCurrentSearchItem();
					Intent it = new Intent(Intent.ACTION_SEND);
					// The mail body is the title, the description, the lead-in followed by the
					// item URL, and the app link, separated by blank lines.
					String actionString = "";
					// Types other than a video or an article get no lead-in text.
					if (item.getFileType() == SearchItem.FILE_TYPE_VIDEO)
						actionString = "Click on the link to view the video: ";
					else if (item.getFileType() == SearchItem.FILE_TYPE_PDF)
						actionString = "Click on the link to view the article: ";

					it.putExtra(
							Intent.EXTRA_SUBJECT,
							"Recommended reading from Northwind Reader");
					it.putExtra(
							Intent.EXTRA_TEXT,
							String.format(
									"%s\n\n%s\n\n%s%s\n\n%s%s",
									item.getTitle(),
									item.getDescription(),
									actionString,
									item.getUrl(),
									"Sent using the Northwind Reader Android app: ",
									Constants.APP_URL));
					// The message/rfc822 type limits the chooser to apps that handle e-mail.
					it.setType("message/rfc822");
					v.getContext().startActivity(
							Intent.createChooser(it, "Choose Email Client"));

				}
			});

			LinearLayout button1 = (LinearLayout) dialog
					.findViewById(R.id.search_item_detail_buttons_download1);
			button1.setVisibility(View.GONE);
			LinearLayout button2 = (LinearLayout) dialog
					.findViewById(R.id.search_item_detail_buttons_download2);
			button2.setVisibility(View.GONE);


			dialog.show();

		}
	};

	/**
	 * Chooses the item click behaviour from the model's isTablet flag: the popup dialog on
	 * tablets, DetailActivity on phones. Views missing from the layout are skipped.
	 */
	public void initViewListeners() {
		SearchActivity activity = (SearchActivity) getView();
		Button filterButton = (Button) activity.findViewById(R.id.btn_filter);

		if (filterButton != null) {
			filterButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent it = new Intent();
					// The filter screen is resolved by intent action, not by class.
					it.setAction(Constants.ACTION_FILTER);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					v.getContext().startActivity(it);
				}

			});
		}

		lvSearchRusult = (AdapterView<ListAdapter>) activity.findViewById(R.id.search_results);
		if (lvSearchRusult != null) {
			SearchResultAdapter<SearchItem> adapter = getLocalModel()
					.getSearchResultAdapter();
			// Set the enviroment for view to the adapter
			lvSearchRusult.setAdapter(adapter);
			if (getModel().isTablet())
				lvSearchRusult.setOnItemClickListener(listItemPopupListener);
			else
				lvSearchRusult.setOnItemClickListener(listItemListener);
		}
	}

}

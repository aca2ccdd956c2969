/*
 * Connects the download screen's list and buttons to the shared Model. initViewListeners fills the
 * list from the model's local adapter. On a phone a tap opens DetailActivity; on a tablet it
 * builds a detail dialog in place. The dialog stores the tapped item as the model's current item,
 * and its buttons read that item back to open the local file, email a link, delete the local copy
 * or load contacts. GetContacts fetches contacts off the UI thread and then swaps the dialog's
 * detail view for a contact list. The dialog and contact-view fields are refilled on every tap, so
 * those handlers always act on the latest dialog.
 */
package com.ey.apps.android.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ey.apps.android.DetailActivity;
import com.ey.apps.android.DownloadActivity;
import com.ey.apps.android.Global;
import com.ey.apps.android.PdfReaderActivity;
import com.ey.apps.android.R;
import com.ey.apps.android.model.ContactItem;
import com.ey.apps.android.model.IModel;
import com.ey.apps.android.model.Model;
import com.ey.apps.android.model.SearchItem;
import com.ey.apps.android.utils.Constants;

import java.io.File;
import java.util.List;

/**
 * Keeps the model and activity passed at construction. initViewListeners and the tablet popup cast
 * that activity to DownloadActivity, so they need that activity class.
 */
public class DownloadController implements IController {

	private Activity mView;
	private IModel mModel;
	/**
	 * Cancelled when the dialog is dismissed or its cancel button is pressed; while it is null
	 * those handlers do nothing.
	 */
	private DownloadFileTask mTask = null;
	/**
	 * These three are filled from the dialog each time it is built. GetContacts and the contacts
	 * cancel button read them, so they always point at the most recently shown dialog.
	 */
	private ViewGroup mContactsBox = null;
	private LinearLayout mContactsRoot = null;
	private LinearLayout mDetailView = null;

	public DownloadController(IModel model, Activity view) {
		this.mModel = model;
		this.mView = view;
	}

	
	@Override
	public IModel getModel() {
		assert mModel != null;
		return mModel;
	}
	
	/**
	 * The download type, local adapter, local paths and contacts exist only on the concrete Model.
	 * The model given to the constructor must therefore be a Model, or every caller of this method
	 * gets a ClassCastException.
	 */
	public Model getLocalModel() {
		assert mModel != null;
		return (Model)mModel;
	}
	
	@Override
	public Activity getView() {
		return mView;
	}
	
	/**
	 * Only my_archive selects the archive; every other view this is attached to selects the library.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.my_archive) {
				getLocalModel().setDownloadType(Model.STATUS_ARCHIVE);
			} else {
				getLocalModel().setDownloadType(Model.STATUS_POOL);
			}
		}
	};
	
	/**
	 * It is typed AdapterView<ListAdapter> so that setAdapter accepts the model's local adapter,
	 * although the view found is an AbsListView.
	 */
	private AdapterView<ListAdapter>listView;
	/**
	 * Phone path. It records the tapped row as the current item with SOURCE_DOWNLOAD, then starts
	 * DetailActivity with a bare intent that carries no extras.
	 */
	private AdapterView.OnItemClickListener listItemListener  = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			Activity activity = getView();
			// Every row the adapter returns must be a SearchItem; any other type throws here.
			SearchItem item = (SearchItem)parent.getItemAtPosition(position);
			Log.d("DownloadController",item.getTitle());
			getLocalModel().setCurrentSearchItem(item, Model.SOURCE_DOWNLOAD);
			
			Intent it = new Intent().setClass(activity, DetailActivity.class);
			activity.startActivity(it);
		}
	};
	
	@Override
	public void initViewListeners() {
		DownloadActivity activity = (DownloadActivity)getView();
		// The handlers are attached only when the layout has download_results; without it only the
		// download type and the buttons are set up.
		listView = (AbsListView) activity.findViewById(R.id.download_results);
		if (listView != null) {
			listView.setAdapter(getLocalModel().getLocalDataAdapter());
			// A tablet gets the in-place popup instead of a new activity.
			if (getModel().isTablet()) {
				listView.setOnItemClickListener(listItemPopupListener);
			} else {
				listView.setOnItemClickListener(listItemListener);
			}
		}
		
		// The library is the starting selection, set before either button can change it.
		getLocalModel().setDownloadType(Model.STATUS_POOL);
		
		Button btn;
		
		// Both buttons share one listener. my_download is not my_archive, so it falls to the
		// library branch.
		btn = (Button)activity.findViewById(R.id.my_download);
		if (btn != null) {
			btn.setOnClickListener(listener);
		}
		btn = (Button)activity.findViewById(R.id.my_archive);
		if (btn != null) {
			btn.setOnClickListener(listener);
		}
	}
	
	/**
	 * Holds the popup most recently shown. Button handlers and GetContacts read this field rather
	 * than a local, so a later tap changes which dialog they dismiss or fill.
	 */
	private Dialog dialog;
	/**
	 * Field initializers run at construction, so this listener already exists by the time
	 * initViewListeners attaches it.
	 */
	AdapterView.OnItemClickListener listItemPopupListener = new AdapterView.OnItemClickListener()  {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
        	SearchItem item = (SearchItem)parent.getItemAtPosition(position);
			Log.d("DownloadController",item.getTitle());
			getLocalModel().setCurrentSearchItem(item, Model.SOURCE_DOWNLOAD);
			
			// Show popup 
			DownloadActivity activity = (DownloadActivity)getView();
			
			dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.search_item_detail);
			
			TextView title = (TextView)dialog.findViewById(R.id.detail_title);
			title.setText(item.getTitleString());
			
			TextView desc = (TextView)dialog.findViewById(R.id.detail_description);
			desc.setText(item.getDescriptionString());
			
			TextView publishedDate = (TextView)dialog.findViewById(R.id.detail_published_date);
			publishedDate.setText(String.format("Published : %s", item.getPublishTimeString()));
			
			TextView size = (TextView)dialog.findViewById(R.id.detail_size);
			// Integer division by 1000: 1,500,000 shows as "1500 KB", and anything under 1000
			// shows as "0 KB".
			size.setText(String.format("File size: %d KB", item.getFileSize()/1000));
			
			TextView type = (TextView)dialog.findViewById(R.id.detail_tag);
			type.setText(String.format("File type: %s", item.getContentTypeString()));
			
			// For any type other than video, this view keeps whatever text the layout gives it.
			TextView videoLengthView = (TextView)dialog.findViewById(R.id.detail_video_length);
			if (item.getFileType() == SearchItem.FILE_TYPE_VIDEO) {
				Integer videoLength = 0;
				try {
					// The length is split into minutes and seconds. If it does not parse, it stays
					// 0 and shows as " 0:00".
					videoLength = Integer.parseInt(item.getLength());
				}catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				// The seconds have two digits: 125 shows as " 2:05 mins".
				videoLengthView.setText(String.format(
						"Video length : %2d:%02d mins", 
						videoLength / 60,
						videoLength % 60));
			}			
			
			// These overwrite the controller fields so the next GetContacts result lands in this
			// dialog.
			mContactsBox = (ViewGroup) dialog.findViewById(R.id.contact_panel);
			mContactsRoot = (LinearLayout) dialog.findViewById(R.id.contacts_root);
			mDetailView = (LinearLayout) dialog.findViewById(R.id.detail_view);
			
			// This undoes what GetContacts.onPostExecute does: it hides the contact panel and
			// shows the details again. Nothing changes if the layout has no contact_panel.
			Button mContactsCancel = (Button) dialog.findViewById(R.id.cantacts_cancel);
			if (mContactsCancel != null) {
				mContactsCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mContactsBox != null) {
							if (mContactsBox.getVisibility() == View.VISIBLE) {
								mContactsBox.setVisibility(View.GONE);
							}
							mDetailView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			
			Button contactButton = (Button) dialog.findViewById(R.id.contact_action);
			contactButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SearchItem item = (SearchItem)getLocalModel().getCurrentSearchItem();
					new GetContacts().execute(Integer.valueOf(item.getId()));
				}
			});
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mTask != null) {
						mTask.cancel(true);
					}
				}
			});
			
			Button cancelButton = (Button) dialog.findViewById(R.id.downlaod_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mTask != null) {
						mTask.cancel(true);
					}	
				}
			});
			
			// The row of detail buttons starts hidden in this popup.
			LinearLayout buttons = (LinearLayout) dialog.findViewById(R.id.search_item_detail_buttons);
			buttons.setVisibility(View.GONE);
			Button actionButton = (Button) dialog.findViewById(R.id.view_action);
			actionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SearchItem item = (SearchItem)getLocalModel().getCurrentSearchItem();
					// A video opens externally as video/mp4 and a PDF in PdfReaderActivity.
					// Both use the local copy, and any other type only closes the dialog.
					if (item.getFileType() == SearchItem.FILE_TYPE_VIDEO) {
						Intent it = new Intent();
				        it.setAction(Intent.ACTION_VIEW);
						String local = getLocalModel().getLocalPath(item).toString();
				        it.setDataAndType(Uri.fromFile(new File(local)), "video/mp4");
				        v.getContext().startActivity(it);
					} else if (item.getFileType() == SearchItem.FILE_TYPE_PDF) {
						// Resets the shared PDF page index to 0 before the reader starts.
						// FLAG_ACTIVITY_NEW_TASK lets the view's context start the activity.
						Global.getInstance().getModel().pdfCurrentPage = 0;
						Intent it=new Intent();
						it.setClass(v.getContext(), PdfReaderActivity.class);
						it.setAction(Intent.ACTION_VIEW);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						String local = getLocalModel().getLocalPath(item).toString();
	                    Uri pdf_uri = Uri.fromFile(new File(local));
	                    it.setData(pdf_uri); 
	                    v.getContext().startActivity(it); 
					}
					dialog.dismiss();
				}
			});
			actionButton = (Button) dialog.findViewById(R.id.email_link_2);
			actionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The popup closes first; the chooser then lets the user pick a mail app.
					dialog.dismiss();
					SearchItem item = (SearchItem)getLocalModel().getCurrentSearchItem();
					Intent email = new Intent(Intent.ACTION_SEND);
					// Stays empty for types other than a video or a PDF, so the body then has just the URL
					// on that line.
					String actionString="";
					    if (item.getFileType() == SearchItem.FILE_TYPE_VIDEO) {
					    	actionString = "Click on the link to view the video: ";
					    } else if (item.getFileType() == SearchItem.FILE_TYPE_PDF) {
					    	actionString = "Click on the link to view the article: ";
					    }
					    email.putExtra(Intent.EXTRA_SUBJECT, "Recommended reading from EY Insights");
					    // Yields title, a blank line, description, a blank line, the action line
					    // with the URL, a blank line, then the footer followed by
					    // Constants.APP_URL.
					    email.putExtra(Intent.EXTRA_TEXT, 
					    		String.format( "%s\n\n%s\n\n%s%s\n\n%s%s", 
					    					item.getTitle(), 
					    					item.getDescription(), 
					    					actionString, 
					    					item.getUrl(),
					    					"Sent using the EY Insights Android app: ", 
					    					Constants.APP_URL
					    ));

					    //need this to prompts email client only
					    email.setType("message/rfc822");

					    v.getContext().startActivity(Intent.createChooser(email, "Choose Email Client"));
				}
			});
			
			actionButton = (Button) dialog.findViewById(R.id.delete_action);
			// Deletes the item currently held by the model, which is the row this popup was opened
			// for.
			actionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SearchItem item = (SearchItem)getLocalModel().getCurrentSearchItem();
					// Removes the local copy, then resets the global model's download type to the library
					// before closing.
					getLocalModel().removeLocalItem(item);
					Global.getInstance().getModel().setDownloadType(Model.STATUS_POOL);
					dialog.dismiss();
				}
			});
			// Every handler is attached before the dialog is shown.
			dialog.show();
        }
    };
    
    /**
     * doInBackground asks the model for the contacts of one media id off the UI thread.
     * onPostExecute then rebuilds the dialog's contact list on the UI thread.
     */
    public class GetContacts extends AsyncTask<Integer, Integer, List<ContactItem>> {
    	
    	private Integer media_id;

		@Override
		protected List<ContactItem> doInBackground(Integer... params) {
			// Only the first parameter is read; the id passed by the contact button.
			media_id = params[0];
			return getLocalModel().getContactsInfo(media_id);
		}
		
		@Override
		protected void onPostExecute(final List<ContactItem> result) {
			super.onPostExecute(result);
			
			// It does nothing if the dialog layout has no contacts_root.
			if (mContactsRoot != null) {
				
				LayoutInflater inflater = dialog.getLayoutInflater();
				
				// Old rows are cleared, so a repeated tap on the contact button does not stack
				// duplicate contacts.
				mContactsRoot.removeAllViews();
				for (final ContactItem contact : result) {
					// A null entry is skipped instead of producing an empty row.
					if (contact == null) {
						continue;
					}
					LinearLayout container = (LinearLayout) inflater.inflate(R.layout.contact_item, null);
					
					TextView tv = (TextView) container.findViewById(R.id.contact_region);
					tv.setText(contact.region);
					tv = (TextView) container.findViewById(R.id.contact_name);
					tv.setText(contact.name);
					tv = (TextView) container.findViewById(R.id.contact_pos);
					tv.setText(contact.position);
					Button btn;
					btn = (Button) container.findViewById(R.id.contact_call);
					// INVISIBLE, not GONE, so the call button is hidden but still takes its space
					// and the row layout stays the same.
					btn.setVisibility(View.INVISIBLE);
					btn = (Button) container.findViewById(R.id.contact_email);
					{
						// The contact travels on the button's tag, and the click handler reads it
						// back from the view it receives.
						btn.setTag(contact);
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The popup is dismissed before the mail chooser opens.
								dialog.dismiss();
								ContactItem citem = (ContactItem)v.getTag();
								Intent it = new Intent(Intent.ACTION_SEND);
								it.setData(Uri.parse("mailto:" + citem.email));
								it.putExtra(Intent.EXTRA_EMAIL, new String[] { citem.email });
								it.setType("message/rfc822");
								it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								v.getContext().startActivity(Intent.createChooser(it, "Choose Email Client"));
							}
						});
					}
	
					mContactsRoot.addView(container);
				}
				
				// This is the reverse of the contacts cancel button: the contact panel is shown
				// and the detail view is hidden.
				if (mContactsBox.getVisibility() != View.VISIBLE) {
					mContactsBox.setVisibility(View.VISIBLE);
				}
				mDetailView.setVisibility(View.GONE);
			}
		}
    }
}

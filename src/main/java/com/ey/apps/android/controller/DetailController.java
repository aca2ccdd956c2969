/*
 * Drives the detail screen for the model's current search item. initViewListeners attaches one
 * shared click listener to the screen's action buttons and preview image, and that listener
 * dispatches on the clicked view's id. Each click first resolves the item's remote URL, and the
 * download and share actions go ahead only when that succeeds. The running download is kept in
 * mTask, so a second download is refused while one runs and the cancel button can stop it.
 * GetContacts fills the contacts panel on the UI thread, and the rows it adds reuse the same
 * listener for their call and email buttons.
 */
package com.ey.apps.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ey.apps.android.DetailActivity;
import com.ey.apps.android.Global;
import com.ey.apps.android.PdfReaderActivity;
import com.ey.apps.android.R;
import com.ey.apps.android.model.ContactItem;
import com.ey.apps.android.model.IModel;
import com.ey.apps.android.model.Model;
import com.ey.apps.android.model.SearchItem;
import com.ey.apps.android.utils.Constants;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class DetailController implements IController {
    private IModel mModel;
    private Activity mView;
    /**
     * Current or last download task; null before the first download and after a cancel.
     */
    private DownloadFileTask mTask = null;

    /**
     * Panel revealed once contacts arrive, and the layout that receives one inflated row per
     * contact; both stay null until initViewListeners runs.
     */
    private ViewGroup mContactsBox = null;
    private LinearLayout mContactsRoot = null;

    public DetailController(IModel m, Activity v) {
        mModel = m;
        mView = v;
    }

    @Override
    public IModel getModel() {
        assert mModel != null;
        return mModel;
    }

    public Model getLocalModel() {
        assert mModel != null;
        // Casts to Model, so a controller built with another IModel fails here with
        // ClassCastException; the assert only runs when assertions are enabled.
        return (Model) mModel;
    }

    @Override
    public Activity getView() {
        return mView;
    }

    @Override
    public void initViewListeners() {
        // Each lookup is null-checked, so a layout lacking some of these buttons still gets
        // listeners on the rest.
        DetailActivity v = (DetailActivity) getView();
        Button b = (Button) v.findViewById(R.id.downlaod_action);
        if (null != b)
            b.setOnClickListener(clickListener);

        b = (Button) v.findViewById(R.id.email_link);
        if (null != b)
            b.setOnClickListener(clickListener);

        b = (Button) v.findViewById(R.id.share_action);
        if (null != b)
            b.setOnClickListener(clickListener);

        b = (Button) v.findViewById(R.id.contact_action);
        if (null != b)
            b.setOnClickListener(clickListener);

        b = (Button) v.findViewById(R.id.archive_action);
        if (null != b)
            b.setOnClickListener(clickListener);

        b = (Button) v.findViewById(R.id.delete_action);
        if (null != b)
            b.setOnClickListener(clickListener);

        ImageView iv = (ImageView) v.findViewById(R.id.detail_preview);
        if (null != iv)
            iv.setOnClickListener(clickListener);

        b = (Button) v.findViewById(R.id.downlaod_cancel);
        if (null != b)
            b.setOnClickListener(clickListener);

        // Captured here for GetContacts, which writes rows into mContactsRoot and then shows
        // mContactsBox.
        mContactsBox = (ViewGroup) v.findViewById(R.id.contact_panel);
        mContactsRoot = (LinearLayout) v.findViewById(R.id.contacts_root);
    }

    /**
     * Takes the item id as its only parameter. The background step asks the global model's client
     * for that id's contacts, and the UI-thread step rebuilds the panel.
     */
    public class GetContacts extends AsyncTask<Integer, Integer, List<ContactItem>> {
        private Integer media_id;

        @Override
        protected List<ContactItem> doInBackground(Integer... params) {
            media_id = params[0];
            return Global.getInstance().getModel().getClient().getContacts(media_id);
        }

        @Override
        protected void onPostExecute(List<ContactItem> result) {
            super.onPostExecute(result);

            DetailActivity v = (DetailActivity) getView();
            // Rows are built from the local model's contact info for media_id, looked up after the
            // background fetch has finished.
            List<ContactItem> contacts = getLocalModel().getContactsInfo(media_id);
            if (mContactsRoot != null) {
                LayoutInflater inflater = v.getLayoutInflater();

                // Old rows are cleared first so repeated taps don't stack duplicate lists; null
                // entries are skipped.
                mContactsRoot.removeAllViews();
                for (ContactItem r : contacts) {
                    if (r == null)
                        continue;

                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.contact_item, null);

                    TextView tv = (TextView) ll.findViewById(R.id.contact_region);
                    tv.setText(r.region);

                    tv = (TextView) ll.findViewById(R.id.contact_name);
                    tv.setText(r.name);

                    tv = (TextView) ll.findViewById(R.id.contact_pos);
                    tv.setText(r.position);

                    Button b = (Button) ll.findViewById(R.id.contact_call);
                    // The contact travels as the button's tag, which the contact_call and
                    // contact_email cases of clickListener read back.
                    b.setTag(r);
                    b.setOnClickListener(clickListener);

                    b = (Button) ll.findViewById(R.id.contact_email);
                    b.setTag(r);
                    b.setOnClickListener(clickListener);

                    mContactsRoot.addView(ll);
                }

                if (mContactsBox.getVisibility() != View.VISIBLE) {
                    mContactsBox.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void showContact(final List<ContactItem> contacts) {
    }

    /**
     * Shared by every view wired in initViewListeners and by each contact row's buttons; the view
     * id picks the action.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays null when there is no current item or its remote URL is malformed; download
            // and share then do nothing.
            URL urlRes = null;
            SearchItem item = (SearchItem) getLocalModel().getCurrentSearchItem();
            if (null != item) {
                try {
                    urlRes = getLocalModel().getRemoteURL(item);
                }
                catch (MalformedURLException e) {

                }
            }

            DetailActivity v1 = (DetailActivity) getView();
            switch (v.getId()) {
                case R.id.downlaod_action: {
                    FlurryAgent.logEvent(Constants.FLURRY_SEARCH_DOWNLOAD_BUTTON_CLICKED);
                    // Without external storage the user gets a toast and no task starts.
                    if (!getLocalModel().isExternalStorageAvailble()) {
                        Toast.makeText(v.getContext(), R.string.sd_not_availble, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // The check blocks a second concurrent download; a finished task counts as
                    // none. Only the cancel branch here resets mTask.
                    if (null != urlRes && (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED)) {
                        mTask = new DownloadFileTask(v1, true, null);
                        mTask.execute(item);
                    }
                }
                    break;

                case R.id.email_link:
                case R.id.share_action:
                    if (null != urlRes) {
                        FlurryAgent.logEvent(Constants.FLURRY_SEARCH_EMAIL_BUTTON_CLICKED);
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        String actionString = "";
                        // A video gets the video prefix and a PDF the article prefix. Any other
                        // type gets no prefix.
                        if (item.getFileType() == SearchItem.FILE_TYPE_VIDEO) {
                            actionString = "Click on the link to view the video: ";
                        }
                        else if (item.getFileType() == SearchItem.FILE_TYPE_PDF) {
                            actionString = "Click on the link to view the article: ";
                        }

                        // The body holds title, description, the type prefix with the item URL,
                        // and an app footer, separated by blank lines.
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Recommended reading from Northwind Reader");
                        emailIntent.putExtra(
                                Intent.EXTRA_TEXT,
                                String.format("%s\n\n%s\n\n%s%s\n\n%s%s", item.getTitle(), item.getDescription(),
                                        actionString, item.getUrl(), "Sent using the Northwind Reader Android app: ",
                                        Constants.APP_URL));
                        // This MIME type steers the chooser toward email apps.
                        emailIntent.setType("message/rfc822");
                        v.getContext().startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
                    }
                    break;

                case R.id.contact_call: {
                    ContactItem ci = (ContactItem) v.getTag();
                    // Opens the dialer with the number filled in rather than placing the call.
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ci.phonenumber));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(i);
                }
                    break;
                case R.id.contact_email: {
                    ContactItem citem = (ContactItem) v.getTag();
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setData(Uri.parse("mailto:" + citem.email));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                        citem.email
                    });
                    emailIntent.setType("message/rfc822");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
                }
                    break;

                case R.id.contact_action: {
                    FlurryAgent.logEvent(Constants.FLURRY_MY_LIBRARY_CONTACTS_BUTTON_CLICKED);
                    // Uses the current item's id, so an item must be set before the contacts
                    // button is pressed.
                    new GetContacts().execute(Integer.valueOf(item.getId()));
                }
                    break;

                case R.id.archive_action: {
                    FlurryAgent.logEvent(Constants.FLURRY_MY_LIBRARY_ARCHIVE_BUTTON_CLICKED);
                    // Archives the item and sets the model's download type to archive before
                    // closing the screen.
                    getLocalModel().archiveLocalItem(item);
                    getLocalModel().setDownloadType(Model.STATUS_ARCHIVE);
                    v1.finish();
                }
                    break;

                case R.id.delete_action: {
                    FlurryAgent.logEvent(Constants.FLURRY_MY_LIBRARY_DELETE_BUTTON_CLICKED);
                    // Removes the local copy of the item and closes the screen.
                    getLocalModel().removeLocalItem(item);
                    v1.finish();
                }
                    break;

                case R.id.detail_preview: {
                    Activity a = getView();
                    // A video opens an external player as video/mp4, a PDF opens the in-app PDF
                    // reader, and other types do nothing.
                    if (item.getFileType() == SearchItem.FILE_TYPE_VIDEO) {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Plays the file from local storage, so the item must already be
                        // downloaded.
                        String path = getLocalModel().getLocalPath(item).toString();
                        i.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
                        a.startActivity(i);
                    }
                    else if (item.getFileType() == SearchItem.FILE_TYPE_PDF) {
                        // Resets the shared page index so the reader opens at the first page.
                        Global.getInstance().getModel().pdfCurrentPage = 0;
                        Intent intent = new Intent();
                        intent.setClass(v.getContext(), PdfReaderActivity.class);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        String path = getLocalModel().getLocalPath(item).toString();
                        intent.setData(Uri.fromFile(new File(path)));
                        a.startActivity(intent);
                    }
                }
                    break;
                case R.id.downlaod_cancel: {
                    if (null != mTask && !mTask.isCancelled()) {
                        // onCancelled runs directly here, then cancel(true) requests interruption
                        // of the background work; clearing mTask lets the next download click
                        // start a fresh task.
                        mTask.onCancelled();
                        mTask.cancel(true);
                        mTask = null;
                    }
                }
                    break;
                default:
                    // Fails only when assertions are enabled; otherwise an unknown id is ignored.
                    assert (false);
                    break;
            }
        }
    };
}

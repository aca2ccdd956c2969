/*
 * Holds the metadata of one search result and adapts it to the ISearchResult display interface.
 * Date strings are parsed into Date fields, the raw type string is mapped to integer codes, and
 * PDF file names are reported with a zip extension. The first call to getPreviewDrawable starts a
 * background download of the preview image into the app cache directory. When that download
 * finishes, the task stores the local path and marks the item dirty, and later calls decode the
 * image from that file. mPreviewTask and mPreviewImageLocalURL are the state shared between the
 * item and its task.
 */
package com.ey.apps.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ey.apps.android.Global;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The task and the drawable are transient, but the local preview path is serialized, so a restored
 * item whose download had finished decodes from the cached file without fetching again.
 */
public class SearchItem implements ISearchResult, Serializable{

	private String mId;

	private String mTitle;

	private String mDir;

	/**
	 * Raw type string, also returned as the MIME type, and mapped to an integer only by
	 * getFileType.
	 */
	private String mFileType;

	private int mFileSize;

	private String mFilename;

	private String mPreviewImageURL;

	private String mDescription;

	private Date mPublished;
	
	private String mLength;
	private String mUrl;
	
	private Date mCreated;
	private Date mModified;
	

	// System Generated Fields
	private transient DownloadPreviewTask mPreviewTask = null;
	/**
	 * Stays null until a download succeeds, and once set, getPreviewDrawable starts no further
	 * download.
	 */
	private String mPreviewImageLocalURL;
	
	private transient Drawable mPreviewImage;

	/**
	 * Set whenever the preview path or drawable changes, and cleared only through clearDirty.
	 */
	private boolean mDirty;
	

	private long mDownloadSize = 0;
	
	/**
	 * Holds one of the LOCAL_STATUS codes, though setLocalStatus accepts any int.
	 */
	private int mLocalStatus = LOCAL_STATUS_UNKNOWN;

	public final static int FILE_TYPE_UNKNOWN = 0;
	public final static int FILE_TYPE_PDF = 1;
	public final static int FILE_TYPE_VOICE = 2;
	public final static int FILE_TYPE_VIDEO = 3;

	public final static int LOCAL_STATUS_UNKNOWN = 0;
	public final static int LOCAL_STATUS_PENDING = 1;
	public final static int LOCAL_STATUS_DOWNLOAD = 2;
	public final static int LOCAL_STATUS_ARCHIVE = 4;
	/**
	 * Date-time pattern used by setCreated and setModified, while sDateFormat below is the
	 * date-only pattern used by setPublished.
	 */
	private static SimpleDateFormat sDateTimeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd");
	
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDir() {
		return mDir;
	}

	public void setDir(String dir) {
		mDir = dir;
	}

	/**
	 * Matches case-insensitively on two words only: "video" gives 3, "PDF" gives 1, and
	 * "audio/mpeg", null or an empty string give 0, so FILE_TYPE_VOICE is never returned here.
	 */
	public int getFileType() {
		int result = FILE_TYPE_UNKNOWN;
		if (!TextUtils.isEmpty(mFileType)) {
			if ("VIDEO".equalsIgnoreCase(mFileType)) {
				result = FILE_TYPE_VIDEO;
			} else if ("PDF".equalsIgnoreCase(mFileType)) {
				result = FILE_TYPE_PDF;
			}
		}
		return result;
	}
	
	public String getFileTypeString(){
		return mFileType;
	}

	public String getFileMimeType() {
		return mFileType;
	}

	public void setFileType(String mimeType) {
		mFileType = mimeType;
	}

	public int getFileSize() {
		return mFileSize;
	}

	public void setFileSize(int fileSize) {
		mFileSize = fileSize;
	}

	/**
	 * For a PDF item, "report.pdf" becomes "report.zip" by cutting the last three characters, but
	 * the match is case-sensitive, so "report.PDF" is returned unchanged.
	 */
	public String getFilename() {
		String filename = mFilename;
		// PDF items are delivered as zip archives
		if (getFileType() == FILE_TYPE_PDF) {
			if (filename.endsWith(".pdf")) {
				filename = filename.substring(0, filename.length() - 3) + "zip";
			}
		}
		return filename;
	}

	public void setFilename(String filename) {
		mFilename = filename;
	}

	public String getPreviewImageURL() {
		return mPreviewImageURL;
	}

	public void setPreviewImageURL(String imageurl) {
		mPreviewImageURL = imageurl;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description){
		mDescription = description;
	}

	public Date getPublished() {
		return mPublished;
	}
	
	/**
	 * Expects a string such as "2011-05-03", and a string that does not parse leaves the previous
	 * date in place.
	 */
	public void setPublished(String published){
		try {
			Date d=sDateFormat.parse(published);
			setPublished(d);
		} catch (ParseException e) {
		}
	}

	public void setPublished(Date published) {
		mPublished = published;
	}

	public String getLength() {
		return mLength;
	}

	public void setLength(String length) {
		mLength = length;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
	
	public Date getCreated() {
		return mCreated;
	}
	/**
	 * Expects a string such as "2011-05-03 14:20:00", and a parse failure is ignored, leaving the
	 * old value.
	 */
	public void setCreated(String created){
		try {
			setCreated(sDateTimeFormat.parse(created));
		}catch(ParseException e){
		}
	}

	public void setCreated(Date created) {
		mCreated = created;
	}
	
	public Date getModified() {
		return mModified;
	}

	public void setModified(String modified){
		try {
			setModified(sDateTimeFormat.parse(modified));
		}catch(ParseException e){
		}
	}
	public void setModified(Date modified) {
		mModified = modified;
	}
	
	public void setDirty(boolean dirty){
		mDirty = dirty;
	}
	
	@Override
	public boolean isDirty(){
		return mDirty;
	}
	
	@Override
	public void clearDirty(){
		setDirty(false);
	}
	
	public void Dirty(){
		setDirty(true);
	}
	
	@Override
	public String getContentTypeString() {
		return getFileMimeType();
	}

	@Override
	public String getDescriptionString() {
		return getDescription();
	}

	/**
	 * Returns null until the background task has stored a local path, so callers must ask again
	 * after the download to get an image.
	 */
	@Override
	public Drawable getPreviewDrawable() {
		// Start downloading the preview into the cache directory if not done yet
		if (mPreviewImageLocalURL == null) {
			// A non-null task means a download is already running, which keeps repeated calls from
			// starting a second one.
			if (mPreviewTask == null && !TextUtils.isEmpty(mPreviewImageURL)) {
				try {
					URI img = new URL(mPreviewImageURL).toURI();
					// Builds the cache file from the raw mFilename, not from getFilename, with "+"
					// turned into "%20" so that "My File.pdf" gives "My%20File.pdf", which new
					// File(URI) decodes back to ".../My File.pdf".
					URI local = new URI(String.format("file://%s/%s",
							Global.getInstance().getApplicationContext()
									.getCacheDir().getPath(),URLEncoder.encode(mFilename).replace("+", "%20")));
					mPreviewTask = new DownloadPreviewTask();
					mPreviewTask.execute(img, local);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}

		Drawable drawable = null;
		if (mPreviewImageLocalURL != null) {
			try {
				BitmapFactory.Options bfo = new BitmapFactory.Options();
				bfo.inDither = false;
				bfo.inPurgeable = true;
				bfo.inInputShareable = true;
				bfo.inTempStorage = new byte[16 * 1024];
				Bitmap map = BitmapFactory.decodeFile(mPreviewImageLocalURL,
						bfo);
				drawable = new BitmapDrawable(map);
			} catch (Exception e) {
			} catch (OutOfMemoryError e){
				System.gc();
				e.printStackTrace();
			}
		}
		return drawable;
	}
	
	@Override
	public void DisplayImage(ImageView previewImageView){
		if(previewImageView !=null){
		   Bitmap mapImage;
		  try
		  {
			  File previewLocalFile = new File(mPreviewImageLocalURL);
			  InputStream in = new FileInputStream(previewLocalFile.toString());
			  try {
				  mapImage = BitmapFactory.decodeStream(in, null, null);
			  } finally {
				  in.close();
			  }
			  if(mapImage != null){
				  previewImageView.setImageBitmap(mapImage);
			   }
		  }
		  catch(Exception ex){
			  
		  }
		}
		
	}

	public void setPreviewDrawable(Drawable d) {
		mPreviewImage = d;
		// Marks the item dirty so its owner can notice that the preview has changed.
		Dirty();
	}
	
	public void setPreviewLocalURL(String previewLocalURL){
		mPreviewImageLocalURL = previewLocalURL;
		Dirty();
	}
	
	@Override
	public String getPreviewLocalURL(){

		return mPreviewImageLocalURL;
	}
	
	/**
	 * Takes the remote image URI as the first parameter and the local file URI as the second.
	 */
	private class DownloadPreviewTask extends AsyncTask<URI, Integer, File> {
		@Override
		protected File doInBackground(URI... params) {
			File local = null;
			InputStream in = null;
			BufferedInputStream buf = null;
			FileOutputStream fos = null;
			try {
				local = new File(params[1]);
				// An existing cache file is returned untouched, so an earlier download is reused
				// without any network access.
				if (!local.exists()) {
					byte[] buffer = new byte[1024 * 8];
					int bufferLength = 0;
					URL url = params[0].toURL();
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Limits only the connect phase to five seconds.
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					in = conn.getInputStream();
					buf = new BufferedInputStream(in);
					// Creates the cache directories before the file, because the FileOutputStream
					// needs the parent directory to exist.
					local.getParentFile().mkdirs();
					local.createNewFile();
					fos = new FileOutputStream(local);
					while ((bufferLength = buf.read(buffer)) > -1) {
						fos.write(buffer, 0, bufferLength);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A fetch that broke off leaves no partial file to be taken for the preview.
				local.delete();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
				if (buf != null) {
					try {
						buf.close();
					} catch (Exception e) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
			return local;
		}

		@Override
		protected void onPostExecute(File result) {
			
			// Zero length covers a failed download, an empty response and a missing file. Deleting
			// it keeps an empty file from blocking a later download, and clearing the task lets a
			// later call start one.
			if(result.length() ==0 ){
				result.delete();
				result =null;
				mPreviewTask = null;
			}
			if (result != null) {
				try
				{
					 // Runs on the UI thread, so storing the path here makes it visible to the
					 // next getPreviewDrawable call, and clearing the task afterwards lets it be
					 // released.
					 setPreviewLocalURL(result.toString());
					 mPreviewTask = null;
					 System.gc();
				}catch(Exception e){
				}catch ( OutOfMemoryError e) {

					System.gc();
					e.printStackTrace();
				}
			}
			
		}
		
		@Override
		protected void onCancelled() {
			mPreviewTask = null;
		}
	}

	@Override
	public String getPublishTimeString() {
		// Formats the date in the default locale's date style and returns an empty string when no
		// date is set.
		return getPublished() != null ? DateFormat
				.getDateInstance().format(getPublished()) : "";
	}

	@Override
	public String getSizeString() {
		// Returns the raw number with no unit or scaling.
		return String.valueOf(getFileSize());
	}

	@Override
	public String getTitleString() {
		return getTitle();
	}
	
	public void setDownloadSize(long downloadSize){
		mDownloadSize = downloadSize;
	}
	
	public long getDownloadSize(){
		return mDownloadSize;
	}
	
	public void setLocalStatus(int status){
		mLocalStatus = status;
	}
	public int getLocalStatus(){
		return mLocalStatus;
		
	}

}

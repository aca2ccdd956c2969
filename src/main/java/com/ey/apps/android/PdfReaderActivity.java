/*
 * Shows a document stored as a zip archive of per-page PNG images, one page at a time, and keeps
 * per-page text notes in a file beside the archive. The intent's data path opens the archive, and
 * a pre-draw listener records the image view's height once layout is measured. fillCurrentPage
 * then decodes the current page's entry, scales it to the screen width, and refreshes the seek bar
 * and page labels. The page offset is shared state: setPageOffset and the move methods only change
 * it, so fillCurrentPage must be called afterwards to show the new page. Notes are loaded lazily
 * on first access, and the whole map is rewritten after each add or delete.
 */
package com.ey.apps.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Process;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ey.apps.android.controller.IController;
import com.ey.apps.android.controller.PdfReaderController;
import com.ey.apps.android.utils.Constants;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PdfReaderActivity extends Activity {
    /**
     * Static, so the view and the bitmap outlive an instance; onDestroy clears both so the next
     * instance starts from null.
     */
    static private ImageView mContent = null;
    static private Bitmap mPDFImage = null;
    private ZipFile mFile = null;
    private File mNoteFile = null;
    /**
     * Display width in pixels; fillCurrentPage uses it as the target width of every page.
     */
    private float screenWidth = 0.0f;
    /**
     * Stays 0 until the first measured pre-draw pass, and while it is 0 fillCurrentPage leaves the
     * image alone.
     */
    private float pdfReaderHeight = 0.0f;
    private int mPageCount = 0;
    /**
     * Zero-based index of the shown page; the labels show it plus one.
     */
    private int mCurrentPageOffSet = 0;
    private SeekBar mPageInfo = null;
    private TextView mCurrentPage = null;
    private TextView mTotalPage = null;
    /**
     * Null until getNotes first runs; keyed by page offset.
     */
    private HashMap<Integer, NoteRecord> mNotes = null;
    
    @Override
    protected void onStart() {
      super.onStart();
      // Analytics session, paired with the end call in onStop.
      FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);
    }

    @Override
    public void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
    }
    
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.video);
        
        // The archive must be opened before setPageOffset below, because that check uses the
        // mPageCount set here; if opening fails, mPageCount stays 0 and every offset is rejected.
        initZipFile(getIntent().getData().getPath());

        IController controller = new PdfReaderController(Global.getInstance().getModel(), this);
        controller.initViewListeners();
        
        Display display = getWindowManager().getDefaultDisplay(); 
        screenWidth = display.getWidth();
        
        mContent = (ImageView)findViewById(R.id.pdf_content);
        ViewTreeObserver vto = mContent.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// The measured height is only known at draw time, so the first nonzero value is
				// kept and triggers the first render, and later passes do nothing. A height of 0
				// keeps the check open for the next pass.
				if (pdfReaderHeight == 0.0) {
					pdfReaderHeight = mContent.getMeasuredHeight();
					fillCurrentPage();
				}
				
				// Returning true lets the current draw go ahead.
				return true;
			}
        });
        
        mPageInfo = (SeekBar)findViewById(R.id.seek_bar);
        setPageOffset(Global.getInstance().getModel().pdfCurrentPage);
        if (mPageInfo != null) {
        	// The seek bar runs from 0 to mPageCount - 1, so 10 pages give a max of 9; with one
        	// page or none the max is 1.
        	if (mPageCount > 1) {
        		mPageInfo.setMax(mPageCount - 1);
        	} else {
        		mPageInfo.setMax(1);
        	}
        }

        mCurrentPage = (TextView)findViewById(R.id.page_num);
        mTotalPage = (TextView)findViewById(R.id.total_num);
    }
    
    /**
     * Decodes the current page entry into mPDFImage and scales it so its width equals screenWidth.
     * The seek bar and labels are updated even when the image step is skipped because the height
     * is still unknown.
     */
    public void fillCurrentPage() {
    	if (mContent != null && pdfReaderHeight != 0.0) {
	    	InputStream is = null;
	    	try {
	    		System.gc();
	    		is = getCurrentInputStream();
	    		mContent.setImageDrawable(null);
	    		BitmapFactory.Options ops = new BitmapFactory.Options();
	    		// Decodes at full resolution, with no downsampling.
	    		ops.inSampleSize = 1;
	    		ops.inDither = false;
				// The previous bitmap is recycled before the next decode, so two page bitmaps are
				// never held at once.
				if ( mPDFImage != null ) {
					mPDFImage.recycle();
					mPDFImage = null;
				}
				System.gc();
				mPDFImage = BitmapFactory.decodeStream(is, null, ops);
				mContent.setImageBitmap(mPDFImage);
				
				if ( screenWidth > 0.0f ) {
					// Example: a screen 480 wide and a page 960 wide give Scale 0.5, so a
					// 1200-high page becomes 600; in an 800-high view it is then shifted down by
					// 100.
					float Scale = screenWidth / mPDFImage.getWidth();
		
					mContent.getImageMatrix().reset();
					Matrix matrix = new Matrix();
					matrix.postScale(Scale, Scale);
					float pdfHeight = mPDFImage.getHeight() * Scale;
					// Center the page vertically when it is shorter than the view
					if (pdfHeight < pdfReaderHeight) {
						matrix.postTranslate(0, (float)((pdfReaderHeight - pdfHeight) / 2.0));
					}
					mContent.setImageMatrix(matrix);
				} else {
					mContent.getImageMatrix().reset();
				}
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	} catch (NullPointerException e) {
	    		e.printStackTrace();
	    		AlertDialog dialog = new AlertDialog.Builder(this)
	    			.setMessage(R.string.zipFileDamage)
	    			.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Process.killProcess(Process.myPid());
						}
					}).create();
	    		dialog.show();
	    	} catch (OutOfMemoryError e) {
	    		System.gc();
	    		e.printStackTrace();
	    		AlertDialog dialog = new AlertDialog.Builder(this)
	    			.setMessage(R.string.low_memory)
	    			.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}    				
	    			}).setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Process.killProcess(Process.myPid());
						}
					}).create();
	    		dialog.show();
	    	} finally {
	    		if (is != null) {
		    		try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		}
	    	}
    	}

    	// Runs whether or not the image was redrawn.
    	if (mPageInfo != null) {
    		mPageInfo.setProgress(mCurrentPageOffSet);
    	}
    	
		if (mCurrentPage != null) {
			mCurrentPage.setText(String.valueOf(mCurrentPageOffSet + 1));
		}
		
		if (mTotalPage != null) {
			mTotalPage.setText(String.valueOf(mPageCount));
		}
    }
    
    /**
     * Accepts only offsets 0 to mPageCount - 1. Otherwise it leaves the offset unchanged and
     * returns false; for example, offset 5 with 5 pages fails.
     */
    public boolean setPageOffset(int offset) {
    	boolean ret = false;
    	if (offset < mPageCount && offset >= 0) {
    		mCurrentPageOffSet = offset;
    		ret = true;
    	}
    	
    	return ret;
    }
    
    /**
     * Returns false on the last page, and also when mPageCount is 0, because 0 < -1 is false.
     */
    public boolean moveToNextPage() {
    	boolean ret = false;
    	if (mCurrentPageOffSet < mPageCount - 1) {
    		mCurrentPageOffSet++;
    		ret = true;
    	}
    	
    	return ret;
    }
    
    public boolean moveToPreviousPage() {
    	boolean ret = false;
    	if (mCurrentPageOffSet > 0) {
    		mCurrentPageOffSet--;
    		ret = true;
    	}
    	
    	return ret;
    }
    
    /**
     * Builds the entry name from the archive's file name minus its last four characters: archive
     * "book.zip" at offset 3 gives "book/book-3.png". Returns null when the archive has no such
     * entry.
     */
    public ZipEntry getCurrentZipEntry() {
    	File file = new File(mFile.getName());
    	String prefix = file.getName().substring(0, file.getName().length() - 4);
    	String filename = String.format("%s/%s-%d.png", prefix, prefix, mCurrentPageOffSet);
    	return mFile.getEntry(filename);
    }
    
    public InputStream getCurrentInputStream() 
    	throws IOException{
    	ZipEntry entry = getCurrentZipEntry();
    	return mFile.getInputStream(entry);
    }
        
    /**
     * The page count is the number of entries in the archive. On failure, mFile and mPageCount
     * keep their previous values and the error is only logged.
     */
    private void initZipFile(String filepath) {
        try {
        	mFile = new ZipFile(filepath);
            // Reset so that getLocalNoteFile derives the notes path from the newly opened archive.
            mNoteFile = null;
        	mPageCount = mFile.size(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The notes file is "notes.bin" in the archive's directory, so /sdcard/books/a.zip maps to
     * /sdcard/books/notes.bin, and archives in one directory share one file. The path is cached
     * after the first call.
     */
    public File getLocalNoteFile() {
    	if (mNoteFile == null && mFile != null) {
	    	File file = new File(mFile.getName());
	    	String filename = file.getParent() + "/" + "notes.bin";
	    	mNoteFile = new File(filename);
    	}
    	return mNoteFile;
    }
    
    /**
     * The map must exist before loadNotes runs, because loadNotes returns at once while mNotes is
     * null.
     */
    public HashMap<Integer, NoteRecord> getNotes() {
    	if (mNotes == null) {
    		mNotes = new HashMap<Integer, NoteRecord>();
    		loadNotes();
    	}
    	return mNotes;
    }
    
    public String getNote() {
    	return getNote(mCurrentPageOffSet);
    }
    
    /**
     * Returns an empty string when the page has no note.
     */
    public String getNote(int id) {
    	String note = "";
    	HashMap<Integer, NoteRecord> notes = getNotes();
    	if (notes.containsKey(id)) {
    		note = notes.get(id).getNote();
    	}
    	
    	return note;
    }
    
    public void addNotes(String note) {
    	addNotes(mCurrentPageOffSet, note);
    }
    
    /**
     * Updates an existing record in place or adds a new one, then rewrites the whole file.
     */
    public void addNotes(int pageoffset, String note) {
    	HashMap<Integer, NoteRecord> notes = getNotes();
    	if (notes.containsKey(pageoffset)) {
    		NoteRecord record = notes.get(pageoffset);
    		record.setNote(note);
    	} else {
    		notes.put(pageoffset, new NoteRecord(pageoffset, note));
    	}
    	saveNotes();
    }
    
    public void deleteNotes() {
    	deleteNotes(mCurrentPageOffSet);
    }
    
    /**
     * Saves even when nothing was removed.
     */
    public void deleteNotes(int pageoffset) {
    	HashMap<Integer, NoteRecord> notes = getNotes();
    	if (notes.containsKey(pageoffset)) {
    		notes.remove(pageoffset);
    	}
    	saveNotes();
    }
    
    /**
     * Replaces the file's contents with every record followed by a null terminator. It does
     * nothing before the notes are loaded, so an unloaded map never overwrites the file.
     */
    public void saveNotes() {
    	if (mNotes == null) {
    		return;
    	}
    	File file = getLocalNoteFile();
    	if (file == null) {
    		return;
    	}
    	ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(file));

			Collection<NoteRecord> records = mNotes.values();
	    	Iterator<NoteRecord> iterator = records.iterator();
	    	while (iterator.hasNext()) {
	    		out.writeObject(iterator.next());
	    	}
	    	// A null record marks the end of the list
	    	out.writeObject(null);
	    	out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * Reads the format written by saveNotes: records up to the first null.
     */
    public void loadNotes() {
    	if (mNotes == null) {
    		return;
    	}
    	
    	File file = getLocalNoteFile();
    	if (file == null) {
    		return;
    	}
    	ObjectInputStream in = null;
    	try {
			in = new ObjectInputStream(new FileInputStream(file)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Each class descriptor in the stream must name NoteRecord; anything else
					// aborts the load with InvalidClassException, which is caught below.
					if (!NoteRecord.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in notes file");
					}
					return super.resolveClass(desc);
				}
			};
			// Records read before an error stay in the map, so a missing or corrupt file leaves
			// the map empty or partly filled.
			if (!mNotes.isEmpty())
				mNotes.clear();
			while (true) {
			    Object obj = in.readObject();
			    if (obj != null) {
			    	NoteRecord record = (NoteRecord)obj;
				    // Keyed by the id stored in the record, which addNotes sets to the page
				    // offset.
				    mNotes.put(record.getId(), record);
			    } else {
			    	break;
			    }
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// The old archive is closed before the new one is opened.
    	closeZipFile();
    	initZipFile(intent.getData().getPath());
    	// A new document starts over as onCreate does: its own page, page range and notes.
    	mCurrentPageOffSet = 0;
    	// The saved offset from the shared model applies only if it fits the new page count;
    	// otherwise the offset stays 0.
    	setPageOffset(Global.getInstance().getModel().pdfCurrentPage);
    	mPageInfo.setMax(mPageCount > 1 ? mPageCount - 1 : 1);
    	// Dropping the map makes the next getNotes reload from the new document's notes file.
    	mNotes = null;
    }

    private void closeZipFile() {
    	if (mFile != null) {
    		try {
    			mFile.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Turns off the seek bar's own state restore, so its progress comes only from
    	// mCurrentPageOffSet.
    	mPageInfo.setSaveEnabled(false);
    	mPageInfo.setProgress(mCurrentPageOffSet);
    	// Redraws on every resume; before the first measure, only the seek bar and labels change.
    	fillCurrentPage();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	if (mPDFImage != null) {
    		mPDFImage.recycle();
    		mPDFImage = null;
    	}
    	mContent.setImageDrawable(null);
    	mContent = null;
    	closeZipFile();
    	mFile = null;
    	
        System.gc();
        
        // Stores the offset in the shared model, where onCreate and onNewIntent read it to reopen
        // on the same page.
        Global.getInstance().getModel().pdfCurrentPage = mCurrentPageOffSet;
    }
    
    /**
     * Serializable record of one page's note; its id is the page offset.
     */
    static public class NoteRecord implements Serializable {
		private static final long serialVersionUID = -822341164678482808L;
		private int mId = 0;
    	private String mNote = "";
    	public NoteRecord(int id, String note) {
    		mId = id;
    		mNote = note;
    	}
    	
    	public void setId(int id) {
    		mId = id;
    	}
    	
    	public int getId() {
    		return mId;
    	}
    	public void setNote(String note) {
    		mNote = note;
    	}
    	
    	public String getNote() {
    		return mNote;
    	}
    	
    	@Override
    	public String toString() {
    		// Shows a one-based page number: id 0 with note "x" gives "1: x".
    		return String.format("%d: %s", mId + 1, mNote);
    	}
    }
}

/*
 * Wires the PDF reader screen's widgets to its activity. Buttons, the seek bar and horizontal
 * flings turn pages, a touch listener pans and pinch-scales the page image, and a notes panel
 * lists, opens and deletes per-page notes. initViewListeners must run first, because it looks up
 * the content image, notes box and notes root that the listeners use later. Page moves go through
 * the activity's setPageOffset, moveToPreviousPage or moveToNextPage, and the page is redrawn with
 * fillCurrentPage only when they return true. The touch listener passes every event to a lazily
 * built gesture detector before doing its own drag and pinch tracking.
 */
package com.ey.apps.android.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ey.apps.android.PdfReaderActivity;
import com.ey.apps.android.R;
import com.ey.apps.android.model.IModel;
import com.ey.apps.android.model.Model;

public class PdfReaderController implements IController {

	/**
	 * Every listener casts this to PdfReaderActivity, so the controller works only when built with
	 * that activity.
	 */
	private Activity mView;
	private IModel mModel;

	public PdfReaderController(IModel m, Activity v) {
		mModel = m;
		mView = v;
	}

	public IModel getModel() {
		assert (mModel != null);
		return mModel;
	}

	/**
	 * Casts to the concrete Model and throws ClassCastException if a different IModel was passed
	 * in; the assert checks for null only when assertions are enabled.
	 */
	public Model getLocalModel() {
		assert (mModel != null);
		return (Model) mModel;
	}

	public Activity getView() {
		return mView;
	}

	/**
	 * Set by initViewListeners; the touch listener uses mContent directly, and it is attached only
	 * when that view exists.
	 */
	private ImageView mContent = null;
	private ViewGroup mNotesBox = null;
	private LinearLayout mNotesRoot = null;

	/**
	 * Records the progress when a drag starts and the last value set by the user, and asks for a
	 * jump only when the drag ends on a different value. For example, a drag that starts at 3 and
	 * is released at 7 calls setPageOffset(7). Changes that do not come from the user are ignored,
	 * so programmatic progress updates never move the page.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		int mCurrent = 0;
		int mProgress = 0;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mCurrent != mProgress) {
				PdfReaderActivity activity = (PdfReaderActivity) getView();
				if (activity.setPageOffset(mProgress)) {
					activity.fillCurrentPage();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mCurrent = seekBar.getProgress();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				mProgress = progress;
			}

		}
	};

	/**
	 * View listener to control the touch event on the view
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		// TYPE_TO_DETECT means no drag is in progress; ACTION_DOWN switches to TYPE_MOVE, and a
		// second finger landing far enough away switches to TYPE_SCALE.
		final static int TYPE_TO_DETECT = 0;
		final static int TYPE_MOVE = 2;

		final static int TYPE_SCALE = 3;

		float ax_down, ay_down, bx_down, by_down;
		// Touch slop in pixels, computed on the first touch as 10 dp, e.g. 20 px at density 2.0;
		// -1 marks it as not yet computed.
		int gap = -1;
		int distance;

		int mGestureType = TYPE_TO_DETECT;
		// The image matrix captured at ACTION_DOWN. Each move rebuilds mNewMatrix from it, so
		// translation and scale are measured from the gesture start instead of accumulating event
		// by event.
		Matrix mMatrix = new Matrix();
		Matrix mNewMatrix = new Matrix();

		private GestureDetector mGestureDetector = null;

		public GestureDetector getGestureDetector() {
			if (mGestureDetector == null) {
				mGestureDetector = new GestureDetector(getLocalModel()
						.getContext(), new PageGestureListener());
			}

			return mGestureDetector;
		}

		// Euclidean length truncated to an int, e.g. (30, 40) gives 50.
		public int getDistance(double x, double y) {
			return (int) Math.sqrt(x * x + y * y);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Splits the combined action into the action code and the index of the pointer that
			// went down or up.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			int point = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			if (gap < 0) {
				gap = (int) (10 * getLocalModel().getContext().getResources()
						.getDisplayMetrics().density);

			}

			// Every event reaches the gesture detector first, so flings and double taps are seen.
			// Its result only decides whether to log; the down and pointer-down handling below
			// runs either way.
			boolean g = getGestureDetector().onTouchEvent(event);

			if (g)
				Log.i("Northwind Reader",
						String.format("Gesture detected. Return true. action %d", action));

				if (action == MotionEvent.ACTION_DOWN) {
					ax_down = event.getX();
					ay_down = event.getY();
					bx_down = 0;
					by_down = 0;
					mGestureType = TYPE_MOVE;
					mMatrix.set(mContent.getImageMatrix());
				}

				// Only the pointer at index 1 can start a pinch, and only when it lands more than
				// gap pixels from the first finger; otherwise the gesture stays a drag.
				if (action == MotionEvent.ACTION_POINTER_DOWN && point == 1) {
					bx_down = event.getX(1);
					by_down = event.getY(1);
					distance = getDistance(ax_down - bx_down, ay_down - by_down);
					if (distance > gap)
						mGestureType = TYPE_SCALE;
				}
			
			// Lifting any finger ends the gesture, so after a pinch the remaining finger does not
			// drag until a new ACTION_DOWN.
			if (action == MotionEvent.ACTION_POINTER_UP
					|| action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				mGestureType = TYPE_TO_DETECT;
			}
			if (action == MotionEvent.ACTION_MOVE) {
				if (mGestureType == TYPE_MOVE) {
					mNewMatrix.set(mMatrix);
					float ax = event.getX(0);
					float ay = event.getY(0);
					// The offset is measured from the first finger's down position, e.g. down at
					// (100,200) and now at (130,180) translates by (30,-20).
					mNewMatrix.postTranslate(ax - ax_down, ay - ay_down);

					mContent.setImageMatrix(mNewMatrix);
				}

				if (mGestureType == TYPE_SCALE) {
					float ax = event.getX(0);
					float ay = event.getY(0);
					float bx = event.getX(1);
					float by = event.getY(1);

					int d = getDistance(ax - bx, ay - by);
					// Scaling starts only once the spread has changed by more than gap. The factor
					// is current spread over initial spread, e.g. 300/200 gives 1.5. It is centred
					// on the midpoint of the two down positions, not the current fingers.
					if (Math.abs(distance - d) > gap) {
						mNewMatrix.set(mMatrix);
						float scale = (float) d / distance;
						mNewMatrix
								.postScale(scale, scale, (ax_down + bx_down)
										/ 2, (ay_down + by_down) / 2);
						mContent.setImageMatrix(mNewMatrix);
					}
				}
			}
			// Always consumes the event, so the image keeps receiving the rest of the gesture.
			return true;
		}
	};

	/**
	 * Shared by the toolbar buttons and the per-note buttons built in refreshNotes; the note
	 * buttons carry their NoteRecord in the view tag.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			final int id = v.getId();
			final PdfReaderActivity activity = (PdfReaderActivity) getView();
			switch (id) {

			case R.id.pdf_view_notes:
				refreshNotes();
				break;
			case R.id.note_delete: {

				PdfReaderActivity.NoteRecord nr = (PdfReaderActivity.NoteRecord) v.getTag();
				activity.deleteNotes(nr.getId());
				refreshNotes();
				break;
			}
			case R.id.note_goto: {
				PdfReaderActivity.NoteRecord r = (PdfReaderActivity.NoteRecord) v.getTag();
				if (mNotesBox != null) {
					mNotesBox.setVisibility(View.INVISIBLE);
				}
				// Hides the notes panel, then jumps to the page whose zero-based offset is the
				// note record's id.
				if (activity.setPageOffset(r.getId()))
					activity.fillCurrentPage();
				break;
			}

			case R.id.pdf_left_button:
				if (activity.moveToPreviousPage())
					activity.fillCurrentPage();

				break;
			case R.id.pdf_right_button:
				if (activity.moveToNextPage())
					activity.fillCurrentPage();

				break;
			case R.id.pdf_add_note:
				// The editor starts with the current note text, and noteDialogListener finds it
				// again through the id R.id.note_text.
				EditText et = new EditText(activity);
				et.setText(activity.getNote());
				et.setLines(5);
				et.setId(R.id.note_text);
				et.setHint(R.string.note_hint);
				// All three buttons share noteDialogListener, which tells them apart by the button
				// constant.
				AlertDialog alertDialog = new AlertDialog.Builder(activity)
						.setView(et)
						.setPositiveButton(android.R.string.ok,
								noteDialogListener)
						.setNegativeButton(android.R.string.cancel,
								noteDialogListener)
						.setNeutralButton(R.string.delete, noteDialogListener)
						.create();
				alertDialog.show();

				break;
			case R.id.notes_cancel:
				if (mNotesBox != null) {
					mNotesBox.setVisibility(View.INVISIBLE);
				}

			}

		}
	};

	private DialogInterface.OnClickListener noteDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			PdfReaderActivity activity = (PdfReaderActivity) getView();
			// OK with empty text deletes the note instead of saving an empty one, Delete always
			// deletes, and Cancel falls through and does nothing.
			if (which == AlertDialog.BUTTON_POSITIVE) {
				EditText et = (EditText) ((AlertDialog) dialog)
						.findViewById(R.id.note_text);
				if (TextUtils.isEmpty(et.getText().toString())) {
					activity.deleteNotes();
				} else
					activity.addNotes(et.getText().toString());
			} else if (which == AlertDialog.BUTTON_NEUTRAL) {
				activity.deleteNotes();
			}
		}

	};

	/**
	 * Finds views by id, so it must run after the activity's layout is set. Any view missing from
	 * the layout is skipped, and its feature stays inactive.
	 */
	public void initViewListeners() {
		PdfReaderActivity activity = (PdfReaderActivity) getView();
		Button button = (Button) activity.findViewById(R.id.pdf_view_notes);
		if (button != null)
			button.setOnClickListener(clickListener);
		button = (Button) activity.findViewById(R.id.pdf_add_note);
		if (button != null)
			button.setOnClickListener(clickListener);

		button = (Button) activity.findViewById(R.id.pdf_left_button);
		if (button != null)
			button.setOnClickListener(clickListener);
		button = (Button) activity.findViewById(R.id.pdf_right_button);
		if (button != null)
			button.setOnClickListener(clickListener);

		mContent = (ImageView) activity.findViewById(R.id.pdf_content);
		if (mContent != null)
			mContent.setOnTouchListener(touchListener);

		SeekBar mPageInfo = (SeekBar) activity.findViewById(R.id.seek_bar);
		if (mPageInfo != null)
			mPageInfo.setOnSeekBarChangeListener(seekBarListener);

		mNotesBox = (ViewGroup) activity.findViewById(R.id.view_notes);
		mNotesRoot = (LinearLayout) activity.findViewById(R.id.notes_root);
		button = (Button) activity.findViewById(R.id.notes_cancel);
		if (button != null)
			button.setOnClickListener(clickListener);
	}

	/**
	 * Rebuilds the panel from scratch: it clears mNotesRoot, inflates one note_item per note with
	 * go-to and delete buttons tagged with the record, then shows the box. It returns early if the
	 * notes root was not found.
	 */
	private void refreshNotes() {
		if (mNotesRoot == null)
			return;
		PdfReaderActivity activity = (PdfReaderActivity) getView();
		LayoutInflater inflater = activity.getLayoutInflater();
		View mItemView;
		mNotesRoot.removeAllViews();
		for (PdfReaderActivity.NoteRecord r : activity.getNotes().values()) {
			mItemView = inflater.inflate(R.layout.note_item, null);
			Button btngo = (Button) mItemView.findViewById(R.id.note_goto);
			// Ids are zero-based, so id 0 is labelled Page 1.
			btngo.setText(String.format("Page %s", r.getId() + 1));
			btngo.setTag(r);
			btngo.setOnClickListener(clickListener);
			TextView tv = (TextView) mItemView.findViewById(R.id.note_text);
			tv.setText(r.getNote());
			Button delete = (Button) mItemView.findViewById(R.id.note_delete);
			delete.setText("Delete");
			delete.setTag(r);
			delete.setOnClickListener(clickListener);
			mNotesRoot.addView(mItemView);
		}
		if (mNotesBox.getVisibility() != View.VISIBLE)
			mNotesBox.setVisibility(View.VISIBLE);
	}

	/**
	 * Gesture listener will used in the touch listener.
	 *
	 */
	class PageGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Screen width in pixels, read on first use; -1 means it has not been read yet.
		 */
		int width = -1;

		int getPxWidth() {
			if (width < 0) {
				width = getLocalModel().getContext().getResources()
						.getDisplayMetrics().widthPixels;
			}
			return width;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			final PdfReaderActivity activity = (PdfReaderActivity) getView();
			activity.fillCurrentPage();
			return super.onDoubleTap(e);
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			Log.i("Northwind Reader",
					String.format(" x: %f y: %f", velocityX, velocityY));
			// A fling turns the page only if it is faster than 800 px/s horizontally and travels
			// more than half the screen width, e.g. more than 540 px on a 1080 px screen. A
			// positive velocityX (finger moving right) goes back a page, and a negative one goes
			// forward.
			if (Math.abs(velocityX) > 800
					&& Math.abs(e2.getX() - e1.getX()) > getPxWidth() / 2) {
				final PdfReaderActivity activity = (PdfReaderActivity) getView();
				if (velocityX > 0) {
					Log.i("Northwind Reader",
							String.format("Slide Right"));
					if (activity.moveToPreviousPage()) {
						activity.fillCurrentPage();
						return true;
					}

				} else {
					Log.i("Northwind Reader",
							String.format("Slide Left"));	
					if (activity.moveToNextPage()) {
						activity.fillCurrentPage();
						return true;
					}

				}
			}

			// When the fling is too short or slow, or the page cannot move, this falls back to the
			// default, which returns false.
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);

		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);

		}
	}
}

// Stand-in for the outside drag-and-drop list widget library (com.ericharlow.DragNDrop), written from
// its callers' use.
package com.ericharlow.DragNDrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belnovio.asdlite.R;

/**
 * A ListView that, while editable, drags a row by its move handle (R.id.ImageViewMove) and removes
 * a row by a tap on its delete handle (R.id.ImageViewDelete). Otherwise it is a plain ListView.
 * A picture of the dragged row follows the finger; on release the row under the finger is the
 * drop position.
 */
public class DragNDropListView extends ListView {

	private boolean mIsEditable;
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;

	private int mDragFrom = INVALID_POSITION;
	private View mDragView;
	private Bitmap mDragBitmap;
	private int mDragOffsetY;
	private int mDragY;
	private int mRemoveAt = INVALID_POSITION;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsEditable(boolean editable) {
		mIsEditable = editable;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mIsEditable) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			int position = pointToPosition(x, y);
			if (position == INVALID_POSITION) break;
			View row = getChildAt(position - getFirstVisiblePosition());
			if (isOnHandle(row, R.id.ImageViewMove, x, y)) {
				startDrag(row, position, y);
				return true;
			}
			if (isOnHandle(row, R.id.ImageViewDelete, x, y)) {
				mRemoveAt = position;
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (mDragView != null) {
				mDragY = y;
				invalidate();
				if (mDragListener != null) mDragListener.onDrag(x, y, this);
				return true;
			}
			if (mRemoveAt != INVALID_POSITION) return true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragView != null) {
				View row = mDragView;
				int from = mDragFrom;
				mDragView = null;
				mDragBitmap = null;
				invalidate();
				if (mDragListener != null) mDragListener.onStopDrag(row);
				if (ev.getAction() == MotionEvent.ACTION_UP && mDropListener != null) {
					mDropListener.onDrop(from, positionAtY(y));
				}
				return true;
			}
			if (mRemoveAt != INVALID_POSITION) {
				int which = mRemoveAt;
				mRemoveAt = INVALID_POSITION;
				if (ev.getAction() == MotionEvent.ACTION_UP && pointToPosition(x, y) == which
						&& isOnHandle(getChildAt(which - getFirstVisiblePosition()), R.id.ImageViewDelete, x, y)
						&& mRemoveListener != null) {
					mRemoveListener.onRemove(which);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffsetY, null);
		}
	}

	private void startDrag(View row, int position, int y) {
		mDragFrom = position;
		mDragView = row;
		mDragOffsetY = y - row.getTop();
		mDragY = y;
		if (mDragListener != null) mDragListener.onStartDrag(row);
		// The row draws itself even while hidden, so the picture carries the drag highlight.
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		invalidate();
	}

	/** Whether (x, y) in list coordinates lies on the row's view with the given id. */
	private boolean isOnHandle(View row, int id, int x, int y) {
		View handle = row.findViewById(id);
		Rect r = new Rect();
		handle.getDrawingRect(r);
		offsetDescendantRectToMyCoords(handle, r);
		return r.contains(x, y);
	}

	/** The row at height y; above the first visible row the first, below the last the last. */
	private int positionAtY(int y) {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			if (y < getChildAt(i).getBottom()) return first + i;
		}
		return first + getChildCount() - 1;
	}
}

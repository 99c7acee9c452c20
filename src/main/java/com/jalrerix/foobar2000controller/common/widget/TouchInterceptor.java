/*
 * Reorders list rows by dragging. onInterceptTouchEvent starts a drag only when a DropListener is
 * set and a press lands inside a row's icon view, and then takes over the gesture. onTouchEvent
 * moves that row by the finger's vertical travel, then restores it on release and reports the
 * source and target positions. mDragPos marks whether a drag is in progress.
 */
package com.jalrerix.foobar2000controller.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalrerix.foobar2000controller.R;

/**
 * A ListView whose rows can be dragged by their handle (R.id.icon): the row
 * follows the finger, and on release the DropListener gets drop(from, to)
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragPos = INVALID_POSITION;
	private View mDragView;
	private int mLastY;
	private int mOffset;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int pos = pointToPosition(x, (int) ev.getY());
			if (pos != INVALID_POSITION) {
				// pointToPosition gives an adapter position, and subtracting the first visible
				// position turns it into a child index: position 12 with 10 first visible is child
				// 2.
				View row = getChildAt(pos - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.icon);
				if (handle != null && x >= handle.getLeft() && x <= handle.getRight()) {
					mDragPos = pos;
					mDragView = row;
					mLastY = (int) ev.getY();
					mOffset = 0;
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragView.offsetTopAndBottom((int) ev.getY() - mLastY);
			// The accumulated shift lets endDrag undo the whole move in one step: moves of +5 and
			// then -2 leave 3, which is undone by -3.
			mOffset += (int) ev.getY() - mLastY;
			mLastY = (int) ev.getY();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			endDrag(); // the row back in place first, or it would be the row found under the finger
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to == INVALID_POSITION)
				to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
			if (to != mDragPos)
				mDropListener.drop(mDragPos, to);
			mDragPos = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			mDragPos = INVALID_POSITION;
			break;
		}
		return true;
	}

	private void endDrag() {
		mDragView.offsetTopAndBottom(-mOffset);
		mDragView = null;
	}
}

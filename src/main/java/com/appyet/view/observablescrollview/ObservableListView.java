/*
 * Works out the list's vertical scroll offset in pixels and passes it, with touch-down and
 * touch-end events, to one ObservableScrollViewCallbacks. At construction the list installs its
 * own scroll listener, which forwards each event to any listener set from outside before computing
 * the offset. dispatchTouchEvent sets the firstScroll and dragging flags and records the offset at
 * touch-down. updateScrollY reads those flags when reporting, and touchEnded compares against the
 * recorded offset to choose a ScrollState.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports its scroll position, the touch going down and the direction of the
 * scroll when the touch ends to its ObservableScrollViewCallbacks.
 */
public class ObservableListView extends ListView {
	private ObservableScrollViewCallbacks callbacks;
	private OnScrollListener userScrollListener;
	// Heights of the rows seen so far, by adapter position, to turn the first visible row into a
	// pixel offset.
	private final SparseIntArray rowHeights = new SparseIntArray();
	private int scrollY;
	private int previousScrollY;
	private int scrollYAtDown;
	/**
	 * True from a touch-down until the first scroll change reported after it.
	 */
	private boolean firstScroll;
	private boolean dragging;

	public ObservableListView(Context context) {
		super(context);
		init();
	}

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ObservableListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Calls super because this class's own setOnScrollListener only stores the listener.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				if (userScrollListener != null) {
					userScrollListener.onScrollStateChanged(view, state);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (userScrollListener != null) {
					userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				updateScrollY(firstVisibleItem);
			}
		});
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * The list listens to its own scrolling, so a listener set from outside is called from there.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		userScrollListener = listener;
	}

	private void updateScrollY(int firstVisibleItem) {
		if (getChildCount() == 0) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			rowHeights.put(firstVisibleItem + i, child.getHeight());
		}
		int offset = 0;
		for (int position = 0; position < firstVisibleItem; position++) {
			// A row not laid out yet is assumed to be as tall as the current first visible row.
			offset += rowHeights.get(position, getChildAt(0).getHeight());
		}
		// Example: rows 0 to 4 seen at 100 px, and first visible row 3 with its top at -40, give
		// 300 + 40 = 340.
		scrollY = offset - getChildAt(0).getTop();
		// Reports only real changes, so a pass that leaves the offset as it was does not call
		// back.
		if (scrollY != previousScrollY && callbacks != null) {
			callbacks.onScrollChanged(scrollY, firstScroll, dragging);
			firstScroll = false;
		}
		previousScrollY = scrollY;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchDown();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchEnded();
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	private void touchDown() {
		firstScroll = true;
		dragging = true;
		scrollYAtDown = scrollY;
		if (callbacks != null) {
			callbacks.onDownMotionEvent();
		}
	}

	private void touchEnded() {
		dragging = false;
		if (callbacks != null) {
			ScrollState state = ScrollState.STOP;
			// A larger offset means the content moved toward the end of the list, which
			// ScrollState names UP; equal offsets give STOP.
			if (scrollY > scrollYAtDown) {
				state = ScrollState.UP;
			} else if (scrollY < scrollYAtDown) {
				state = ScrollState.DOWN;
			}
			callbacks.onUpOrCancelMotionEvent(state);
		}
	}
}

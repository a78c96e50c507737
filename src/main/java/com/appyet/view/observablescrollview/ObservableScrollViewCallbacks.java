package com.appyet.view.observablescrollview;

/**
 * Receives the scroll and touch events of an observable scrolling view.
 */
public interface ObservableScrollViewCallbacks {
	/**
	 * The content scrolled to scrollY. firstScroll is true for the first change after a touch
	 * went down; dragging is true while the finger is on the view.
	 */
	void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

	void onDownMotionEvent();

	/**
	 * The touch ended; scrollState tells which way the content moved during it.
	 */
	void onUpOrCancelMotionEvent(ScrollState scrollState);
}

package com.appyet.context;

/**
 * Tells the app-wide parts of the window that the visible page changed: the foot bar, hidden
 * by scrolling on the old page, comes back.
 */
public class UiNotifier {
	private final FloatingBar floatingBar;

	public UiNotifier(FloatingBar floatingBar) {
		this.floatingBar = floatingBar;
	}

	public void onPageChanged() {
		floatingBar.show();
	}
}

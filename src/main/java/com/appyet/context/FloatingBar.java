package com.appyet.context;

import android.view.View;

/**
 * The bar at the foot of the main window, shown and hidden by screens as the user scrolls.
 * MainActivity hands it its view.
 */
public class FloatingBar {
	private View view;

	public void attach(View view) {
		this.view = view;
	}

	public void show() {
		if (view != null) view.setVisibility(View.VISIBLE);
	}

	public void hide() {
		if (view != null) view.setVisibility(View.GONE);
	}

	public boolean isShown() {
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}

package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import refresh.RefreshLayout;

/**
 * A SwipeRefreshLayout whose pull gesture starts only when none of its swipeable children (found
 * by id anywhere below it) that are shown can scroll further up. This lets a list and the empty
 * view beside it, or a web view inside another layout, both start a refresh.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
	private int[] swipeableChildIds;

	public MultiSwipeRefreshLayout(Context context) {
		super(context);
	}

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeableChildren(int... ids) {
		swipeableChildIds = ids;
	}

	public void setOnRefreshListener(final RefreshLayout.RefreshListener listener) {
		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				listener.onRefreshRequested();
			}
		});
	}

	@Override
	public boolean canChildScrollUp() {
		if (swipeableChildIds == null || swipeableChildIds.length == 0) {
			return super.canChildScrollUp();
		}
		for (int id : swipeableChildIds) {
			View child = findViewById(id);
			if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}
}

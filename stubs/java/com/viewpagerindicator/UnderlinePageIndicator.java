/*
 * Stand-in for ViewPagerIndicator's UnderlinePageIndicator (com.viewpagerindicator), whose only
 * served build needs the old support library: a line under an androidx ViewPager that shows which
 * page is current and follows the paging. The line is one page's share of the width, or
 * setThumbWidth pixels wide moving along the whole width.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private float positionOffset;
	private int thumbWidth;
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	public UnderlinePageIndicator(Context context) {
		this(context, null);
	}

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF33B5E5);
	}

	public void setViewPager(ViewPager view) {
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = view;
		// The library throws IllegalStateException when the pager has no adapter yet; this stub
		// binds it anyway, and onDraw draws nothing until an adapter appears.
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	public void setThumbWidth(int thumbWidthPx) {
		thumbWidth = thumbWidthPx;
		invalidate();
	}

	public void setSelectedColor(int selectedColor) {
		paint.setColor(selectedColor);
		invalidate();
	}

	/**
	 * Moves the pager to item and the line with it.
	 */
	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		currentPage = item;
		positionOffset = 0;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		float available = getWidth() - getPaddingLeft() - getPaddingRight();
		float lineWidth;
		float travel;
		if (thumbWidth > 0) {
			lineWidth = Math.min(thumbWidth, available);
			travel = count > 1 ? (available - lineWidth) / (count - 1) : 0;
		} else {
			lineWidth = available / count;
			travel = lineWidth;
		}
		float start = travel * (currentPage + positionOffset);
		float left = getLayoutDirection() == LAYOUT_DIRECTION_RTL
				? getWidth() - getPaddingRight() - start - lineWidth
				: getPaddingLeft() + start;
		canvas.drawRect(left, getPaddingTop(), left + lineWidth, getHeight() - getPaddingBottom(), paint);
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		currentPage = position;
		positionOffset = offset;
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, offset, offsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
			positionOffset = 0;
			invalidate();
		}
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}

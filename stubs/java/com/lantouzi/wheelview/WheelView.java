/*
 * Stand-in for lantouzi's WheelView (com.lantouzi.wheelview), which no registry serves: a
 * horizontal wheel of marks, one per item, dragged sideways. The item under the centre is
 * highlighted and labelled; while the centre item changes the listener hears
 * onWheelItemChanged, and when the wheel settles on an item, onWheelItemSelected.
 */
package com.lantouzi.wheelview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
	public interface OnWheelItemSelectedListener {
		void onWheelItemChanged(WheelView wheelView, int position);

		void onWheelItemSelected(WheelView wheelView, int position);
	}

	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float markSpacing;
	private List<String> items = new ArrayList<>();
	private OnWheelItemSelectedListener listener;
	private int selectedIndex;
	// Distance in pixels from item 0 to the centre of the view.
	private float scrollOffset;
	private float lastTouchX;
	private ValueAnimator settleAnimator;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		// attrs go only to View here: this stub reads none of the library's own wheel attributes
		// from XML, such as its colours or mark spacing.
		super(context, attrs);
		markSpacing = dp(16);
		markPaint.setColor(0xFFEEEEEE);
		markPaint.setStrokeWidth(dp(1));
		markPaint.setTextAlign(Paint.Align.CENTER);
		highlightPaint.setColor(0xFFF74C39);
		highlightPaint.setStrokeWidth(dp(2));
		highlightPaint.setTextAlign(Paint.Align.CENTER);
		highlightPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setItems(List<String> items) {
		this.items = items != null ? items : new ArrayList<String>();
		selectedIndex = Math.max(0, Math.min(selectedIndex, this.items.size() - 1));
		scrollOffset = selectedIndex * markSpacing;
		invalidate();
	}

	public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setMarkColor(int color) {
		markPaint.setColor(color);
		invalidate();
	}

	public void setHighlightColor(int color) {
		highlightPaint.setColor(color);
		invalidate();
	}

	/**
	 * Puts the item at index under the centre, without telling the listener.
	 */
	public void selectIndex(int index) {
		if (settleAnimator != null) {
			settleAnimator.cancel();
		}
		selectedIndex = Math.max(0, Math.min(index, items.size() - 1));
		scrollOffset = selectedIndex * markSpacing;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = resolveSize((int) dp(60), heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centreX = getWidth() / 2f;
		float bottom = getHeight() - getPaddingBottom();
		float markHeight = (bottom - getPaddingTop()) / 3f;
		for (int i = 0; i < items.size(); i++) {
			float x = centreX + i * markSpacing - scrollOffset;
			if (x < -markSpacing || x > getWidth() + markSpacing) {
				continue;
			}
			if (i == selectedIndex) {
				canvas.drawLine(x, bottom - 2 * markHeight, x, bottom, highlightPaint);
				canvas.drawText(items.get(i), x, bottom - 2 * markHeight - dp(6), highlightPaint);
			} else {
				canvas.drawLine(x, bottom - markHeight, x, bottom, markPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (items.isEmpty()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (settleAnimator != null) {
					settleAnimator.cancel();
				}
				lastTouchX = event.getX();
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				scrollOffset += lastTouchX - event.getX();
				lastTouchX = event.getX();
				scrollOffset = Math.max(0, Math.min(scrollOffset, (items.size() - 1) * markSpacing));
				updateCentreItem();
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// On release this stub only slides to the nearest item; the library's wheel also
				// flings on at the finger's speed before it settles.
				settle();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private void updateCentreItem() {
		int index = Math.round(scrollOffset / markSpacing);
		index = Math.max(0, Math.min(index, items.size() - 1));
		if (index != selectedIndex) {
			selectedIndex = index;
			if (listener != null) {
				listener.onWheelItemChanged(this, index);
			}
		}
	}

	/** Slides the nearest item under the centre, then reports it selected. */
	private void settle() {
		settleAnimator = ValueAnimator.ofFloat(scrollOffset, selectedIndex * markSpacing);
		settleAnimator.setDuration(150);
		settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollOffset = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		settleAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				if (listener != null) {
					listener.onWheelItemSelected(WheelView.this, selectedIndex);
				}
			}
		});
		settleAnimator.start();
	}
}

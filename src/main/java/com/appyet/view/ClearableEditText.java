/*
 * An AppCompatEditText that shows a clear icon on its left or right side while it holds text. A
 * TextWatcher refreshes the icon after every edit. onTouchEvent treats a finger lifted over the
 * icon as a clear request: it empties the text and calls the listener.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * An edit text with a clear icon at its left or right edge, shown while it holds text. Tapping
 * the icon empties the field and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {
	public enum Location {
		LEFT,
		RIGHT
	}

	public interface Listener {
		void didClearText();
	}

	private Drawable clearIcon;
	private Location location = Location.RIGHT;
	private Listener listener;

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		clearIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
		// The cast binds before the arithmetic, so a 32.7 px text size gives 32 * 3 / 2 = 48 px.
		int size = (int) getTextSize() * 3 / 2;
		// Bounds must be set here because setCompoundDrawables draws with the drawable's own
		// bounds rather than its intrinsic size.
		clearIcon.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateClearIcon();
			}
		});
		// This sets the icon state for any text the field already holds when it is created.
		updateClearIcon();
	}

	public void setClearIconLocation(Location location) {
		this.location = location;
		updateClearIcon();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private void updateClearIcon() {
		// The icon is present only while there is text, so onTouchEvent finds a non-null drawable
		// only in that case.
		Drawable icon = getText() != null && getText().length() > 0 ? clearIcon : null;
		Drawable[] drawables = getCompoundDrawables();
		if (location == Location.LEFT) {
			// The top and bottom drawables are kept, and the opposite side is cleared so that
			// changing location does not leave an icon on both sides.
			setCompoundDrawables(icon, drawables[1], null, drawables[3]);
		} else {
			setCompoundDrawables(null, drawables[1], icon, drawables[3]);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable[] drawables = getCompoundDrawables();
		Drawable shown = location == Location.LEFT ? drawables[0] : drawables[2];
		if (shown != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
			float x = event.getX();
			// The hit test checks only x, measuring the icon's width plus the padding on that side
			// from the matching edge.
			boolean onIcon = location == Location.LEFT
					? x <= getPaddingLeft() + shown.getBounds().width()
					: x >= getWidth() - getPaddingRight() - shown.getBounds().width();
			if (onIcon) {
				setText("");
				if (listener != null) {
					listener.didClearText();
				}
				// The event is consumed so the base class does not also handle the tap, for
				// example by moving the cursor.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}

/*
 * Stand-in for a badge view library (q.rorbin badgeview, which no registry serves): collects the
 * look of a badge and binds a BadgeView to its target view.
 */
package badge;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class BadgeViewBuilder {
	private final Context context;
	private float paddingPx;
	private float textSizePx;
	private int textColor = Color.WHITE;
	private int backgroundColor = Color.RED;
	private boolean showShadow = true;
	private boolean animated = true;
	private float offsetXPx;
	private float offsetYPx;

	public BadgeViewBuilder(Context context) {
		this.context = context;
		textSizePx = toPx(11, TypedValue.COMPLEX_UNIT_SP);
		paddingPx = toPx(5, TypedValue.COMPLEX_UNIT_DIP);
	}

	private float toPx(float value, int unit) {
		return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
	}

	public BadgeViewBuilder setBadgePadding(float padding, boolean isDp) {
		paddingPx = isDp ? toPx(padding, TypedValue.COMPLEX_UNIT_DIP) : padding;
		return this;
	}

	public BadgeViewBuilder setBadgeTextSize(float size, boolean isSp) {
		textSizePx = isSp ? toPx(size, TypedValue.COMPLEX_UNIT_SP) : size;
		return this;
	}

	public BadgeViewBuilder setBadgeTextColor(int color) {
		textColor = color;
		return this;
	}

	public BadgeViewBuilder setBadgeBackgroundColor(int color) {
		backgroundColor = color;
		return this;
	}

	public BadgeViewBuilder setShowShadow(boolean showShadow) {
		this.showShadow = showShadow;
		return this;
	}

	public BadgeViewBuilder setGravityOffset(float offsetX, float offsetY, boolean isDp) {
		offsetXPx = isDp ? toPx(offsetX, TypedValue.COMPLEX_UNIT_DIP) : offsetX;
		offsetYPx = isDp ? toPx(offsetY, TypedValue.COMPLEX_UNIT_DIP) : offsetY;
		return this;
	}

	/** Whether the badge scales in when it is shown. */
	public BadgeViewBuilder setAnimated(boolean animated) {
		this.animated = animated;
		return this;
	}

	/**
	 * Makes the badge and draws it over target (a ViewGroup), with no text yet.
	 */
	public BadgeView bindTarget(View target) {
		BadgeView badge = new BadgeView(context, textSizePx, paddingPx, textColor, backgroundColor,
				showShadow, offsetXPx, offsetYPx);
		badge.setAnimated(animated);
		badge.bindTo((ViewGroup) target);
		return badge;
	}
}

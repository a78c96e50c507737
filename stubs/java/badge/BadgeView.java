/*
 * Stand-in for a badge view library (q.rorbin badgeview, which no registry serves): a small round
 * label drawn over the top-end corner of a target view, in the target's overlay. Text "" draws a
 * dot; null text or hide() removes it. A border colour draws a ring round it; an animated badge
 * scales in when shown. BadgeViewBuilder makes one.
 */
package badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public class BadgeView extends View {
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean hasBorder;
	private boolean animated;
	private final RectF badgeRect = new RectF();
	private String badgeText;
	private float paddingPx;
	private float offsetXPx;
	private float offsetYPx;
	private View target;

	BadgeView(Context context, float textSizePx, float paddingPx, int textColor, int backgroundColor,
			boolean showShadow, float offsetXPx, float offsetYPx) {
		super(context);
		this.paddingPx = paddingPx;
		this.offsetXPx = offsetXPx;
		this.offsetYPx = offsetYPx;
		textPaint.setTextSize(textSizePx);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(textColor);
		backgroundPaint.setColor(backgroundColor);
		if (showShadow) {
			backgroundPaint.setShadowLayer(dp(1), 0, dp(1), Color.argb(0x55, 0, 0, 0));
		}
	}

	private float dp(float value) {
		return value * getResources().getDisplayMetrics().density;
	}

	/**
	 * Lays the badge over the whole target, in the target's overlay, and keeps it there as the
	 * target is laid out again.
	 */
	void bindTo(ViewGroup targetView) {
		target = targetView;
		// A group that draws nothing itself skips draw(), and with it its overlay, when drawn in
		// software.
		targetView.setWillNotDraw(false);
		targetView.getOverlay().add(this);
		layout(0, 0, targetView.getWidth(), targetView.getHeight());
		targetView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				layout(0, 0, right - left, bottom - top);
			}
		});
	}

	public BadgeView setBadgeText(String text) {
		boolean shown = badgeText == null && text != null;
		badgeText = text;
		animate().cancel();
		setAlpha(1f);
		setScaleX(1f);
		setScaleY(1f);
		if (shown && animated) {
			// Scales in from the badge's corner of the target.
			setPivotX(getLayoutDirection() == LAYOUT_DIRECTION_RTL ? 0 : getWidth());
			setPivotY(0);
			setScaleX(0f);
			setScaleY(0f);
			animate().scaleX(1f).scaleY(1f).setDuration(150);
		}
		invalidateBadge();
		return this;
	}

	void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public BadgeView setBorderColor(int color) {
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(dp(1));
		borderPaint.setColor(color);
		hasBorder = true;
		invalidateBadge();
		return this;
	}

	public BadgeView setBadgeTextColor(int color) {
		textPaint.setColor(color);
		invalidateBadge();
		return this;
	}

	public BadgeView setBadgeBackgroundColor(int color) {
		backgroundPaint.setColor(color);
		invalidateBadge();
		return this;
	}

	/**
	 * Removes the badge, fading it out first when animate is true.
	 */
	public void hide(boolean animate) {
		if (animate && badgeText != null) {
			animate().alpha(0f).withEndAction(new Runnable() {
				@Override
				public void run() {
					setBadgeText(null);
				}
			});
		} else {
			setBadgeText(null);
		}
	}

	private void invalidateBadge() {
		invalidate();
		if (target != null) {
			target.invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (badgeText == null) {
			return;
		}
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		float textHeight = metrics.descent - metrics.ascent;
		float height;
		float width;
		if (badgeText.isEmpty()) {
			height = dp(10);
			width = height;
		} else {
			height = textHeight + 2 * paddingPx;
			width = Math.max(height, textPaint.measureText(badgeText) + 2 * paddingPx);
		}
		boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
		float left = rtl ? offsetXPx : getWidth() - width - offsetXPx;
		badgeRect.set(left, offsetYPx, left + width, offsetYPx + height);
		canvas.drawRoundRect(badgeRect, height / 2, height / 2, backgroundPaint);
		if (hasBorder) {
			float inset = borderPaint.getStrokeWidth() / 2;
			badgeRect.inset(inset, inset);
			canvas.drawRoundRect(badgeRect, height / 2 - inset, height / 2 - inset, borderPaint);
			badgeRect.inset(-inset, -inset);
		}
		if (!badgeText.isEmpty()) {
			float baseline = badgeRect.centerY() - (metrics.ascent + metrics.descent) / 2;
			canvas.drawText(badgeText, badgeRect.centerX(), baseline, textPaint);
		}
	}
}

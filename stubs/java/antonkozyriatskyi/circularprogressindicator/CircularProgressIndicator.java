/*
 * Stand-in for antonKozyriatskyi's CircularProgressIndicator, which no registry serves: a ring
 * whose arc, drawn clockwise from the top, shows progress out of 100. A rise in progress can be
 * animated.
 */
package antonkozyriatskyi.circularprogressindicator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CircularProgressIndicator extends View {
	/**
	 * Maximum fixed at 100 here; the library lets the maximum be set.
	 */
	private static final double MAX_PROGRESS = 100;
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();
	private double progress;
	// The progress being drawn, which trails progress while an animation runs.
	private double shownProgress;
	private boolean animationEnabled = true;
	private ValueAnimator animator;

	public CircularProgressIndicator(Context context) {
		this(context, null);
	}

	public CircularProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stub reads no custom XML attributes; the library takes colours and widths from them.
		float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(stroke);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(0xFF3F51B5);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(0x22000000);
	}

	public double getProgress() {
		return progress;
	}

	public void setAnimationEnabled(boolean enabled) {
		animationEnabled = enabled;
	}

	public void setProgressColor(int color) {
		progressPaint.setColor(color);
		invalidate();
	}

	public void setCurrentProgress(double current) {
		progress = Math.max(0, Math.min(current, MAX_PROGRESS));
		if (animator != null) {
			animator.cancel();
		}
		if (animationEnabled) {
			animator = ValueAnimator.ofFloat((float) shownProgress, (float) progress);
			animator.setDuration(300);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					shownProgress = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.start();
		} else {
			shownProgress = progress;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = progressPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		arcBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
		canvas.drawOval(arcBounds, trackPaint);
		// Draws only track and arc; the library also draws the progress as centred text.
		canvas.drawArc(arcBounds, -90, (float) (360 * shownProgress / MAX_PROGRESS), false, progressPaint);
	}
}

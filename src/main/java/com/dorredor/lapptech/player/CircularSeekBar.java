/*
 * Draws a round progress dial and turns touches on it into a progress value. A touch angle becomes
 * progress through progressAt, the private setProgress clamps it to 0..max, redraws and tells the
 * listener, and onDraw turns the progress back into an arc length. The public setProgress and
 * touches share that one private method, so clamping and notifying work the same for code and for
 * the finger.
 */
package com.dorredor.lapptech.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Knob seek bar: track and progress drawn over a 270 degree sweep starting at 135 degrees (the
 * same rule the fragments use to rotate the knob images). Default max 100, or android:max from
 * the layout. A touch reports fromUser true, setProgress reports fromUser false.
 */
public class CircularSeekBar extends View {

	/**
	 * Namespace for reading android:max straight from the layout attributes, without a styleable
	 * of its own.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final int START_ANGLE = 135;
	private static final int SWEEP_ANGLE = 270;

	public interface OnSeekBarChangeListener {
		void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(CircularSeekBar seekBar);

		void onStopTrackingTouch(CircularSeekBar seekBar);
	}

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();
	private int max = 100;
	private int progress;
	private OnSeekBarChangeListener listener;

	public CircularSeekBar(Context context) {
		this(context, null);
	}

	public CircularSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			// A negative android:max becomes 0, which leaves the dial showing only the track.
			max = Math.max(0, attrs.getAttributeIntValue(ANDROID_NS, "max", max));
		}
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		trackPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		trackPaint.setColor(Color.DKGRAY);
		// Copies the stroke style, round cap and 4dp width from the track, so only the colour is
		// set afterwards; swapping these two lines would lose the blue.
		progressPaint.set(trackPaint);
		progressPaint.setColor(0xFF2196F3);
	}

	public int getMax() {
		return max;
	}

	/** Also clamps the current progress to the new max. */
	public void setMax(int max) {
		this.max = Math.max(0, max);
		if (progress > this.max) {
			progress = this.max;
		}
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		setProgress(progress, false);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Clamps before storing, e.g. 130 with max 100 stores and reports 100. The listener is called
	 * even when the value did not change.
	 */
	private void setProgress(int value, boolean fromUser) {
		progress = Math.max(0, Math.min(max, value));
		invalidate();
		if (listener != null) {
			listener.onProgressChanged(this, progress, fromUser);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Half the stroke width is taken off so the stroke stays inside the content box; a view
		// too small for its stroke draws nothing.
		float radius = Math.min(contentWidth(), contentHeight()) / 2f - trackPaint.getStrokeWidth() / 2;
		if (radius <= 0) {
			return;
		}
		float cx = centerX();
		float cy = centerY();
		arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
		if (max > 0 && progress > 0) {
			// The sweep grows linearly, e.g. progress 50 of 100 draws 135 degrees from the start.
			canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * progress / (float) max, false, progressPaint);
		}
	}

	@Override
	@SuppressWarnings("fallthrough")
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a scrolling parent from taking over the drag once the finger is down.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			// fall through: the touch point also sets the progress
		case MotionEvent.ACTION_MOVE:
			setProgress(progressAt(event.getX(), event.getY()), true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		default:
			break;
		}
		// Returning true for every action of an enabled view keeps the following move and up
		// events coming to this view.
		return true;
	}

	/** Angle clockwise from the arc start (y points down), kept in 0..270, scaled to 0..max. */
	private int progressAt(float x, float y) {
		// Example with max 100: a touch right of centre gives 0 minus 135, normalized to 225, so
		// 83; a touch straight above gives 135, so 50.
		double angle = Math.toDegrees(Math.atan2(y - centerY(), x - centerX())) - START_ANGLE;
		angle = (angle % 360 + 360) % 360;
		// A touch straight below centre gives 315, which is 45 past the end; 45 is not under 45,
		// so it snaps to 0 rather than to max.
		if (angle > SWEEP_ANGLE) {
			// The gap under the knob snaps to the nearer end.
			angle = angle - SWEEP_ANGLE < (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
		}
		return (int) Math.round(angle / SWEEP_ANGLE * max);
	}

	private int contentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int contentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private float centerX() {
		return getPaddingLeft() + contentWidth() / 2f;
	}

	private float centerY() {
		return getPaddingTop() + contentHeight() / 2f;
	}
}

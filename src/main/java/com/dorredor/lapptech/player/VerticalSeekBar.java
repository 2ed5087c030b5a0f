package com.dorredor.lapptech.player;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}
	public VerticalSeekBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	

	public void refreshLayout(){
		// Reuses the current size, with the old size given as zero.
		onSizeChanged(getWidth(), getHeight(), 0, 0); // Let's resize the view.
	}

	@Override
	protected void onDraw(Canvas c) {
		// Rotate the canvas by -90 degrees so that the bar grows upwards.
		c.rotate(-90);
		// Shift the rotated canvas back into the visible area, then draw.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}


	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// Measure with the width and height specs swapped, then report the
		// measured dimensions swapped back for the rotated view.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Pass width and height swapped, because the view is drawn rotated.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	// Handle touch events here.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Inverts y so the top gives max and the bottom gives 0. With max 100, height 200 and
			// y 50: 100 - 25 = 75. Touches outside the bar are clamped by setProgress.
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			// Forces the rotated bar to refresh so the thumb follows the new progress.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			break;

		case MotionEvent.ACTION_CANCEL:
			break;
		}
		// Consumes every event while enabled.
		return true;
	}
}

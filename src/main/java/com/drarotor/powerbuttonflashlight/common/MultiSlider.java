/*
 * Implements a two-thumb range slider in which every change goes through Thumb.setValue: direct
 * calls, setMin and setMax, per-thumb limits and touch drags. setValue reads the slider's shared
 * min, max and step and the other thumb's value, clamps and snaps the request, then redraws and
 * calls the single listener only when the value actually moved. Touch turns an x position into a
 * value and moves the thumb nearest to where the finger went down, until it lifts.
 */
package com.drarotor.powerbuttonflashlight.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drarotor.powerbuttonflashlight.R;

/**
 * A slider with two thumbs on one track. Values stay between min and max, on the step, inside
 * each thumb's own limits, and the thumbs never cross.
 */
public class MultiSlider extends View {

	public interface ThumbValueChangeListener {
		void onThumbValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
	}

	public class Thumb {
		private int value;
		/**
		 * The integer extremes mean a thumb has no limit of its own until one is set.
		 */
		private int minValue = Integer.MIN_VALUE;
		private int maxValue = Integer.MAX_VALUE;

		public int getValue() {
			return value;
		}

		public Thumb setMinValue(int minValue) {
			this.minValue = minValue;
			return setValue(value);
		}

		public Thumb setMaxValue(int maxValue) {
			this.maxValue = maxValue;
			return setValue(value);
		}

		public Thumb setValue(int requested) {
			// Thumb 0 is capped from above by thumb 1's value, and thumb 1 is held from below by
			// thumb 0's value. This is what keeps them from crossing.
			int index = thumbs[0] == this ? 0 : 1;
			int low = Math.max(Math.max(min, minValue), index == 1 ? thumbs[0].value : min);
			int high = Math.min(Math.min(max, maxValue), index == 0 ? thumbs[1].value : max);
			// Snaps to the step counted from min, then clamps. For example, with min 0 and step
			// 100, a request of 140 gives round(1.4)=1, so 100, and a request of 50 gives
			// round(0.5)=1, also 100.
			int stepped = min + Math.round((requested - min) / (float) step) * step;
			int newValue = Math.max(low, Math.min(high, stepped));
			// Setting the value a thumb already has neither redraws nor notifies the listener.
			if (newValue != value) {
				value = newValue;
				invalidate();
				if (listener != null) {
					listener.onThumbValueChanged(MultiSlider.this, this, index, value);
				}
			}
			return this;
		}
	}

	private final Thumb[] thumbs = new Thumb[2];
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int min = 0;
	private int max = 100;
	private int step = 1;
	private Thumb dragged;
	private ThumbValueChangeListener listener;

	public MultiSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumbs[0] = new Thumb();
		thumbs[1] = new Thumb();
		// Set directly rather than through setValue, so no listener call or redraw happens here.
		// Thumb 0 starts at the int default of 0, which equals the default min.
		thumbs[1].value = max;
		trackPaint.setColor(getResources().getColor(R.color.theme_primary_light));
		trackPaint.setStrokeWidth(6);
		thumbPaint.setColor(getResources().getColor(R.color.theme_primary_dark));
	}

	public void setStep(int step) {
		// Values below 1 become 1, because setValue divides by the step. Existing thumb values are
		// not re-snapped; only later setValue calls use the new step.
		this.step = Math.max(1, step);
	}

	public void setMin(int min) {
		this.min = min;
		// Only thumb 0 is re-clamped here, and only thumb 1 in setMax.
		thumbs[0].setValue(thumbs[0].value);
	}

	public void setMax(int max) {
		this.max = max;
		thumbs[1].setValue(thumbs[1].value);
	}

	public Thumb getThumb(int index) {
		return thumbs[index];
	}

	public void setOnThumbValueChangeListener(ThumbValueChangeListener listener) {
		this.listener = listener;
	}

	private float radius() {
		// The thumb radius is a quarter of the view's height, so a thumb's diameter is half the
		// height. The track is inset by one radius at each end so the end thumbs fit.
		return getHeight() / 4f;
	}

	private float toX(int value) {
		float r = radius();
		// Example: width 400 and height 40 give r=10, so value 50 of 0..100 lands at x = 10 +
		// 380*0.5 = 200. Math.max keeps a zero range from dividing by zero.
		return r + (getWidth() - 2 * r) * (value - min) / (float) Math.max(1, max - min);
	}

	private int toValue(float x) {
		float r = radius();
		// The inverse of toX: x=200 in the same 400x40 view gives 0 + round(190/380*100) = 50. The
		// 1f floor avoids dividing by zero before the view has a width.
		return min + Math.round((x - r) / Math.max(1f, getWidth() - 2 * r) * (max - min));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		canvas.drawLine(toX(min), y, toX(max), y, trackPaint);
		for (Thumb thumb : thumbs) {
			canvas.drawCircle(toX(thumb.value), y, radius(), thumbPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int value = toValue(event.getX());
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Only the down event chooses the thumb, and a tie goes to thumb 0. Move events keep
			// dragging the same thumb.
			dragged = Math.abs(value - thumbs[0].value) <= Math.abs(value - thumbs[1].value) ? thumbs[0] : thumbs[1];
		}
		if (dragged != null) {
			dragged.setValue(value);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			dragged = null;
		}
		// Returning true claims the whole gesture, so move and up events keep arriving.
		return true;
	}
}

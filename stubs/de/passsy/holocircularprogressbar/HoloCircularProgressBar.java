/*
 * Stand-in for the HoloCircularProgressBar library, which no registry here serves: a plain ring
 * with only the members this app uses. It draws the ring in the background colour, the progress
 * arc (0 to 1, clockwise from the top) in the progress colour and a marker at the marker progress.
 */
package de.passsy.holocircularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class HoloCircularProgressBar extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private float mProgress;
	private float mMarkerProgress;
	private int mProgressColor;
	private int mProgressBackgroundColor;

	public HoloCircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public float getProgress() {
		return mProgress;
	}

	public void setProgress(float progress) {
		mProgress = progress;
		invalidate();
	}

	public void setMarkerProgress(float markerProgress) {
		mMarkerProgress = markerProgress;
		invalidate();
	}

	public void setProgressColor(int color) {
		mProgressColor = color;
		invalidate();
	}

	public void setProgressBackgroundColor(int color) {
		mProgressBackgroundColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		mBounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(mProgressBackgroundColor);
		canvas.drawArc(mBounds, 0, 360, false, mPaint);
		mPaint.setColor(mProgressColor);
		canvas.drawArc(mBounds, -90, 360 * mProgress, false, mPaint);
		// The marker: a short stroke across the ring, one and a half times its width.
		double angle = Math.toRadians(360 * mMarkerProgress - 90);
		float radius = mBounds.width() / 2;
		float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
		canvas.drawLine(mBounds.centerX() + cos * (radius - stroke), mBounds.centerY() + sin * (radius - stroke),
				mBounds.centerX() + cos * (radius + stroke), mBounds.centerY() + sin * (radius + stroke), mPaint);
	}
}

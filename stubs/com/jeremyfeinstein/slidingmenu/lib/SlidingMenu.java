/*
 * Stand-in for the SlidingMenu library, which no registry here serves, with only the members this
 * app calls. It wraps the activity's content and lays the menu over it on the chosen side, as wide
 * as the screen less the behind offset, with the shadow at its edge and the uncovered content
 * dimmed by the fade degree. A swipe toward the menu's side opens it; a swipe back or a tap on the
 * uncovered content closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout mMenu;
	private final int mTouchSlop;
	private int mMode = LEFT;
	private int mTouchMode;
	private int mShadowWidth;
	private Drawable mShadow;
	private int mBehindOffset;
	private float mFadeDegree;
	private float mDownX;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMenu = new FrameLayout(context);
		// Touches on the menu stay with the menu.
		mMenu.setClickable(true);
		mMenu.setVisibility(View.GONE);
		addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void setMode(int mode) {
		mMode = mode;
		((LayoutParams) mMenu.getLayoutParams()).gravity = mode == LEFT ? Gravity.LEFT : Gravity.RIGHT;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchMode = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float fadeDegree) {
		mFadeDegree = fadeDegree;
	}

	/** SLIDING_CONTENT: the menu slides over the activity's content area. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View above = content.getChildAt(0);
		content.removeView(above);
		addView(above, 0);
		content.addView(this);
	}

	public void setMenu(int layoutId) {
		LayoutInflater.from(getContext()).inflate(layoutId, mMenu);
	}

	public void showMenu() {
		mMenu.setVisibility(View.VISIBLE);
	}

	private boolean isMenuShowing() {
		return mMenu.getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mMenu.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == mMenu) {
			canvas.drawColor(Color.argb((int) (mFadeDegree * 255), 0, 0, 0));
			int edge = mMode == LEFT ? mMenu.getRight() : mMenu.getLeft() - mShadowWidth;
			mShadow.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			mShadow.draw(canvas);
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
		}
		if (isMenuShowing()) {
			return mDownX < mMenu.getLeft() || mDownX >= mMenu.getRight();
		}
		return mTouchMode == TOUCHMODE_FULLSCREEN && Math.abs(event.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float distance = event.getX() - mDownX;
			boolean open = Math.abs(distance) > mTouchSlop && (distance > 0) == (mMode == LEFT);
			mMenu.setVisibility(open ? View.VISIBLE : View.GONE);
		}
		return true;
	}
}

/*
 * Pages its children by moving its own scroll offset rather than the children. onLayout places the
 * pages side by side, touch handling drags the offset with the finger, and on release snapToScreen
 * starts a Scroller animation that computeScroll plays frame by frame. mCurScreen is the page
 * shown at rest. Each change to it goes through pageChanged, which updates the dot indicator and
 * HelpActivity's start button, so setIndictorView must run before the first snap.
 */
package com.weltaria.photo4nex.more;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children out side by side, one page each the width of this view, and pages through
 * them horizontally: a fling moves one page, a drag snaps to the nearest page.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Horizontal speed, in pixels per second, above which a release counts as a fling.
	 */
	private static final int SNAP_VELOCITY = 600;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen = 0;
	/**
	 * Distance in pixels a finger must move before the gesture counts as a drag rather than a tap
	 * on a child.
	 */
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mDragging = false;
	private IndictorView indictorView;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setIndictorView(IndictorView indictorView) {
		this.indictorView = indictorView;
		// Brings the new indicator in line with the current page at once.
		pageChanged();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each page gets this view's own size spec, so under an exact width each page is as
			// wide as this view.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Keeps the current page in view after a size change; for example, page 2 at width 480
		// scrolls to x 960.
		scrollTo(mCurScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				// Pages sit at x = 0, w, 2w and so on in content coordinates, and the scroll
				// offset picks which one shows.
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Requests another frame, so computeScroll runs again until the Scroller reports it is
			// done.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands while a snap is still animating is taken at once, so the page can
			// be caught mid-flight.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Returning true takes the rest of the gesture from the child and sends it to
		// onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta, which scrolls toward the next page.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity means the finger went right, so a fast swipe right goes back one
			// page; on the first page it falls through to the nearest-page case.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				// Rounds to the nearest page: at width 480, scroll 700 gives (700 + 240) / 480 = 1
				// and scroll 730 gives 2.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			// The tracker is given back after every gesture, and a fresh one is obtained on the
			// next touch.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	/**
	 * Scrolls to the page (kept within the first and last), at two milliseconds a pixel.
	 */
	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// At 2 ms a pixel, a full 480-pixel page takes 960 ms, and a zero distance takes 0 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			pageChanged();
		}
		invalidate();
	}

	/**
	 * The dots count from 1. HelpActivity's start button shows on the last page only.
	 */
	private void pageChanged() {
		indictorView.setCurentCircleNumber(mCurScreen + 1);
		if (mCurScreen == getChildCount() - 1) {
			HelpActivity.getInstance().button1.setVisibility(View.VISIBLE);
		} else {
			HelpActivity.getInstance().button1.setVisibility(View.GONE);
		}
	}
}

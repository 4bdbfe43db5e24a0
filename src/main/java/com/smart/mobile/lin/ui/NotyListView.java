/*
 * A ListView that, when swipe is enabled, lets a row be dragged sideways and dismissed, fading it
 * as it moves. A down event records the touched row and starts a velocity tracker; move events
 * past the touch slop switch into swiping and cancel the list's own handling; the up event decides
 * from distance or fling speed whether to slide the row out or back. After a dismiss animation the
 * listener receives the row position and the row view is restored for reuse.
 */
package com.smart.mobile.lin.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class NotyListView extends ListView {
	private boolean swipeEnabled=false;
	private float downX;
	private float downY;
	private VelocityTracker velocityTracker;
	private int touchedWidth;
	private boolean swiping;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private long animDuration = 150L;
	View touchedView;
	int touchedPosition;

	public NotyListView(Context context) {
		this(context, null);
	}

	public NotyListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NotyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		this.touchSlop = vc.getScaledTouchSlop();
		// Flings need eight times the system's minimum fling speed, so only quick flicks dismiss
		// by velocity alone.
		this.minFlingVelocity = 8 * vc.getScaledMinimumFlingVelocity();
		this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	public final void setSwipeEnabled(boolean swipeEnabled) {
		this.swipeEnabled = swipeEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (this.swipeEnabled)
			try {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					// Keeps the parent from taking the gesture while a row may be swiped, and
					// hands interception back when the gesture ends.
					getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					getParent().requestDisallowInterceptTouchEvent(false);
					break;
				default:
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return super.onInterceptTouchEvent(ev);
	}

	RootView.ItemClickBridge listener;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!this.swipeEnabled)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// A tap or cancelled gesture leaves its tracker behind; it is released here.
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			downX = ev.getX();
			downY = ev.getY();
			// Only a touch on a real row gets a tracker; otherwise later moves and the up event
			// fall through to normal list handling.
			touchedPosition = pointToPosition((int) downX, (int) downY);
			if (touchedPosition != AdapterView.INVALID_POSITION) {
				touchedView = getChildAt(touchedPosition - getFirstVisiblePosition());
				if (touchedView != null)
					touchedWidth = touchedView.getWidth();
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(ev);
			}
		}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_UP: {
			if (velocityTracker == null || touchedView == null || !swiping) {
				break;
			}
			float deltaX = ev.getX() - downX;
			// Velocity is computed in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = Math.abs(velocityTracker.getXVelocity());
			float velocityY = Math.abs(velocityTracker.getYVelocity());
			boolean dismiss = false;
			boolean dismissRight = false;
			// Distance is checked first: with a 400-pixel row, a drag beyond 200 pixels dismisses
			// in its direction; otherwise a mostly horizontal fling within the fling limits
			// dismisses in the fling's direction.
			if (Math.abs(deltaX) > touchedWidth / 2) {
				dismiss = true;
				dismissRight = deltaX > 0;
			} else if (minFlingVelocity <= velocityX && velocityX <= maxFlingVelocity
					&& velocityY < velocityX) {
				dismiss = true;
				dismissRight = velocityTracker.getXVelocity() > 0;
			}
			if (dismiss) {
				ViewPropertyAnimator.animate(touchedView)
						.translationX(dismissRight ? touchedWidth : -touchedWidth).alpha(0)
						.setDuration(animDuration)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// After the callback the view is returned to full opacity, zero
								// offset and its own height, since list rows are reused for other
								// positions.
								int originalHeight = touchedView.getHeight();
								if (listener != null)
									listener.onItemSelected(touchedPosition);
								com.nineoldandroids.view.ViewHelper.setAlpha(touchedView, 1f);
								com.nineoldandroids.view.ViewHelper.setTranslationX(touchedView, 0);
								ViewGroup.LayoutParams lp = touchedView.getLayoutParams();
								lp.height = originalHeight;
								touchedView.setLayoutParams(lp);
							}
						});
			} else {
				ViewPropertyAnimator.animate(touchedView).translationX(0).alpha(1)
						.setDuration(animDuration).setListener(null);
			}
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			swiping = false;
		}
			break;
		case MotionEvent.ACTION_MOVE: {
			if (velocityTracker == null || touchedView == null)
				return super.onTouchEvent(ev);
			velocityTracker.addMovement(ev);
			float deltaX = ev.getX() - downX;
			float deltaY = ev.getY() - downY;
			// A mostly horizontal move, more than the slop sideways and under it vertically,
			// starts a swipe.
			if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < touchSlop) {
				swiping = true;
				// Feeding a cancel through onTouchEvent reaches the ListView's own handling, which
				// then drops its pending press and scroll for this gesture.
				MotionEvent cancelEvent = MotionEvent.obtain(ev);
				cancelEvent
						.setAction(MotionEvent.ACTION_CANCEL | (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (swiping) {
				com.nineoldandroids.view.ViewHelper.setTranslationX(touchedView, deltaX);
				// Alpha falls twice as fast as the drag: with a 400-pixel row, 100 pixels gives
				// 0.5 and 200 or more gives 0, clamped to the range 0 to 1.
				com.nineoldandroids.view.ViewHelper
						.setAlpha(
								touchedView,
								Math.max(
										0f,
										Math.min(1f,
												1f - 2f * Math.abs(deltaX) / touchedWidth)));
				// Consuming the move stops the list from scrolling while a row is being dragged.
				return true;
			}
		}
			break;
		default:
		}
		return super.onTouchEvent(ev);
	}

	public final void setOnDismissListener(RootView.ItemClickBridge listener) {
		this.listener = listener;
	}
}

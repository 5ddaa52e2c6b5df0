/*
 * Turns raw touch events on a view into swipe, tap and movement callbacks that subclasses
 * override. onTouch hands each event to a GestureDetector whose listener tests drags (onScroll)
 * and flings (onFling) against the minimum distance, a 250 threshold and the screenLimit start
 * row. When a test passes, it calls onSwipeLeft, onSwipeRight, onSwipeTop or onSwipeBottom. The
 * callbacks are empty here, so any that are not overridden do nothing.
 */
package in.ellaria.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

	protected final GestureDetector gestureDetector;

	/**
	 * Minimum travel in pixels from the down point before a move counts as a swipe; the
	 * constructor replaces the 200 default with swipe_dist.
	 */
	private int SWIPE_MIN_DISTANCE = 200;

	/**
	 * Y coordinate that limits vertical swipes: a gesture that goes down above it can only swipe
	 * sideways.
	 */
	private int screenLimit;

	public OnSwipeTouchListener(Context ctx, int screenLimit, int swipe_dist) {
		this.screenLimit = screenLimit;
		this.SWIPE_MIN_DISTANCE = swipe_dist;
		gestureDetector = new GestureDetector(ctx, new GestureListener());
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private int SWIPE_MAX_OFF_PATH = 2500;
		private static final int SWIPE_THRESHOLD_VELOCITY = 250;

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true here makes onTouch report the down event as handled, so the view
			// keeps receiving the rest of the gesture.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			// The detector calls this only once it is sure the tap is not the first half of a
			// double tap.
			singleTap();
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// onScroll runs repeatedly while the finger drags, so one drag can fire a swipe
			// callback several times, and onFling can fire one again. distanceX/Y is the change
			// since the previous call, not a speed. Example: down at (500, 800), now at (250,
			// 820), distanceX 260, minimum 200: 250 > 200, 260 > 250 and drift 20 < 200, so
			// onSwipeLeft is called.
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				} else {
					// Any move of more than 13 px from the down point on either axis calls
					// doNotScroll, on every such call, before the swipe tests run.
					if (e1.getX() - e2.getX() > 13 || e2.getX() - e1.getX() > 13
							|| e1.getY() - e2.getY() > 13
							|| e2.getY() - e1.getY() > 13) {
						doNotScroll();
					}

					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(distanceX) > SWIPE_THRESHOLD_VELOCITY
							&& Math.abs(e1.getY() - e2.getY()) < 200) {
						onSwipeLeft();
						return false;
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(distanceX) > SWIPE_THRESHOLD_VELOCITY
							&& Math.abs(e1.getY() - e2.getY()) < 200) {
						onSwipeRight();
						return false;
					} else if (e1.getY() < screenLimit) {
						return false;
					}
					if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
							&& Math.abs(distanceY) > SWIPE_THRESHOLD_VELOCITY) {
						onSwipeTop();
					} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
							&& Math.abs(distanceY) > SWIPE_THRESHOLD_VELOCITY) {
						onSwipeBottom();
					}
				}
			} catch (Exception e) {
				// Exceptions, for example from a null e1, are printed and the gesture is reported
				// as not handled.
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
						&& Math.abs(e1.getY() - e2.getY()) < 200) {
					onSwipeLeft();
					return false;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
						&& Math.abs(e1.getY() - e2.getY()) < 200) {
					onSwipeRight();
					return false;
				} else if (e1.getY() < screenLimit) {
					return false;
				}
				if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					onSwipeTop();
				} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					onSwipeBottom();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeTop() {
	}

	public void onSwipeBottom() {
	}

	public void doNotScroll() {
	}

	public void singleTap() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

}

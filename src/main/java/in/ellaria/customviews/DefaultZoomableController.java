/*
 * Handles pinch zoom and drag for a view, keeping the result in a matrix that the view draws
 * through. onTouchEvent records where the first two fingers start and copies the current matrix,
 * then rebuilds the matrix on each move from that copy plus the fingers' change since the start.
 * After each move the matrix is clamped to the zoom range and the image is pushed back over the
 * view, and then the listener is notified. The owner must supply the image and view bounds before
 * moves arrive, because the clamping reads them.
 */
package in.ellaria.customviews;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Pinch-to-zoom and drag for a zoomable view. Two fingers scale around their midpoint and move
 * with it, one finger drags. The scale stays between 1 (the image as laid out) and MAX_SCALE, and
 * the image is kept over the view: a side larger than the view cannot leave a gap, a smaller one
 * stays centred. Starts disabled; setEnabled(true) turns it on.
 */
public class DefaultZoomableController implements ZoomableController {

	private static final float MAX_SCALE = 3.0f;

	private boolean mIsEnabled = false;
	private Listener mListener;

	private final RectF mViewBounds = new RectF();
	private final RectF mImageBounds = new RectF();

	/**
	 * The matrix that is drawn; getTransform hands out this same object, so it reflects every
	 * later change.
	 */
	private final Matrix mActiveTransform = new Matrix();
	/**
	 * Snapshot taken at each gesture start, so every move is computed fresh from it instead of
	 * piling small changes onto each other.
	 */
	private final Matrix mPreviousTransform = new Matrix();

	private final PointF mStartPoint0 = new PointF();
	private final PointF mStartPoint1 = new PointF();
	/**
	 * How many start points are recorded, from 0 to 2; 0 means no gesture is running and moves are
	 * ignored.
	 */
	private int mStartPointerCount = 0;

	private final RectF mTempRect = new RectF();
	private final float[] mTempValues = new float[9];

	public DefaultZoomableController() {
	}

	@Override
	public void setEnabled(boolean enabled) {
		mIsEnabled = enabled;
		if (!enabled) {
			reset();
		}
	}

	@Override
	public boolean isEnabled() {
		return mIsEnabled;
	}

	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void setImageBounds(RectF imageBounds) {
		mImageBounds.set(imageBounds);
	}

	@Override
	public void setViewBounds(RectF viewBounds) {
		mViewBounds.set(viewBounds);
	}

	@Override
	public Matrix getTransform() {
		return mActiveTransform;
	}

	@Override
	public float getScaleFactor() {
		mActiveTransform.getValues(mTempValues);
		// Reading only MSCALE_X works because the matrix only ever gets equal x/y scales and
		// translations, with no rotation or skew.
		return mTempValues[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsEnabled) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// A new finger restarts the gesture from the current matrix, so the extra finger
				// does not make the image jump; only the first two fingers are recorded.
				startGesture(event, -1);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Restarts from the fingers that stay down.
				startGesture(event, event.getActionIndex());
				break;
			case MotionEvent.ACTION_MOVE:
				if (mStartPointerCount > 0) {
					updateGesture(event);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Clearing the count makes later moves without a fresh DOWN do nothing.
				mStartPointerCount = 0;
				break;
		}
		// Returns true while enabled so the caller keeps receiving the rest of the stream.
		return true;
	}

	private void startGesture(MotionEvent event, int skipIndex) {
		mPreviousTransform.set(mActiveTransform);
		mStartPointerCount = 0;
		// Takes the first two pointers other than skipIndex (-1 skips none); for example, if index
		// 1 of three fingers lifts, points come from indices 0 and 2.
		for (int i = 0; i < event.getPointerCount() && mStartPointerCount < 2; i++) {
			if (i == skipIndex)
				continue;
			PointF point = mStartPointerCount == 0 ? mStartPoint0 : mStartPoint1;
			point.set(event.getX(i), event.getY(i));
			mStartPointerCount++;
		}
	}

	private void updateGesture(MotionEvent event) {
		// Starts from the snapshot so each move is the whole change since the gesture began.
		mActiveTransform.set(mPreviousTransform);
		if (mStartPointerCount >= 2 && event.getPointerCount() >= 2) {
			float startDistance = distance(mStartPoint0.x, mStartPoint0.y, mStartPoint1.x, mStartPoint1.y);
			float distance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
			float startX = (mStartPoint0.x + mStartPoint1.x) / 2;
			float startY = (mStartPoint0.y + mStartPoint1.y) / 2;
			float x = (event.getX(0) + event.getX(1)) / 2;
			float y = (event.getY(0) + event.getY(1)) / 2;
			if (startDistance > 0) {
				// Fingers 100 px apart at start and 150 px now give scale 1.5 around the start
				// midpoint, then the translation carries that midpoint to the current one.
				float scale = distance / startDistance;
				mActiveTransform.postScale(scale, scale, startX, startY);
			}
			mActiveTransform.postTranslate(x - startX, y - startY);
		} else {
			// One finger, or a two-finger start now down to one pointer, drags by pointer 0's
			// offset from its start.
			mActiveTransform.postTranslate(event.getX(0) - mStartPoint0.x, event.getY(0) - mStartPoint0.y);
		}
		limitScale();
		limitTranslation();
		if (mListener != null) {
			mListener.onTransformChanged(mActiveTransform);
		}
	}

	private void limitScale() {
		float scale = getScaleFactor();
		// A scale of 4 gives target 3 and a correction of 0.75, and 0.5 gives target 1; the
		// correction is applied around the view centre.
		float target = Math.max(1.0f, Math.min(MAX_SCALE, scale));
		if (target != scale) {
			float px = mViewBounds.centerX();
			float py = mViewBounds.centerY();
			mActiveTransform.postScale(target / scale, target / scale, px, py);
		}
	}

	private void limitTranslation() {
		RectF bounds = mTempRect;
		// Before an image is known its bounds are empty, so the view bounds stand in for it.
		bounds.set(mImageBounds.isEmpty() ? mViewBounds : mImageBounds);
		mActiveTransform.mapRect(bounds);
		float dx = offset(bounds.left, bounds.right, mViewBounds.left, mViewBounds.right);
		float dy = offset(bounds.top, bounds.bottom, mViewBounds.top, mViewBounds.bottom);
		if (dx != 0 || dy != 0) {
			mActiveTransform.postTranslate(dx, dy);
		}
	}

	/**
	 * How far the span [start, end] must move to cover [limitStart, limitEnd], or to be centred
	 * on it when it is the smaller one.
	 */
	private static float offset(float start, float end, float limitStart, float limitEnd) {
		float size = end - start;
		float limit = limitEnd - limitStart;
		// Span 0..200 in a limit of 0..400 is smaller and returns 100 to centre it; span 50..850
		// returns -50 to close the left gap; span -50..800 returns 0.
		if (size < limit) {
			return (limitStart + limitEnd) / 2 - (start + end) / 2;
		}
		if (start > limitStart) {
			return limitStart - start;
		}
		if (end < limitEnd) {
			return limitEnd - end;
		}
		return 0;
	}

	private static float distance(float x0, float y0, float x1, float y1) {
		float dx = x1 - x0;
		float dy = y1 - y0;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Returns to identity and notifies the listener, so the view redraws unzoomed.
	 */
	private void reset() {
		mActiveTransform.reset();
		mPreviousTransform.reset();
		mStartPointerCount = 0;
		if (mListener != null) {
			mListener.onTransformChanged(mActiveTransform);
		}
	}
}

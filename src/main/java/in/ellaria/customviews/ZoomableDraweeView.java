package in.ellaria.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;

/**
 * DraweeView that draws its image through a ZoomableController's transform, so the image can be
 * pinched and dragged. While the controller is enabled it gets the touches and a single tap still
 * counts as a click; while it is disabled (or there is none) the view handles touches as usual.
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {

	private final RectF mImageBounds = new RectF();
	private final RectF mViewBounds = new RectF();

	private ZoomableController mZoomableController;
	private GestureDetector mTapDetector;

	private final ZoomableController.Listener mZoomableListener = new ZoomableController.Listener() {
		@Override
		public void onTransformChanged(Matrix transform) {
			invalidate();
		}
	};

	public ZoomableDraweeView(Context context) {
		super(context);
		init();
	}

	public ZoomableDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
				.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
				.build());
		mTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
		});
	}

	public void setZoomableController(ZoomableController zoomableController) {
		if (mZoomableController != null) {
			mZoomableController.setListener(null);
		}
		mZoomableController = zoomableController;
		if (mZoomableController != null) {
			mZoomableController.setListener(mZoomableListener);
			updateZoomableControllerBounds();
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateZoomableControllerBounds();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image bounds are known only once the image has arrived, so they are refreshed on
		// every draw.
		updateZoomableControllerBounds();
		int saveCount = canvas.save();
		if (mZoomableController != null) {
			canvas.concat(mZoomableController.getTransform());
		}
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mZoomableController != null && mZoomableController.isEnabled()) {
			mTapDetector.onTouchEvent(event);
			if (mZoomableController.onTouchEvent(event)) {
				if (mZoomableController.getScaleFactor() > 1.0f) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	private void updateZoomableControllerBounds() {
		if (mZoomableController == null) {
			return;
		}
		if (hasHierarchy()) {
			getHierarchy().getActualImageBounds(mImageBounds);
		}
		mViewBounds.set(0, 0, getWidth(), getHeight());
		mZoomableController.setImageBounds(mImageBounds);
		mZoomableController.setViewBounds(mViewBounds);
	}
}

package in.ellaria.customviews.zoomable;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * The view feeds touch events and the image and view bounds to this controller. It reads the
 * resulting Matrix and scale factor, and a Listener is told each time that matrix changes.
 */
public interface ZoomableController {

  /**
   * Tells the ZoomableController whether to intercept touch events.
   */
  void setEnabled(boolean enabled);

  /**
   * Returns whether the ZoomableController is interested in touch events.
   */
  boolean isEnabled();

  /**
   * Notifies the ZoomableController of touch events
   * (this is usually called by the containing View or GestureDetector).
   */
  boolean onTouchEvent(MotionEvent motionEvent);

  /** Gets the current transform */
  Matrix getTransform();

  /** Gets the current scale factor */
  float getScaleFactor();

  /** Sets the bounds for the underlying data */
  void setImageBounds(RectF imageBounds);

  /** Sets the bounds for the view */
  void setViewBounds(RectF viewBounds);

  /** Sets the listener */
  void setListener(Listener listener);

  /** Listener for zoomable controller events */
  public static interface Listener {

    /** Called whenever the transform matrix has changed */
    void onTransformChanged(Matrix transform);
  }
}

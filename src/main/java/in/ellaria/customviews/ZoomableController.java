package in.ellaria.customviews;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Contract between a zoomable view and its gesture handling. The view passes in touch events and
 * both bounds, reads back the transform and scale, and learns of changes through Listener.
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

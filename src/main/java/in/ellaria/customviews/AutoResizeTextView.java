package in.ellaria.customviews;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text until it fits the space it was laid out in (counters and names
 * in fixed-size rows). The size given in XML or through setTextSize is the largest it uses; it
 * goes back up to that size when shorter text is set.
 */
public class AutoResizeTextView extends TextView {

	/** Smallest size, in pixels, the text is shrunk to. */
	private static final float MIN_TEXT_SIZE = 8;

	private float mMaxTextSize;
	private boolean mNeedsResize = false;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMaxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		mNeedsResize = true;
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			mNeedsResize = true;
		}
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		mMaxTextSize = getTextSize();
		mNeedsResize = true;
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mMaxTextSize = getTextSize();
		mNeedsResize = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || mNeedsResize) {
			int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
			if (widthLimit > 0 && heightLimit > 0) {
				// getMaxLines exists from API 16.
				boolean singleLine = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getMaxLines() == 1;
				float size = fitTextSize(getPaint(), getText(), mMaxTextSize, widthLimit, heightLimit, singleLine);
				if (size != getTextSize()) {
					super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}
			}
			mNeedsResize = false;
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Largest size from maxSize down (to MIN_TEXT_SIZE at the least) at which the text fits
	 * width x height. With singleLine the text must also fit on one line.
	 */
	static float fitTextSize(TextPaint paint, CharSequence text, float maxSize, int width, int height, boolean singleLine) {
		if (text == null || text.length() == 0 || maxSize <= MIN_TEXT_SIZE) {
			return maxSize;
		}
		TextPaint testPaint = new TextPaint(paint);
		float low = MIN_TEXT_SIZE;
		float high = maxSize;
		if (fits(testPaint, text, high, width, height, singleLine)) {
			return high;
		}
		// Binary search to half a pixel.
		while (high - low > 0.5f) {
			float mid = (low + high) / 2;
			if (fits(testPaint, text, mid, width, height, singleLine)) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return low;
	}

	private static boolean fits(TextPaint paint, CharSequence text, float size, int width, int height, boolean singleLine) {
		paint.setTextSize(size);
		if (singleLine) {
			return paint.measureText(text, 0, text.length()) <= width
					&& paint.getFontMetricsInt(null) <= height;
		}
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
		if (layout.getHeight() > height) {
			return false;
		}
		for (int i = 0; i < layout.getLineCount(); i++) {
			if (layout.getLineWidth(i) > width) {
				return false;
			}
		}
		return true;
	}
}

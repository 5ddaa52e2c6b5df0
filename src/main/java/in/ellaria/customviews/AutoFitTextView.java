package in.ellaria.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that fits its text into its maximum width and height (setMaxWidth / setMaxHeight): the
 * size given to setTextSize is the largest one tried, and the text is shrunk until every line fits
 * inside that box. The comic camera draws bubble texts with it.
 */
public class AutoFitTextView extends TextView {

	private float mMaxTextSize;
	// Kept here because TextView's getters for them exist only from API 16.
	private int mMaxWidth = -1;
	private int mMaxHeight = -1;

	public AutoFitTextView(Context context) {
		this(context, null);
	}

	public AutoFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mMaxTextSize = getTextSize();
		refitText();
	}

	@Override
	public void setMaxWidth(int maxpixels) {
		super.setMaxWidth(maxpixels);
		mMaxWidth = maxpixels;
		refitText();
	}

	@Override
	public void setMaxHeight(int maxHeight) {
		super.setMaxHeight(maxHeight);
		mMaxHeight = maxHeight;
		refitText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText();
	}

	/**
	 * Sets the largest size, up to the requested one, at which the text fits the max box. Does
	 * nothing until both maxima are set.
	 */
	private void refitText() {
		if (mMaxTextSize <= 0) {
			return;
		}
		if (mMaxWidth <= 0 || mMaxHeight <= 0) {
			return;
		}
		int width = mMaxWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = mMaxHeight - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float size = AutoResizeTextView.fitTextSize(getPaint(), getText(), mMaxTextSize, width, height, false);
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}

package in.ellaria.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose measured width never exceeds the width given to setMaxWidth (0 = no cap),
 * so a chat bubble wraps its text before reaching the other side of the screen.
 */
public class MaxWidthRelativeLayout extends RelativeLayout {

	private int mMaxWidth = 0;

	public MaxWidthRelativeLayout(Context context) {
		super(context);
	}

	public MaxWidthRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaxWidthRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setMaxWidth(int maxWidth) {
		if (mMaxWidth != maxWidth) {
			mMaxWidth = maxWidth;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMaxWidth > 0) {
			int mode = View.MeasureSpec.getMode(widthMeasureSpec);
			int size = View.MeasureSpec.getSize(widthMeasureSpec);
			if (mode == View.MeasureSpec.UNSPECIFIED) {
				widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxWidth, View.MeasureSpec.AT_MOST);
			} else if (size > mMaxWidth) {
				widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxWidth, mode);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

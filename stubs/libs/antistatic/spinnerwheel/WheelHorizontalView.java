// Stand-in for antistatic.spinnerwheel.WheelHorizontalView (the android-spinnerwheel library, not
// served by any registry): an AbstractWheel whose items stand side by side, the current one in
// the horizontal middle, all centred vertically. Each item keeps the size of its layout params;
// the item size along the wheel is the first item's width.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class WheelHorizontalView extends AbstractWheel {

    public WheelHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float axis(float x, float y) {
        return x;
    }

    @Override
    protected int getItemDimension() {
        return getChildCount() == 0 ? 0 : getChildAt(0).getMeasuredWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.UNSPECIFIED),
                    heightMeasureSpec);
            tallest = Math.max(tallest, child.getMeasuredHeight());
        }
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)
            width = MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize(Math.max(tallest + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        positionItems();
    }

    @Override
    protected void positionItems() {
        int size = getItemDimension();
        int middle = getWidth() / 2;
        int height = getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int center = Math.round(middle + (i - mCurrentItem) * size - mScrollOffset);
            int top = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom() - h) / 2;
            child.layout(center - w / 2, top, center - w / 2 + w, top + h);
        }
    }
}

// Stand-in for antistatic.spinnerwheel.AbstractWheel (the android-spinnerwheel library, not served
// by any registry): a wheel of the adapter's item views with one current item in the middle. The
// user drags it along its axis (each item passing the middle becomes the current one); on release
// or fling it glides to the nearest item. Tapping an item reports its index. Listeners: changing
// (every change of the current item, also through setCurrentItem), scrolling (a drag starts; the
// wheel has settled after a drag) and clicking. Subclasses lay the items out along their axis
// (WheelHorizontalView).
package antistatic.spinnerwheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

public abstract class AbstractWheel extends ViewGroup {

    // How far (in seconds of its speed) a fling carries the wheel before it settles.
    private static final float FLING_SECONDS = 0.2f;
    private static final int SETTLE_DURATION_MS = 250;

    protected WheelViewAdapter mViewAdapter;
    protected int mCurrentItem;
    // How far the items are moved from the current item's resting place, in pixels along the
    // axis (positive: towards the following items).
    protected float mScrollOffset;

    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<>();
    private final GestureDetector mGestureDetector;
    private ValueAnimator mSettleAnimator;
    private boolean mScrolling;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                stopSettling();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mScrolling) {
                    mScrolling = true;
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                    for (OnWheelScrollListener listener : new ArrayList<>(mScrollingListeners))
                        listener.onScrollingStarted(AbstractWheel.this);
                }
                scrollItems(axis(distanceX, distanceY));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int size = getItemDimension();
                if (size > 0 && mScrolling) {
                    float projected = mCurrentItem * size + mScrollOffset - axis(velocityX, velocityY) * FLING_SECONDS;
                    settleTo(Math.round(projected / size));
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int index = itemAt(e.getX(), e.getY());
                if (index >= 0) {
                    for (OnWheelClickedListener listener : new ArrayList<>(mClickingListeners))
                        listener.onItemClicked(AbstractWheel.this, index);
                }
                return true;
            }
        });
    }

    /** The coordinate along the wheel's axis of an (x, y) pair. */
    protected abstract float axis(float x, float y);

    /** The size of one item along the axis, 0 before the items are measured. */
    protected abstract int getItemDimension();

    /** Places the item views for the current item and scroll offset. */
    protected abstract void positionItems();

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        mViewAdapter = viewAdapter;
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        List<View> old = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++)
            old.add(getChildAt(i));
        removeAllViews();
        for (int i = 0; i < count; i++) {
            View view = viewAdapter.getItem(i, i < old.size() ? old.get(i) : null, this);
            addView(view);
        }
        if (mCurrentItem >= count)
            mCurrentItem = Math.max(0, count - 1);
        mScrollOffset = 0;
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        stopSettling();
        int count = getItemsCount();
        if (count == 0)
            return;
        index = Math.max(0, Math.min(index, count - 1));
        int old = mCurrentItem;
        mCurrentItem = index;
        mScrollOffset = 0;
        positionItems();
        invalidate();
        if (old != index)
            notifyChanged(old, index);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    protected int getItemsCount() {
        return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
    }

    private void notifyChanged(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : new ArrayList<>(mChangingListeners))
            listener.onChanged(this, oldValue, newValue);
    }

    // Moves the wheel by distance pixels along the axis, stopping at the first and last items.
    private void scrollItems(float distance) {
        setPosition(mCurrentItem * (float) getItemDimension() + mScrollOffset + distance);
    }

    // Puts the wheel at a position along the axis (item index times item size, plus offset).
    private void setPosition(float position) {
        int size = getItemDimension();
        int count = getItemsCount();
        if (size <= 0 || count == 0)
            return;
        position = Math.max(0, Math.min(position, (count - 1) * (float) size));
        int index = Math.max(0, Math.min(Math.round(position / size), count - 1));
        mScrollOffset = position - index * (float) size;
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            notifyChanged(old, index);
        }
        positionItems();
        invalidate();
    }

    private void settleTo(int target) {
        stopSettling();
        int size = getItemDimension();
        target = Math.max(0, Math.min(target, getItemsCount() - 1));
        float from = mCurrentItem * (float) size + mScrollOffset;
        float to = target * (float) size;
        mSettleAnimator = ValueAnimator.ofFloat(from, to);
        mSettleAnimator.setDuration(SETTLE_DURATION_MS);
        mSettleAnimator.setInterpolator(new DecelerateInterpolator());
        mSettleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPosition((Float) animation.getAnimatedValue());
            }
        });
        mSettleAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mSettleAnimator = null;
                if (mCancelled)
                    return;
                mScrollOffset = 0;
                positionItems();
                invalidate();
                finishScrolling();
            }
        });
        mSettleAnimator.start();
    }

    private void stopSettling() {
        if (mSettleAnimator != null) {
            mSettleAnimator.cancel();
            mSettleAnimator = null;
        }
    }

    private void finishScrolling() {
        if (mScrolling) {
            mScrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<>(mScrollingListeners))
                listener.onScrollingFinished(this);
        }
    }

    private int itemAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
                return i;
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0)
            return false;
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScrolling
                && mSettleAnimator == null) {
            int size = getItemDimension();
            if (size > 0 && mScrollOffset != 0)
                settleTo(Math.round((mCurrentItem * size + mScrollOffset) / size));
            else
                finishScrolling();
        }
        return true;
    }
}

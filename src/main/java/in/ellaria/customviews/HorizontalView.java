/*
 * Shows adapter items as a horizontal row that scrolls with a finger or a fling. A change reported
 * by the adapter only sets a flag; the next onLayout rebuilds the item views, measures each at the
 * view's height, sums their widths into the content width, clamps the scroll offset and places the
 * items. Scrolling changes only mScrollOffset and re-places the items; it never re-measures them.
 * Touches go both to the children and to a GestureDetector, which turns drags, flings and taps
 * into offset changes or item clicks.
 */
package in.ellaria.customviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Horizontally scrolling list of adapter views (the sticker categories strip). Items are laid
 * out left to right at the view's height, the row can be dragged and flung, and a tap on an item
 * calls the OnItemClickListener with its position. A notifyDataSetChanged on the adapter rebinds
 * every item.
 */
public class HorizontalView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Set by the adapter observer and by setAdapter; onLayout rebinds only while it is true and
	 * then clears it.
	 */
	private boolean mDataChanged = false;
	/**
	 * Pixels scrolled from the left edge of the content, kept between 0 and content width minus
	 * view width.
	 */
	private int mScrollOffset = 0;
	/**
	 * Total item width plus left and right padding, recomputed in each onLayout.
	 */
	private int mContentWidth = 0;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	private final ArrayList<View> mItemViews = new ArrayList<>();

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			// An invalidated adapter drops every current view at once, so no stale view is given
			// back to getView as a reused view.
			mItemViews.clear();
			removeAllViewsInLayout();
			mDataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalView(Context context) {
		this(context, null);
	}

	public HorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// Switching adapters discards the old views and returns the row to the start.
		mItemViews.clear();
		removeAllViewsInLayout();
		mScrollOffset = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		if (position < 0 || position >= mItemViews.size()) {
			return;
		}
		View child = mItemViews.get(position);
		// getLeft already subtracts the offset, so adding it back puts the item's left edge at the
		// view's left edge, unless clamping stops it.
		scrollToOffset(child.getLeft() + mScrollOffset);
	}

	/**
	 * Builds (or rebinds, reusing each position's old view) the item views from the adapter.
	 */
	private void bindItems() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		ArrayList<View> old = new ArrayList<>(mItemViews);
		mItemViews.clear();
		removeAllViewsInLayout();
		for (int i = 0; i < count; i++) {
			// A view is reused only at the same position it held before.
			View convertView = i < old.size() ? old.get(i) : null;
			View child = mAdapter.getView(i, convertView, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			// addViewInLayout adds the child during layout without asking for another layout pass.
			addViewInLayout(child, -1, params, true);
			mItemViews.add(child);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mDataChanged) {
			bindItems();
			mDataChanged = false;
		}
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		int x = getPaddingLeft();
		for (View child : mItemViews) {
			LayoutParams params = child.getLayoutParams();
			// A fixed width is used exactly; WRAP_CONTENT or MATCH_PARENT (negative values) lets
			// the item pick its own width.
			int widthSpec = params.width >= 0
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			child.measure(widthSpec, heightSpec);
			x += child.getMeasuredWidth();
		}
		mContentWidth = x + getPaddingRight();
		// The offset is clamped again because the content may have shrunk since the last scroll.
		mScrollOffset = clampOffset(mScrollOffset);
		positionItems();
	}

	private void positionItems() {
		int x = getPaddingLeft() - mScrollOffset;
		int y = getPaddingTop();
		for (View child : mItemViews) {
			int w = child.getMeasuredWidth();
			child.layout(x, y, x + w, y + child.getMeasuredHeight());
			x += w;
		}
		invalidate();
	}

	private int clampOffset(int offset) {
		// Content 900 px wide in a 400 px view gives a maximum of 500; content narrower than the
		// view gives 0, so it cannot scroll.
		int max = Math.max(0, mContentWidth - getWidth());
		return Math.max(0, Math.min(max, offset));
	}

	private void scrollToOffset(int offset) {
		int clamped = clampOffset(offset);
		if (clamped != mScrollOffset) {
			mScrollOffset = clamped;
			positionItems();
		}
	}

	@Override
	public void computeScroll() {
		// Called on each frame while a fling runs, moving the row to the scroller's current x
		// until it finishes.
		if (mScroller.computeScrollOffset()) {
			scrollToOffset(mScroller.getCurrX());
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The detector sees every event, even ones a child consumes, so taps and drags on items
		// still reach it.
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}

	private final GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// A finger landing on the row stops a running fling.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Once a drag starts, parents are asked not to take the gesture, for example a
			// vertical scroller around the row.
			getParent().requestDisallowInterceptTouchEvent(true);
			// A positive distanceX means the finger moved left, which raises the offset and moves
			// the content left.
			scrollToOffset(mScrollOffset + (int) distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Velocity is negated because a rightward fling must lower the offset; the range
			// matches clampOffset.
			mScroller.fling(mScrollOffset, 0, (int) -velocityX, 0, 0, Math.max(0, mContentWidth - getWidth()), 0, 0);
			ViewCompat.postInvalidateOnAnimation(HorizontalView.this);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Rect rect = new Rect();
			for (int i = 0; i < mItemViews.size(); i++) {
				View child = mItemViews.get(i);
				child.getHitRect(rect);
				// Hit rectangles are in this view's coordinates, the same space as the tap.
				if (rect.contains((int) e.getX(), (int) e.getY())) {
					performItemClick(child, i, mAdapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
	};
}

// Stand-in for com.fenchtose.tooltip.Tooltip with its Builder, Tip and Listener (the Tooltip
// library, not served by any registry). show() adds the content view to the given parent (into),
// next to the anchor view on the asked side (0 left, 1 top, 2 right, 3 bottom), with a tip (a
// small triangle of the tip's colour) pointing at the anchor, padding between tip and anchor. With
// autoAdjust the tooltip is kept inside the parent, moved to the other side when it does not fit.
// A cancelable tooltip is dismissed by a touch outside its content; dismiss() removes it (animated
// if asked), and every dismissal calls the listener's onDismissed once. Padding, tip size and tip
// corner radius are in dp.
package com.fenchtose.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Builder only records settings. show() builds the Tooltip, whose TooltipLayout fills the parent
 * and holds the content view, plus a TipView when a Tip was given. Placement is worked out again
 * on each layout pass from the anchor's window location relative to the parent. The side chosen
 * there also sets the tip's drawing direction and the pivot that the show and dismiss animations
 * scale around. dismiss() sets a flag before anything else, so a second call returns at once.
 */
public class Tooltip {

    private static final int LEFT = 0;
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM = 3;

    public interface Listener {
        void onDismissed();
    }

    public static class Tip {

        private final int mWidth;
        private final int mHeight;
        private final int mColor;
        private final int mCornerRadius;

        public Tip(int width, int height, int color, int cornerRadius) {
            mWidth = width;
            mHeight = height;
            mColor = color;
            mCornerRadius = cornerRadius;
        }
    }

    public static class Builder {

        private final Context mContext;
        private View mAnchor;
        private int mPosition = BOTTOM;
        private TooltipAnimation mAnimation;
        private boolean mAutoAdjust;
        private int mPadding;
        private View mContent;
        private boolean mCancelable;
        private Tip mTip;
        private Listener mListener;
        private ViewGroup mParent;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder anchor(View anchor, int position) {
            mAnchor = anchor;
            mPosition = position;
            return this;
        }

        public Builder animate(TooltipAnimation animation) {
            mAnimation = animation;
            return this;
        }

        public Builder autoAdjust(boolean autoAdjust) {
            mAutoAdjust = autoAdjust;
            return this;
        }

        public Builder withPadding(int padding) {
            mPadding = padding;
            return this;
        }

        public Builder content(View content) {
            mContent = content;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder withTip(Tip tip) {
            mTip = tip;
            return this;
        }

        public Builder withListener(Listener listener) {
            mListener = listener;
            return this;
        }

        public Builder into(ViewGroup parent) {
            mParent = parent;
            return this;
        }

        public Tooltip show() {
            Tooltip tooltip = new Tooltip(this);
            tooltip.show();
            return tooltip;
        }
    }

    private final ViewGroup mParent;
    private final View mAnchor;
    private final TooltipAnimation mAnimation;
    private final Listener mListener;
    private final TooltipLayout mLayout;
    private boolean mDismissed;

    private Tooltip(Builder builder) {
        mParent = builder.mParent;
        mAnchor = builder.mAnchor;
        mAnimation = builder.mAnimation;
        mListener = builder.mListener;
        float density = builder.mContext.getResources().getDisplayMetrics().density;
        mLayout = new TooltipLayout(builder.mContext, builder, density);
    }

    private void show() {
        mParent.addView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mLayout.bringToFront();
        if (mAnimation != null && mAnimation.getDuration() > 0 && (mAnimation.fades() || mAnimation.scales())) {
            if (mAnimation.fades())
                mLayout.setAlpha(0f);
            if (mAnimation.scales()) {
                mLayout.setScaleX(0f);
                mLayout.setScaleY(0f);
            }
            mLayout.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(mAnimation.getDuration()).start();
        }
    }

    public void dismiss(boolean animate) {
        if (mDismissed)
            return;
        mDismissed = true;
        if (animate && mAnimation != null && mAnimation.getDuration() > 0 && (mAnimation.fades() || mAnimation.scales())) {
            mLayout.animate().cancel();
            mLayout.animate()
                    .alpha(mAnimation.fades() ? 0f : 1f)
                    .scaleX(mAnimation.scales() ? 0f : 1f)
                    .scaleY(mAnimation.scales() ? 0f : 1f)
                    .setDuration(mAnimation.getDuration())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            remove();
                        }
                    }).start();
        } else {
            remove();
        }
    }

    private void remove() {
        mParent.removeView(mLayout);
        if (mListener != null)
            mListener.onDismissed();
    }

    // Fills the parent; places the content and the tip next to the anchor.
    private final class TooltipLayout extends ViewGroup {

        private final View mContent;
        private final TipView mTipView;
        private final int mPosition;
        private final boolean mAutoAdjust;
        private final boolean mCancelable;
        private final int mPaddingPx;
        private final Rect mContentRect = new Rect();

        TooltipLayout(Context context, Builder builder, float density) {
            super(context);
            mContent = builder.mContent;
            mPosition = builder.mPosition;
            mAutoAdjust = builder.mAutoAdjust;
            mCancelable = builder.mCancelable;
            mPaddingPx = Math.round(builder.mPadding * density);
            Tip tip = builder.mTip;
            mTipView = new TipView(context, tip, density);
            addView(mContent);
            if (tip != null)
                addView(mTipView);
        }

        private boolean vertical(int position) {
            return position == TOP || position == BOTTOM;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            mContent.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0, lp.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), 0, lp.height));
            if (mTipView.getParent() == this) {
                int w = vertical(mPosition) ? mTipView.mWidthPx : mTipView.mHeightPx;
                int h = vertical(mPosition) ? mTipView.mHeightPx : mTipView.mWidthPx;
                mTipView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            // The parent's place plus this layout's, so that this layout's own scaling (while it
            // is animated) does not count.
            int[] anchorLocation = new int[2];
            int[] parentLocation = new int[2];
            mAnchor.getLocationInWindow(anchorLocation);
            Tooltip.this.mParent.getLocationInWindow(parentLocation);
            int aLeft = anchorLocation[0] - parentLocation[0] - l + Tooltip.this.mParent.getScrollX();
            int aTop = anchorLocation[1] - parentLocation[1] - t + Tooltip.this.mParent.getScrollY();
            Rect anchor = new Rect(aLeft, aTop, aLeft + mAnchor.getWidth(), aTop + mAnchor.getHeight());

            boolean hasTip = mTipView.getParent() == this;
            int cw = mContent.getMeasuredWidth();
            int ch = mContent.getMeasuredHeight();
            int tipDepth = hasTip ? mTipView.mHeightPx : 0;

            int position = mPosition;
            if (mAutoAdjust) {
                int need = mPaddingPx + tipDepth;
                if (position == TOP && anchor.top - need - ch < 0 && anchor.bottom + need + ch <= height)
                    position = BOTTOM;
                else if (position == BOTTOM && anchor.bottom + need + ch > height && anchor.top - need - ch >= 0)
                    position = TOP;
                else if (position == LEFT && anchor.left - need - cw < 0 && anchor.right + need + cw <= width)
                    position = RIGHT;
                else if (position == RIGHT && anchor.right + need + cw > width && anchor.left - need - cw >= 0)
                    position = LEFT;
            }
            mTipView.setDirection(position);

            int cx;
            int cy;
            if (vertical(position)) {
                cx = anchor.centerX() - cw / 2;
                cy = position == TOP ? anchor.top - mPaddingPx - tipDepth - ch : anchor.bottom + mPaddingPx + tipDepth;
                if (mAutoAdjust)
                    cx = Math.max(0, Math.min(cx, width - cw));
            } else {
                cy = anchor.centerY() - ch / 2;
                cx = position == LEFT ? anchor.left - mPaddingPx - tipDepth - cw : anchor.right + mPaddingPx + tipDepth;
                if (mAutoAdjust)
                    cy = Math.max(0, Math.min(cy, height - ch));
            }
            mContent.layout(cx, cy, cx + cw, cy + ch);
            mContentRect.set(cx, cy, cx + cw, cy + ch);

            float pivotX;
            float pivotY;
            if (hasTip) {
                int tw = mTipView.getMeasuredWidth();
                int th = mTipView.getMeasuredHeight();
                int tx;
                int ty;
                if (vertical(position)) {
                    tx = Math.max(cx, Math.min(anchor.centerX() - tw / 2, cx + cw - tw));
                    ty = position == TOP ? cy + ch : cy - th;
                    pivotX = tx + tw / 2f;
                    pivotY = position == TOP ? ty + th : ty;
                } else {
                    ty = Math.max(cy, Math.min(anchor.centerY() - th / 2, cy + ch - th));
                    tx = position == LEFT ? cx + cw : cx - tw;
                    pivotX = position == LEFT ? tx + tw : tx;
                    pivotY = ty + th / 2f;
                }
                mTipView.layout(tx, ty, tx + tw, ty + th);
            } else {
                pivotX = anchor.centerX();
                pivotY = anchor.centerY();
            }
            setPivotX(pivotX);
            setPivotY(pivotY);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!mCancelable)
                return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && !mContentRect.contains((int) event.getX(), (int) event.getY()))
                dismiss(true);
            return true;
        }
    }

    // The triangle pointing from the content at the anchor.
    private static final class TipView extends View {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final int mWidthPx;
        private final int mHeightPx;
        private int mDirection = BOTTOM;

        TipView(Context context, Tip tip, float density) {
            super(context);
            mWidthPx = tip == null ? 0 : Math.round(tip.mWidth * density);
            mHeightPx = tip == null ? 0 : Math.round(tip.mHeight * density);
            if (tip != null) {
                mPaint.setColor(tip.mColor);
                if (tip.mCornerRadius > 0)
                    mPaint.setPathEffect(new CornerPathEffect(tip.mCornerRadius * density));
            }
        }

        void setDirection(int direction) {
            if (mDirection != direction) {
                mDirection = direction;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            mPath.reset();
            switch (mDirection) {
                case TOP: // the tooltip is above the anchor: point down
                    mPath.moveTo(0, 0);
                    mPath.lineTo(w, 0);
                    mPath.lineTo(w / 2, h);
                    break;
                case BOTTOM: // below the anchor: point up
                    mPath.moveTo(0, h);
                    mPath.lineTo(w, h);
                    mPath.lineTo(w / 2, 0);
                    break;
                case LEFT: // left of the anchor: point right
                    mPath.moveTo(0, 0);
                    mPath.lineTo(0, h);
                    mPath.lineTo(w, h / 2);
                    break;
                default: // right of the anchor: point left
                    mPath.moveTo(w, 0);
                    mPath.lineTo(w, h);
                    mPath.lineTo(0, h / 2);
                    break;
            }
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }
}

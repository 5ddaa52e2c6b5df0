// Stand-in for cn.iwgang.simplifyspan.SimplifySpanBuild (the SimplifySpan library, not served by any
// registry): builds a styled text from plain text and SpecialTextUnits, in the order they are
// appended. A unit is drawn in its colour; a clickable unit is drawn in its colour (the link
// colour without one), underlined if asked, with its press background while pressed, and a click
// on it calls its listener with the TextView and the unit's text. When the text holds a clickable
// unit, build() gives the TextView a link movement method (so clicks reach the units) and a
// transparent highlight (the press background shows instead).
package cn.iwgang.simplifyspan;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

public class SimplifySpanBuild {

    private final Context mContext;
    private final TextView mTextView;
    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    private boolean mHasClickable;

    public SimplifySpanBuild(Context context, TextView textView) {
        mContext = context;
        mTextView = textView;
    }

    public SimplifySpanBuild appendNormalText(String text) {
        mBuilder.append(text);
        return this;
    }

    public SimplifySpanBuild appendSpecialUnit(SpecialTextUnit unit) {
        int start = mBuilder.length();
        mBuilder.append(unit.getText());
        int end = mBuilder.length();
        if (unit.getClickableUnit() != null) {
            mBuilder.setSpan(new UnitClickableSpan(mTextView, unit), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mHasClickable = true;
        } else if (unit.hasTextColor()) {
            mBuilder.setSpan(new ForegroundColorSpan(unit.getTextColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public SpannableStringBuilder build() {
        if (mHasClickable && mTextView != null) {
            mTextView.setMovementMethod(new PressMovementMethod());
            mTextView.setHighlightColor(Color.TRANSPARENT);
        }
        return mBuilder;
    }

    private static final class UnitClickableSpan extends ClickableSpan {

        private final TextView mTextView;
        private final SpecialTextUnit mUnit;
        private boolean mPressed;

        UnitClickableSpan(TextView textView, SpecialTextUnit unit) {
            mTextView = textView;
            mUnit = unit;
        }

        @Override
        public void onClick(View widget) {
            SpecialClickableUnit clickableUnit = mUnit.getClickableUnit();
            if (clickableUnit.getListener() != null)
                clickableUnit.getListener().onClick(mTextView, mUnit.getText());
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            SpecialClickableUnit clickableUnit = mUnit.getClickableUnit();
            ds.setColor(mUnit.hasTextColor() ? mUnit.getTextColor() : ds.linkColor);
            ds.setUnderlineText(clickableUnit.isShowUnderline());
            if (mPressed && clickableUnit.getPressBgColor() != 0)
                ds.bgColor = clickableUnit.getPressBgColor();
        }
    }

    // A link movement method that also marks the unit under the finger as pressed while it is
    // held, so that the unit draws its press background.
    private static final class PressMovementMethod extends LinkMovementMethod {

        private UnitClickableSpan mPressedSpan;

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mPressedSpan = spanAt(widget, buffer, event);
                if (mPressedSpan != null) {
                    mPressedSpan.mPressed = true;
                    widget.invalidate();
                }
            }
            boolean handled = super.onTouchEvent(widget, buffer, event);
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mPressedSpan != null) {
                mPressedSpan.mPressed = false;
                mPressedSpan = null;
                widget.invalidate();
            }
            return handled;
        }

        private static UnitClickableSpan spanAt(TextView widget, Spannable buffer, MotionEvent event) {
            Layout layout = widget.getLayout();
            if (layout == null)
                return null;
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            UnitClickableSpan[] spans = buffer.getSpans(offset, offset, UnitClickableSpan.class);
            return spans.length > 0 ? spans[0] : null;
        }
    }
}

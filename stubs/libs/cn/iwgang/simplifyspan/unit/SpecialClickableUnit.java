// Stand-in for cn.iwgang.simplifyspan.unit.SpecialClickableUnit (the SimplifySpan library, not
// served by any registry): makes a SpecialTextUnit clickable. It holds the listener to call, whether
// the unit is underlined, and the background colour drawn behind the unit while it is pressed.
package cn.iwgang.simplifyspan.unit;

import cn.iwgang.simplifyspan.other.OnClickableSpanListener;

public class SpecialClickableUnit {

    private final OnClickableSpanListener mListener;
    private boolean mShowUnderline;
    private int mPressBgColor;

    public SpecialClickableUnit(OnClickableSpanListener listener) {
        mListener = listener;
    }

    public SpecialClickableUnit showUnderline() {
        mShowUnderline = true;
        return this;
    }

    public SpecialClickableUnit setPressBgColor(int pressBgColor) {
        mPressBgColor = pressBgColor;
        return this;
    }

    public OnClickableSpanListener getListener() {
        return mListener;
    }

    public boolean isShowUnderline() {
        return mShowUnderline;
    }

    public int getPressBgColor() {
        return mPressBgColor;
    }
}

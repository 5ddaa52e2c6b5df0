// Stand-in for cn.iwgang.simplifyspan.unit.SpecialTextUnit (the SimplifySpan library, not served by
// any registry): a piece of text with its own colour, optionally clickable through a
// SpecialClickableUnit.
package cn.iwgang.simplifyspan.unit;

public class SpecialTextUnit {

    private final String mText;
    private int mTextColor;
    private boolean mHasTextColor;
    private SpecialClickableUnit mClickableUnit;

    public SpecialTextUnit(String text) {
        mText = text;
    }

    public SpecialTextUnit setSpecialTextColor(int textColor) {
        mTextColor = textColor;
        mHasTextColor = true;
        return this;
    }

    public SpecialTextUnit setSpecialClickableUnit(SpecialClickableUnit clickableUnit) {
        mClickableUnit = clickableUnit;
        return this;
    }

    public String getText() {
        return mText;
    }

    public boolean hasTextColor() {
        return mHasTextColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public SpecialClickableUnit getClickableUnit() {
        return mClickableUnit;
    }
}

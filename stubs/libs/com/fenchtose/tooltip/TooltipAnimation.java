// Stand-in for com.fenchtose.tooltip.TooltipAnimation (the Tooltip library, not served by any
// registry): how a Tooltip appears and goes. Types: 0 none, 1 fade, 2 reveal (drawn as a fade
// here), 3 scale, 4 scale and fade (the one the app uses); the duration is in milliseconds.
package com.fenchtose.tooltip;

public class TooltipAnimation {

    private final int mType;
    private final int mDuration;

    public TooltipAnimation(int type, int duration) {
        mType = type;
        mDuration = duration;
    }

    boolean fades() {
        return mType == 1 || mType == 2 || mType == 4;
    }

    boolean scales() {
        return mType == 3 || mType == 4;
    }

    int getDuration() {
        return mDuration;
    }
}

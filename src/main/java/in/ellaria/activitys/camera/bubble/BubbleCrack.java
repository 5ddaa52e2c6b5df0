/*
 * Sets up a bubble on the crack drawable with a white filter and the light Roboto font,
 * recomputing its text layout from rect after each base draw step.
 */
package in.ellaria.activitys.camera.bubble;

import android.graphics.Color;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;

public class BubbleCrack extends BaseBubble {
    public BubbleCrack(NewCameraActivity activity) {
        super(activity);
        initialize(R.drawable.ar_bubble_crack);
        setColorFilter(Color.WHITE);
    }

    @Override
    public void preDraw() {
        super.preDraw();
        calculateMargins();
    }

    @Override
    public void preDrawHand() {
        super.preDrawHand();
        calculateMargins();
    }

    @Override
    protected void calculateMargins() {
        // For an 800x400 rect: max height 100, max width 800 - 376 = 424, margins 140 top/bottom
        // and 200 left/right.
        textMaxHeith = (int) (rect.height() - rect.height() * 0.75);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.47);
        int margetTB = (int) (rect.height() * 0.35);
        int margetLR = (int) (rect.width() * 0.25);
        setTextMargins(margetLR, margetTB, margetLR, margetTB);
        setTypeface(ApplicationProperties.fontRobotoLight);
    }
}

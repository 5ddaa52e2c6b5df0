/*
 * Sets up a bubble on the hand-drawn drawable with a white filter and the sketch font, recomputing
 * text limits and margins from rect after each base draw step.
 */
package in.ellaria.activitys.camera.bubble;

import android.graphics.Color;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;

public class BubbleHandDrawn extends BaseBubble {
    final int res = R.drawable.ar_bubble_hand_drawn;

    public BubbleHandDrawn(NewCameraActivity activity) {
        super(activity);
        initialize(R.drawable.ar_bubble_hand_drawn);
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
        // For a 500x300 rect: max height 120, max width 380, margins 45 top/bottom and 45
        // left/right after truncation to int.
        textMaxHeith = (int) (rect.height() - rect.height() * 0.6);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.24);
        int margetTB = (int) (rect.height() * 0.15);
        int margetLR = (int) (rect.width() * 0.09);
        setTextMargins(margetLR, margetTB, margetLR, margetTB);
        setTypeface(ApplicationProperties.fontSketch);
    }
}

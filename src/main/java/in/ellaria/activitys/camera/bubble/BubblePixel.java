/*
 * Sets up a bubble on the pixel drawable using the inherited palette's second entry as filter and
 * the pixel font, with text layout recomputed from rect after each base draw step.
 */
package in.ellaria.activitys.camera.bubble;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;

public class BubblePixel extends BaseBubble {

    public BubblePixel(NewCameraActivity activity) {
        super(activity);
        initialize(R.drawable.ar_bubble_pixel);
        setColorFilter(colorsForFilter.get(1));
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
        textMaxHeith = (int) (rect.height() - rect.height() * 0.45);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.08);
        int margetTB = (int) (rect.height() * 0.1);
        // Casts truncate toward zero, so a 333-wide rect gets 13-pixel side margins from 13.32.
        int margetLR = (int) (rect.width() * 0.04);
        setTextMargins(margetLR, margetTB, margetLR, margetTB);
        setTypeface(ApplicationProperties.fontPixel);
    }
}

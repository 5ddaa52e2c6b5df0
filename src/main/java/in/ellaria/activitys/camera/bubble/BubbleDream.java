/*
 * Sets up a bubble on the dream drawable using the inherited palette's fifth entry as filter and
 * the dream font, recomputing text layout from rect after each base draw step.
 */
package in.ellaria.activitys.camera.bubble;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;

public class BubbleDream extends BaseBubble {

    public BubbleDream(NewCameraActivity activity) {
        super(activity);
        initialize(R.drawable.ar_bubble_dream);
        setColorFilter(colorsForFilter.get(4));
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
        // For a 500x300 rect: max height 135, max width 350, margins 45 top/bottom and 90
        // left/right.
        textMaxHeith = (int) (rect.height() - rect.height() * 0.55);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.3);
        int margetTB = (int) (rect.height() * 0.15);
        int margetLR = (int) (rect.width() * 0.18);
        setTextMargins(margetLR, margetTB, margetLR, margetTB);
        setTypeface(ApplicationProperties.fontDream);
    }
}

/*
 * Angry-style bubble: loads its own drawable, tints it with palette index 2, and reserves a
 * smaller, more inset text area in the angry typeface.
 */
package in.ellaria.activitys.camera.bubble;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;

public class BubbleAngry extends BaseBubble {

    public BubbleAngry(NewCameraActivity newCameraActivity) {
        super(newCameraActivity);
        initialize(R.drawable.ar_bubble_angry);
        this.setColorFilter(colorsForFilter.get(2));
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

        // The text box is 35% of height and 65% of width; e.g. a 1000x500 bubble gives 650x175
        // with margins of 170 left and 100 top.
        textMaxHeith = (int) (rect.height() - rect.height() * 0.65);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.35);
        int Top= (int) (rect.height() * 0.20);
        int Left = (int) (rect.width() * 0.17);

        setTextMargins(Left,Top,Left,Top);

        setTypeface(ApplicationProperties.fontAngry);
    }

}

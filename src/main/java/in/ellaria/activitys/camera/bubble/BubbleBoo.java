/*
 * Boo-style bubble: its own drawable tinted with palette index 5, with the text box sized by
 * calculateMargins below and drawn in the boo typeface.
 */
package in.ellaria.activitys.camera.bubble;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;

public class BubbleBoo extends BaseBubble {

    public BubbleBoo(NewCameraActivity newCameraActivity) {
        super(newCameraActivity);
        initialize(R.drawable.ar_bubble_boo);
        this.setColorFilter(colorsForFilter.get(5));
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

        // The text box is 48% of height and 83% of width; e.g. a 1000x500 bubble gives 830x240
        // with margins of 70 left and 75 top.
        textMaxHeith = (int) (rect.height() - rect.height() * 0.52);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.17);
        int Top= (int) (rect.height() * 0.15);
        int Left = (int) (rect.width() * 0.07);

        setTextMargins(Left,Top,Left,Top);

        setTypeface(ApplicationProperties.fontBoo);
    }
}

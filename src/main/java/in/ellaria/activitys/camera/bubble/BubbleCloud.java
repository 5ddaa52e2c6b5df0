/*
 * Cloud-style bubble: its own drawable tinted with palette index 6, with white Roboto Light text
 * in a box sized by calculateMargins below.
 */
package in.ellaria.activitys.camera.bubble;

import android.graphics.Color;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;

public class BubbleCloud extends BaseBubble {

    public BubbleCloud(NewCameraActivity newCameraActivity) {
        super(newCameraActivity);
        initialize(R.drawable.ar_bubble_cloud);
        this.setColorFilter(colorsForFilter.get(6));
        // White text replaces the black that BaseBubble uses by default.
        this.setColor(Color.WHITE);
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
        // The text box is 35% of height and 65% of width, inset 15% of each dimension; e.g. a
        // 1000x500 bubble gives 650x175 with margins of 150 left and 75 top.
        textMaxHeith = (int) (rect.height() - rect.height() * 0.65);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.35);
        int Top= (int) (rect.height() * 0.15);
        int Left = (int) (rect.width() * 0.15);

        setTextMargins(Left,Top,Left,Top);

        setTypeface(ApplicationProperties.fontRobotoLight);
    }

}

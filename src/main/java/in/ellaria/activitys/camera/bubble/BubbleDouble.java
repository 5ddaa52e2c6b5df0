/*
 * Sets up a wide bubble on the double drawable whose bounds come from the screen size rather than
 * the base calculation, then fits text inside by fixed fractions of that rect.
 */
package in.ellaria.activitys.camera.bubble;

import android.graphics.Rect;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;

public class BubbleDouble extends BaseBubble {

    public BubbleDouble(NewCameraActivity activity) {
        super(activity);
        initialize(R.drawable.ar_bubble_double);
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
    public void calculateBubbleBounds() {
        double maxWidth = getScreenWidthInPx() * 0.33;
        double minHeigth = getScreenHeightInPx() * 0.33;
        int left, right, top, bot;

        // Full screen width, a third of the screen height, inset by 20px
        setMaxWidth(getScreenWidthInPx());
        setMinHeight(getScreenHeightInPx() / 3);

        // Max width and min height must be set before this, since right and bottom are read back
        // from them; on a 1080x1920 screen the rect is (20, 20, 1060, 620), 1040 by 600.
        left = 20;
        top = 20;
        right = getMaxWidth() - 20;
        bot = getMinHeight() - 20;
        rect = new Rect(left, top, right, bot);

    }

    @Override
    protected void calculateMargins() {
        // With that 1040x600 rect: max height 324, max width 676, margins 90 top/bottom and 187
        // left/right after truncating 187.2.
        textMaxHeith = (int) (rect.height() - rect.height() * 0.46);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.35);
        int margetTB = (int) (rect.height() * 0.15);
        int margetLR = (int) (rect.width() * 0.18);
        setTextMargins(margetLR, margetTB, margetLR, margetTB);
        setTypeface(ApplicationProperties.fontRobotoLight);
    }
}

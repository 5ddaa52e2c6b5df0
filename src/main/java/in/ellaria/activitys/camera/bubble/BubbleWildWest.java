/*
 * Sets up a bubble on the wild west drawable with a four-color palette, a white filter and the
 * wild west font. preDraw recomputes text limits and margins from rect, while preDrawHand only
 * runs the base step, leaving the previous layout and typeface in place.
 */
package in.ellaria.activitys.camera.bubble;

import android.graphics.Color;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;
import in.ellaria.utils.hashtagsUtils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class BubbleWildWest extends BaseBubble {

    public BubbleWildWest(NewCameraActivity activity) {
        super(activity);
        initialize(R.drawable.ar_bubble_wild_west);
        colorsForFilter = new ArrayList<>(
                Arrays.asList(Color.WHITE, ResourceUtils.getColor(R.color.sc_2),
                        ResourceUtils.getColor(R.color.sc_3), ResourceUtils.getColor(R.color.sc_8)
                )
        );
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
    }

    @Override
    protected void calculateMargins() {
        // For a 500x300 rect: max height 165, max width 420, margins 39 top/bottom and 35
        // left/right.
        textMaxHeith = (int) (rect.height() - rect.height() * 0.45);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.16);
        int margetTB = (int) (rect.height() * 0.13);
        int margetLR = (int) (rect.width() * 0.07);
        setTextMargins(margetLR, margetTB, margetLR, margetTB);
        setTypeface(ApplicationProperties.fontWildWest);
    }
}

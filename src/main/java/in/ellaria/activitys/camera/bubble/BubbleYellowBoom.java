/*
 * Sets up a bubble on the yellow boom drawable with its own six-color palette, a fixed hex text
 * color and the colored font, recomputing text limits and margins from rect after each base draw
 * step.
 */
package in.ellaria.activitys.camera.bubble;

import android.graphics.Color;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;
import in.ellaria.utils.hashtagsUtils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class BubbleYellowBoom extends BaseBubble {

    public BubbleYellowBoom(NewCameraActivity activity) {
        super(activity);
        initialize(R.drawable.ar_bubble_yellow_boom);

        // The palette is replaced before the filter is picked, so get(5) below reads this list's
        // last entry, sc_8.
        colorsForFilter = new ArrayList<>(
                Arrays.asList(Color.WHITE, ResourceUtils.getColor(R.color.sc_1),
                        ResourceUtils.getColor(R.color.sc_2), ResourceUtils.getColor(R.color.sc_6),
                        ResourceUtils.getColor(R.color.sc_5), ResourceUtils.getColor(R.color.sc_8)
                )
        );
        setColorFilter(colorsForFilter.get(5));
        setColor(Color.parseColor("#f42705"));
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
        // For an 800x400 rect: max height 100, max width 464, margins 124 top/bottom and 128
        // left/right.
        textMaxHeith = (int) (rect.height() - rect.height() * 0.75);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.42);
        int margetTB = (int) (rect.height() * 0.31);
        int margetLR = (int) (rect.width() * 0.16);
        setTextMargins(margetLR, margetTB, margetLR, margetTB);
        setTypeface(ApplicationProperties.fontColored);
    }
}

/*
 * Sets up a bubble on the cool drawable with its own eight-color palette, black text and the
 * colored font. Both draw paths run the base step first, then size the text box and margins as
 * fractions of rect.
 */
package in.ellaria.activitys.camera.bubble;

import android.graphics.Color;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;
import in.ellaria.utils.hashtagsUtils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class BubbleCool extends BaseBubble {
    public BubbleCool(NewCameraActivity activity) {
        super(activity);
        initialize(R.drawable.ar_bubble_cool);


        // Replaces the inherited palette first, so get(7) below picks this list's last entry,
        // sc_8.
        colorsForFilter = new ArrayList<>(
                Arrays.asList(Color.WHITE, ResourceUtils.getColor(R.color.sc_1),
                        ResourceUtils.getColor(R.color.sc_2), ResourceUtils.getColor(R.color.sc_3),
                        ResourceUtils.getColor(R.color.sc_6), ResourceUtils.getColor(R.color.sc_4),
                        ResourceUtils.getColor(R.color.sc_5), ResourceUtils.getColor(R.color.sc_8)
                )
        );
        setColorFilter(colorsForFilter.get(7));
        setColor(Color.BLACK);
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
        // For a 1000x400 rect: max height 400 - 260 = 140, max width 1000 - 350 = 650, margins 120
        // top/bottom and 180 left/right.
        textMaxHeith = (int) (rect.height() - rect.height() * 0.65);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.35);
        int margetTB = (int) (rect.height() * 0.3);
        int margetLR = (int) (rect.width() * 0.18);
        setTextMargins(margetLR, margetTB, margetLR, margetTB);
        setTypeface(ApplicationProperties.fontColored);
    }

}

/*
 * Sets up a bubble on the green boom drawable with a four-color palette and a white filter. Each
 * draw path runs the base step, then resets text limits, margins, the colored font and a white
 * text color from rect.
 */
package in.ellaria.activitys.camera.bubble;

import android.graphics.Color;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;
import in.ellaria.utils.hashtagsUtils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class BubbleGreenBoom extends BaseBubble {
    public BubbleGreenBoom(NewCameraActivity activity) {
        super(activity);
        initialize(R.drawable.ar_bubble_green_boom);

        colorsForFilter = new ArrayList<>(
                Arrays.asList(Color.WHITE, ResourceUtils.getColor(R.color.sc_6),
                        ResourceUtils.getColor(R.color.sc_5), ResourceUtils.getColor(R.color.sc_8)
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
        calculateMargins();
    }

    @Override
    protected void calculateMargins() {
        textMaxHeith = (int) (rect.height() - rect.height() * 0.62);
        // A 600-wide rect gives max width 600 - 384 = 216 and side margins of 201 each.
        textMaxWidth = (int) (rect.width() - rect.width() * 0.64);
        int margetTB = (int) (rect.height() * 0.3);
        int margetLR = (int) (rect.width() * 0.335);
        setTextMargins(margetLR, margetTB, margetLR, margetTB);
        setTypeface(ApplicationProperties.fontColored);
        // Because this runs on every draw, any text color set between draws is replaced by white.
        setColor(Color.WHITE);
    }
}

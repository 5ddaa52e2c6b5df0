/*
 * Sets up a bubble on the normal drawable with a white filter and light Roboto font; only preDraw
 * is overridden, and it lays out the text inline rather than through calculateMargins.
 */
package in.ellaria.activitys.camera.bubble;

import android.graphics.Color;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;

public class BubbleNormal extends BaseBubble {
    public BubbleNormal(NewCameraActivity activity) {
        super(activity);
        initialize(R.drawable.ar_bubble_normal);
        setColorFilter(Color.WHITE);
    }

    @Override
    public void preDraw() {
        super.preDraw();
        // For a 500x200 rect: max height 130, max width 465, margins 16 top/bottom and 20
        // left/right.
        textMaxHeith = (int) (rect.height() - rect.height() * 0.35);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.07);
        int margetTB = (int) (rect.height() * 0.08);
        int margetLR = (int) (rect.width() * 0.04);
        setTextMargins(margetLR, margetTB, margetLR, margetTB);
        setTypeface(ApplicationProperties.fontRobotoLight);
    }
}

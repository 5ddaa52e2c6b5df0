/*
 * Bubble variant drawn with the camera image, whose box spans the full screen width and a third of
 * the screen height, inset by 20 px on each side. Text margins, typeface and white text colour are
 * derived from that box each time it is drawn.
 */
package in.ellaria.activitys.camera.bubble.newBubbles;

import android.graphics.Color;
import android.graphics.Rect;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;
import in.ellaria.activitys.camera.bubble.BaseBubble;

import java.util.ArrayList;
import java.util.Arrays;

public class BubbleCamera extends BaseBubble {

	public BubbleCamera(final NewCameraActivity nCameraActivity) {
		super(nCameraActivity);
		initialize(R.drawable.ar_bubble_camera);
		// Replaces the inherited filter colour list with three zero entries.
		colorsForFilter = new ArrayList<Integer>(Arrays.asList(0, 0, 0));
	}

	public void preDraw() {
		super.preDraw();
		// calculateMargins reads rect, so it runs after the base drawing setup.
		calculateMargins();
	}

	public void preDrawHand() {
		super.preDrawHand();
		calculateMargins();
	}

	@Override
	public void calculateBubbleBounds() {
		double mBubbleWidth = getScreenWidthInPx() * 0.33;
		double mBubbleHeigth = getScreenHeightInPx() * 0.33;
		setMaxWidth(getScreenWidthInPx());
		setMinHeight(getScreenHeightInPx() / 3);
		int mBubbleLeftBound = 20;
		int mBubbleTopBound = 20;
		int mBubbleRightBound = getMaxWidth() - 20;
		int mBubbleBottomBound = getMinHeight() - 20;
		// Example on a 1080x1920 screen: max width 1080, min height 640, giving the box (20, 20,
		// 1060, 620).
		rect = new Rect(mBubbleLeftBound, mBubbleTopBound, mBubbleRightBound,
				mBubbleBottomBound);
	}

	@Override
	protected void calculateMargins() {
		// For that 1040x600 box: text max height 324, max width 676, top and bottom margins 90,
		// left and right 187.
		textMaxHeith = (int) (rect.height() - (rect.height() * 0.46));
		textMaxWidth = (int) (rect.width() - rect.width() * 0.35);
		int mTop_Bottom = (int) (rect.height() * 0.15);
		int mLeft_Right = (int) (rect.width() * 0.18);
		setTextMargins(mLeft_Right, mTop_Bottom, mLeft_Right, mTop_Bottom);
		setTypeface(ApplicationProperties.fontCamera);
		setColor(Color.WHITE);
	}

}

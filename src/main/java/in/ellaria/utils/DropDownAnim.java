package in.ellaria.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from its current height to targetHeight (down = growing,
 * otherwise shrinking), ending at exactly targetHeight.
 */
public class DropDownAnim extends Animation {

    private final int targetHeight;
    private final int startHeight;
    private final View view;

    public DropDownAnim(View view, int targetHeight, boolean down) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.startHeight = view.getLayoutParams().height >= 0 ? view.getLayoutParams().height : view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Growing (down) and shrinking both run from the start height to the target height.
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        if (interpolatedTime >= 1f) {
            newHeight = targetHeight;
        }
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}

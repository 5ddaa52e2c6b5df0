/*
 * Sets up a bubble on the space drawable with a fixed hex text color, the inherited palette's
 * eighth entry as filter, and a star particle effect built with the Leonids library. Draw paths
 * recompute text limits and margins from rect after the base step; no typeface is set here.
 */
package in.ellaria.activitys.camera.bubble;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.plattysoft.leonids.ParticleSystem;

import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;

public class BubbleSpace extends BaseBubble {

    public BubbleSpace(NewCameraActivity activity) {
        super(activity);
        initialize(R.drawable.ar_bubble_space);
        // Gravity, rate and emitting time for the effect are set here and not read in this class.
        effectGravity = Gravity.TOP;
        effectParticlesPerSecond = 30;
        effectEmitingTime = 100000;

        setColorFilter(colorsForFilter.get(7));
        setColor(Color.parseColor("#37474F"));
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
        textMaxHeith = (int) (rect.height() - rect.height() * 0.45);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.15);
        int margetTB = (int) (rect.height() * 0.15);
        int margetLR = (int) (rect.width() * 0.08);
        setTextMargins(margetLR, margetTB, margetLR, margetTB);
    }

    @Override
    public ParticleSystem effect(Activity activity, View emiter) {

        // Up to 300 stars, each living 10000 ms; emiter must be a ViewGroup or the cast below
        // throws ClassCastException.
        effect = new ParticleSystem(activity, 300, R.drawable.ar_effect_star, 10000);
        effect.setParentViewGroup((ViewGroup) emiter);
        effect.setScaleRange(0.7f, 1.3f);
        // Speeds between 0.07 and 0.16 over angles 0 to 180 degrees, then a small acceleration at
        // 90 degrees pulls the stars downward.
        effect.setSpeedModuleAndAngleRange(0.07f, 0.16f, 0, 180);
        effect.setRotationSpeedRange(90, 180);
        effect.setAcceleration(0.00013f, 90);
        effect.setFadeOut(200, new AccelerateInterpolator());
        // The new system is kept in the effect field as well as returned.
        return effect;
    }
}

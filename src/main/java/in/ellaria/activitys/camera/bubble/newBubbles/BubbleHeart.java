/*
 * Bubble variant drawn with the heart image and tinted with a filter colour. Its text margins are
 * recomputed from rect on each draw. effect builds a heart-particle system attached to the given
 * view.
 */
package in.ellaria.activitys.camera.bubble.newBubbles;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.plattysoft.leonids.ParticleSystem;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.camera.NewCameraActivity;
import in.ellaria.activitys.camera.bubble.BaseBubble;

public class BubbleHeart extends BaseBubble {
	public BubbleHeart(final NewCameraActivity mActivity) {
		super(mActivity);
		initialize(R.drawable.ar_bubble_heart);
		effectGravity = Gravity.TOP;
		effectParticlesPerSecond = 30;
		effectEmitingTime = 100000;
		// Uses the fourth entry of colorsForFilter, so that list must already hold at least four
		// colours at this point.
		setColorFilter(colorsForFilter.get(3));
		setColor(Color.WHITE);
	}

	public void preDraw() {
		super.preDraw();
		calculateMargins();
	}

	public void preDrawHand() {
		super.preDrawHand();
		calculateMargins();
	}

	@Override
	protected void calculateMargins() {
		// Example for a 1000x600 box: text max height 210, max width 650, top and bottom margins
		// 180, left and right 250.
		textMaxHeith = (int) (rect.height() - (rect.height() * 0.65));
		textMaxWidth = (int) (rect.width() - rect.width() * 0.35);
		int mTop_Bottom = (int) (rect.height() * 0.3);
		int mLeft_Right = (int) (rect.width() * 0.25);
		setTextMargins(mLeft_Right, mTop_Bottom, mLeft_Right, mTop_Bottom);
		setTypeface(ApplicationProperties.fontRobotoLight);
	}

	@Override
	public ParticleSystem effect(Activity activity, View emiter) {
		// Up to 300 heart particles, each living 10000 ms.
		effect = new ParticleSystem(activity, 300, R.drawable.ar_effect_heart,
				10000);
		// emiter must be a ViewGroup, or this cast throws ClassCastException.
		effect.setParentViewGroup((ViewGroup) emiter);
		effect.setScaleRange(0.7f, 1.3f);
		// Speeds of 0.07 to 0.16 px per ms, emitted at angles between 0 and 180 degrees, i.e. the
		// lower half.
		effect.setSpeedModuleAndAngleRange(0.07f, 0.16f, 0, 180);
		effect.setRotationSpeedRange(90, 180);
		// A slight constant pull at 90 degrees (downward); particles fade out over their last 200
		// ms.
		effect.setAcceleration(0.00013f, 90);
		effect.setFadeOut(200, new AccelerateInterpolator());
		return effect;
	}
}

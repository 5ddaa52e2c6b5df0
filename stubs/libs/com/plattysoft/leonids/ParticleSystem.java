// Stand-in for com.plattysoft.leonids.ParticleSystem (the Leonids particle library, not served by
// any registry): emits copies of a drawable as particles over a parent view, plainly: each
// particle starts on the emitter's edge named by the gravity (anywhere along it), with a random
// scale, speed (pixels per millisecond) and direction (degrees, 0 = right, 90 = down) from the
// ranges given, turns at a random rotation speed (degrees per second), is pushed by the
// acceleration (pixels per square millisecond, in its direction), fades out over its last
// fade-out milliseconds, and disappears after its time to live. emitWithGravity emits the given
// number of particles per second for the given milliseconds, at most maxParticles alive at once;
// stopEmitting stops new ones, cancel removes all of them. The particles are drawn by a view
// added over the parent (setParentViewGroup, else the activity's content view).
package com.plattysoft.leonids;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Runs a frame loop on the view's UI thread: emitWithGravity records the emitter's rectangle
 * relative to the parent, adds one full-size ParticleView to that parent if none is there yet, and
 * posts onFrame, which then reposts itself about every 16 ms. Each frame turns the elapsed time
 * into particles owed at the set rate, keeps the fraction in mPendingParticles for the next frame,
 * and drops any owed particle while maxParticles are alive. It then moves, turns and fades the
 * live particles and invalidates the view, whose onDraw reads the same shared particle list. The
 * scale, speed, angle, rotation and acceleration setters only store values that newParticle reads,
 * so they shape only particles made after the call, while the fade-out setting is read every frame
 * for all live particles. Once emission has ended and no particle is left, the loop calls cancel,
 * which removes the view, and a later emitWithGravity adds a new one.
 */
public class ParticleSystem {

    private static final long FRAME_MS = 16;

    private final Activity mActivity;
    private final int mMaxParticles;
    private final Drawable mDrawable;
    private final long mTimeToLive;
    private final Random mRandom = new Random();
    private final List<Particle> mParticles = new ArrayList<>();

    private ViewGroup mParentView;
    private ParticleView mParticleView;
    private float mMinScale = 1f;
    private float mMaxScale = 1f;
    private float mMinSpeed;
    private float mMaxSpeed;
    private int mMinAngle;
    private int mMaxAngle;
    private float mMinRotationSpeed;
    private float mMaxRotationSpeed;
    private float mAcceleration;
    private int mAccelerationAngle;
    private long mFadeOutDuration;
    private Interpolator mFadeOutInterpolator;

    private boolean mEmitting;
    private long mEmitStart;
    private long mEmitEnd;
    private long mLastFrame;
    private double mPendingParticles;
    private int mParticlesPerSecond;
    private int mEmitterLeft;
    private int mEmitterTop;
    private int mEmitterRight;
    private int mEmitterBottom;
    private int mGravity;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            onFrame();
        }
    };

    private static final class Particle {
        float x;
        float y;
        float scale;
        float rotation;
        float rotationSpeed;
        float vx;
        float vy;
        float ax;
        float ay;
        long born;
        int alpha = 255;
    }

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        mActivity = activity;
        mMaxParticles = maxParticles;
        mDrawable = ContextCompat.getDrawable(activity, drawableResId).mutate();
        mDrawable.setBounds(0, 0, Math.max(1, mDrawable.getIntrinsicWidth()), Math.max(1, mDrawable.getIntrinsicHeight()));
        mTimeToLive = timeToLive;
    }

    public ParticleSystem setParentViewGroup(ViewGroup viewGroup) {
        mParentView = viewGroup;
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        mMinScale = minScale;
        mMaxScale = maxScale;
        return this;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        mMinSpeed = speedMin;
        mMaxSpeed = speedMax;
        mMinAngle = minAngle;
        mMaxAngle = maxAngle;
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        mMinRotationSpeed = minRotationSpeed;
        mMaxRotationSpeed = maxRotationSpeed;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        mAcceleration = acceleration;
        mAccelerationAngle = angle;
        return this;
    }

    public ParticleSystem setFadeOut(long milisecondsBeforeEnd, Interpolator interpolator) {
        mFadeOutDuration = milisecondsBeforeEnd;
        mFadeOutInterpolator = interpolator;
        return this;
    }

    public void emitWithGravity(View emitter, int gravity, int particlesPerSecond, int emittingTime) {
        if (mParentView == null)
            mParentView = (ViewGroup) mActivity.findViewById(android.R.id.content);
        int[] emitterLocation = new int[2];
        int[] parentLocation = new int[2];
        emitter.getLocationInWindow(emitterLocation);
        mParentView.getLocationInWindow(parentLocation);
        mEmitterLeft = emitterLocation[0] - parentLocation[0];
        mEmitterTop = emitterLocation[1] - parentLocation[1];
        mEmitterRight = mEmitterLeft + emitter.getWidth();
        mEmitterBottom = mEmitterTop + emitter.getHeight();
        mGravity = gravity;
        mParticlesPerSecond = particlesPerSecond;
        mEmitStart = SystemClock.uptimeMillis();
        mEmitEnd = mEmitStart + emittingTime;
        mLastFrame = mEmitStart;
        mPendingParticles = 0;
        mEmitting = particlesPerSecond > 0 && emittingTime > 0;
        if (!mEmitting)
            return;
        if (mParticleView == null) {
            mParticleView = new ParticleView(mActivity);
            mParentView.addView(mParticleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mParticleView.removeCallbacks(mFrame);
        mParticleView.postOnAnimation(mFrame);
    }

    public void stopEmitting() {
        mEmitting = false;
    }

    public void cancel() {
        mEmitting = false;
        mParticles.clear();
        if (mParticleView != null) {
            mParticleView.removeCallbacks(mFrame);
            if (mParticleView.getParent() != null)
                ((ViewGroup) mParticleView.getParent()).removeView(mParticleView);
            mParticleView = null;
        }
    }

    private float random(float min, float max) {
        return min + mRandom.nextFloat() * (max - min);
    }

    private void onFrame() {
        if (mParticleView == null)
            return;
        long now = SystemClock.uptimeMillis();
        long elapsed = now - mLastFrame;
        mLastFrame = now;
        if (mEmitting && now >= mEmitEnd)
            mEmitting = false;
        if (mEmitting) {
            mPendingParticles += mParticlesPerSecond * elapsed / 1000.0;
            while (mPendingParticles >= 1) {
                mPendingParticles--;
                if (mParticles.size() < mMaxParticles)
                    mParticles.add(newParticle(now));
            }
        }
        Iterator<Particle> iterator = mParticles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            long age = now - particle.born;
            if (age >= mTimeToLive) {
                iterator.remove();
                continue;
            }
            particle.vx += particle.ax * elapsed;
            particle.vy += particle.ay * elapsed;
            particle.x += particle.vx * elapsed;
            particle.y += particle.vy * elapsed;
            particle.rotation += particle.rotationSpeed * elapsed / 1000f;
            long left = mTimeToLive - age;
            if (mFadeOutDuration > 0 && left < mFadeOutDuration) {
                float fraction = 1f - left / (float) mFadeOutDuration;
                if (mFadeOutInterpolator != null)
                    fraction = mFadeOutInterpolator.getInterpolation(fraction);
                particle.alpha = Math.max(0, Math.round(255 * (1f - fraction)));
            }
        }
        mParticleView.invalidate();
        if (mEmitting || !mParticles.isEmpty())
            mParticleView.postOnAnimationDelayed(mFrame, FRAME_MS);
        else
            cancel();
    }

    private Particle newParticle(long now) {
        Particle particle = new Particle();
        int gravity = Gravity.getAbsoluteGravity(mGravity, View.LAYOUT_DIRECTION_LTR);
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                particle.x = random(mEmitterLeft, mEmitterRight);
                particle.y = mEmitterTop;
                break;
            case Gravity.BOTTOM:
                particle.x = random(mEmitterLeft, mEmitterRight);
                particle.y = mEmitterBottom;
                break;
            default:
                switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.LEFT:
                        particle.x = mEmitterLeft;
                        particle.y = random(mEmitterTop, mEmitterBottom);
                        break;
                    case Gravity.RIGHT:
                        particle.x = mEmitterRight;
                        particle.y = random(mEmitterTop, mEmitterBottom);
                        break;
                    default:
                        particle.x = (mEmitterLeft + mEmitterRight) / 2f;
                        particle.y = (mEmitterTop + mEmitterBottom) / 2f;
                        break;
                }
                break;
        }
        particle.scale = random(mMinScale, mMaxScale);
        double angle = Math.toRadians(random(mMinAngle, mMaxAngle));
        float speed = random(mMinSpeed, mMaxSpeed);
        particle.vx = (float) (speed * Math.cos(angle));
        particle.vy = (float) (speed * Math.sin(angle));
        double accelerationAngle = Math.toRadians(mAccelerationAngle);
        particle.ax = (float) (mAcceleration * Math.cos(accelerationAngle));
        particle.ay = (float) (mAcceleration * Math.sin(accelerationAngle));
        particle.rotationSpeed = random(mMinRotationSpeed, mMaxRotationSpeed);
        particle.rotation = random(0, 360);
        particle.born = now;
        return particle;
    }

    private final class ParticleView extends View {

        ParticleView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float halfWidth = mDrawable.getBounds().width() / 2f;
            float halfHeight = mDrawable.getBounds().height() / 2f;
            for (Particle particle : mParticles) {
                canvas.save();
                canvas.translate(particle.x, particle.y);
                canvas.rotate(particle.rotation);
                canvas.scale(particle.scale, particle.scale);
                canvas.translate(-halfWidth, -halfHeight);
                mDrawable.setAlpha(particle.alpha);
                mDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}

// Stand-in for com.github.zagum.speechrecognitionview.RecognitionProgressView (the
// SpeechRecognitionView library, not served by any registry): a row of rounded bars bound to a
// SpeechRecognizer. setSpeechRecognizer makes the view the recognizer's RecognitionListener; the
// view forwards every callback to the listener given with setRecognitionListener (which stays
// when another recognizer is bound). play() starts the animation: while idle the bars bob gently;
// from onReadyForSpeech until the end of speech (or an error or results) they rise and fall with
// the voice level (onRmsChanged), each bar up to its maximum height. stop() stops the animation
// and lays the bars flat. One bar per colour of setColors; heights from setBarMaxHeightsInDp.
package com.github.zagum.speechrecognitionview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Sets the bar count from the colour or height arrays, with five as the default, where the
 * SpeechRecognitionView library always draws five bars; when speech ends the bars only drop back,
 * where the library runs its rotating animation.
 */
public class RecognitionProgressView extends View {

    private static final int DEFAULT_BARS = 5;
    private static final int BAR_WIDTH_DP = 6;
    private static final int BAR_SPACING_DP = 4;
    private static final int MIN_HEIGHT_DP = 6;
    private static final int DEFAULT_MAX_HEIGHT_DP = 24;
    // The voice level (in dB, as onRmsChanged gives it) that lifts the bars to their full height.
    private static final float FULL_LEVEL_DB = 10f;

    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int[] mColors;
    private int[] mMaxHeightsDp;
    private float mLevel;
    private boolean mListening;
    private boolean mPlaying;
    private float mPhase;
    private ValueAnimator mAnimator;
    private RecognitionListener mRecognitionListener;

    private final RecognitionListener mForwarder = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
            mListening = true;
            if (mRecognitionListener != null)
                mRecognitionListener.onReadyForSpeech(params);
        }

        @Override
        public void onBeginningOfSpeech() {
            mListening = true;
            if (mRecognitionListener != null)
                mRecognitionListener.onBeginningOfSpeech();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            mLevel = Math.max(0f, Math.min(rmsdB / FULL_LEVEL_DB, 1f));
            invalidate();
            if (mRecognitionListener != null)
                mRecognitionListener.onRmsChanged(rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            if (mRecognitionListener != null)
                mRecognitionListener.onBufferReceived(buffer);
        }

        @Override
        public void onEndOfSpeech() {
            // At this point the library turns the bars into a rotating circle; here they return to
            // the idle bob while play() runs, or lie flat otherwise.
            endListening();
            if (mRecognitionListener != null)
                mRecognitionListener.onEndOfSpeech();
        }

        @Override
        public void onError(int error) {
            endListening();
            if (mRecognitionListener != null)
                mRecognitionListener.onError(error);
        }

        @Override
        public void onResults(Bundle results) {
            endListening();
            if (mRecognitionListener != null)
                mRecognitionListener.onResults(results);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            if (mRecognitionListener != null)
                mRecognitionListener.onPartialResults(partialResults);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            if (mRecognitionListener != null)
                mRecognitionListener.onEvent(eventType, params);
        }
    };

    public RecognitionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setSpeechRecognizer(SpeechRecognizer recognizer) {
        recognizer.setRecognitionListener(mForwarder);
    }

    public void setRecognitionListener(RecognitionListener listener) {
        mRecognitionListener = listener;
    }

    /**
     * The length of this array sets how many bars are drawn. onDraw reads one colour for each bar,
     * so the array must be as long as the bar count.
     */
    public void setColors(int[] colors) {
        mColors = colors.clone();
        requestLayout();
        invalidate();
    }

    public void setBarMaxHeightsInDp(int[] heights) {
        mMaxHeightsDp = heights.clone();
        requestLayout();
        invalidate();
    }

    public void play() {
        if (mPlaying)
            return;
        mPlaying = true;
        mAnimator = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stop() {
        mPlaying = false;
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        endListening();
    }

    private void endListening() {
        mListening = false;
        mLevel = 0f;
        invalidate();
    }

    private int barCount() {
        if (mColors != null)
            return mColors.length;
        return mMaxHeightsDp != null ? mMaxHeightsDp.length : DEFAULT_BARS;
    }

    private float maxHeightPx(int bar) {
        int dp = mMaxHeightsDp != null && bar < mMaxHeightsDp.length ? mMaxHeightsDp[bar] : DEFAULT_MAX_HEIGHT_DP;
        return dp * mDensity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int bars = barCount();
        float tallest = MIN_HEIGHT_DP * mDensity;
        for (int i = 0; i < bars; i++)
            tallest = Math.max(tallest, maxHeightPx(i));
        int width = Math.round(bars * BAR_WIDTH_DP * mDensity + (bars - 1) * BAR_SPACING_DP * mDensity)
                + getPaddingLeft() + getPaddingRight();
        int height = Math.round(tallest) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int bars = barCount();
        float barWidth = BAR_WIDTH_DP * mDensity;
        float spacing = BAR_SPACING_DP * mDensity;
        float minHeight = MIN_HEIGHT_DP * mDensity;
        float total = bars * barWidth + (bars - 1) * spacing;
        float left = (getWidth() - total) / 2;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < bars; i++) {
            float max = Math.max(minHeight, maxHeightPx(i));
            float wave = (float) (0.5 + 0.5 * Math.sin(mPhase + i * 0.9));
            float height;
            if (mListening)
                height = minHeight + (max - minHeight) * mLevel * (0.6f + 0.4f * wave);
            else if (mPlaying)
                height = minHeight + (max - minHeight) * 0.25f * wave;
            else
                height = minHeight;
            mPaint.setColor(mColors != null ? mColors[i] : Color.GRAY);
            mRect.set(left, centerY - height / 2, left + barWidth, centerY + height / 2);
            canvas.drawRoundRect(mRect, barWidth / 2, barWidth / 2, mPaint);
            left += barWidth + spacing;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null)
            mAnimator.cancel();
        mAnimator = null;
        mPlaying = false;
        super.onDetachedFromWindow();
    }
}

// Stand-in for com.flask.colorpicker.ColorPickerView (the ColorPicker library, not served by any
// registry): a colour wheel. It shows `density` rings of colour dots around a white centre (hue
// round the wheel, saturation growing outwards, full brightness); with the FLOWER wheel type the
// dots grow towards the rim. Touching the wheel picks the nearest dot's colour, marks it and
// tells the OnColorSelectedListeners. The initial colour is marked on the dot nearest to it.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a fixed wheel of full-brightness dots and returns the picked dot's colour as it is; unlike
 * the ColorPicker library, it has no lightness or alpha handling, so getSelectedColor never
 * carries an adjusted brightness or alpha.
 */
public class ColorPickerView extends View {

    /**
     * The library's enum also has CIRCLE; here FLOWER is the only value, so buildDots always takes
     * the dot size that grows towards the rim.
     */
    public enum WHEEL_TYPE {
        FLOWER
    }

    private final List<OnColorSelectedListener> mListeners = new ArrayList<>();
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Dot> mDots = new ArrayList<>();
    private final float mDensity;
    private int mRings = 10;
    private WHEEL_TYPE mWheelType = WHEEL_TYPE.FLOWER;
    private int mSelectedColor = Color.WHITE;
    private int mSelectedDot = -1;

    private static final class Dot {
        final float x;
        final float y;
        final float radius;
        final int color;

        Dot(float x, float y, float radius, int color) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.color = color;
        }
    }

    public ColorPickerView(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mMarkPaint.setStyle(Paint.Style.STROKE);
        mMarkPaint.setStrokeWidth(2 * mDensity);
    }

    public void setDensity(int density) {
        mRings = Math.max(2, density);
        buildDots();
    }

    public void setWheelType(WHEEL_TYPE wheelType) {
        mWheelType = wheelType;
        buildDots();
    }

    public void setInitialColor(int color) {
        mSelectedColor = color;
        buildDots();
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        mListeners.add(listener);
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = Math.round(280 * mDensity);
        int width = resolveSize(preferred, widthMeasureSpec);
        int height = resolveSize(width, heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        buildDots();
    }

    private void buildDots() {
        mDots.clear();
        int size = Math.min(getWidth(), getHeight());
        if (size == 0)
            return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ringGap = size / 2f / (mRings + 0.5f);
        for (int ring = 0; ring < mRings; ring++) {
            float distance = ring * ringGap;
            float saturation = ring / (float) (mRings - 1);
            float dotRadius = mWheelType == WHEEL_TYPE.FLOWER
                    ? ringGap * (0.25f + 0.25f * saturation) : ringGap * 0.4f;
            int count = ring == 0 ? 1 : Math.max(6, (int) (2 * Math.PI * distance / (2.2f * dotRadius)));
            for (int i = 0; i < count; i++) {
                float hue = 360f * i / count;
                double angle = Math.toRadians(hue);
                int color = Color.HSVToColor(new float[]{hue, saturation, 1f});
                mDots.add(new Dot(cx + (float) (distance * Math.cos(angle)),
                        cy + (float) (distance * Math.sin(angle)), dotRadius, color));
            }
        }
        mSelectedDot = nearestByColor(mSelectedColor);
        invalidate();
    }

    private int nearestByColor(int color) {
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < mDots.size(); i++) {
            int c = mDots.get(i).color;
            long dr = Color.red(c) - Color.red(color);
            long dg = Color.green(c) - Color.green(color);
            long db = Color.blue(c) - Color.blue(color);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < mDots.size(); i++) {
            Dot dot = mDots.get(i);
            mDotPaint.setColor(dot.color);
            canvas.drawCircle(dot.x, dot.y, dot.radius, mDotPaint);
        }
        if (mSelectedDot >= 0) {
            Dot dot = mDots.get(mSelectedDot);
            mMarkPaint.setColor(Color.DKGRAY);
            canvas.drawCircle(dot.x, dot.y, dot.radius + 3 * mDensity, mMarkPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)
            return true;
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < mDots.size(); i++) {
            Dot dot = mDots.get(i);
            float dx = dot.x - event.getX();
            float dy = dot.y - event.getY();
            float distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        // Listeners hear each change of dot during a press, drag or lift, and nothing when the dot
        // stays the same; the library instead calls its OnColorSelectedListeners when the finger
        // lifts, with the colour then selected.
        if (best >= 0 && best != mSelectedDot) {
            mSelectedDot = best;
            mSelectedColor = mDots.get(best).color;
            invalidate();
            for (OnColorSelectedListener listener : new ArrayList<>(mListeners))
                listener.onColorSelected(mSelectedColor);
        }
        return true;
    }
}

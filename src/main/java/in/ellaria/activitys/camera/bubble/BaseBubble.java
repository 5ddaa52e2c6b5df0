/*
 * Speech-bubble overlay drawn on a Canvas over the camera preview: a tinted drawable plus optional
 * text laid out inside it. draw picks a placement by mode. In MODE_AUTO it maps the current
 * Camera.Face rect through the matrix and places the bubble above that face; otherwise it uses a
 * fixed band near the top of the screen. Either path sets rect and the drawable bounds, then runs
 * the overridable calculateMargins to size the text box. When there is text, calculateTextBounds
 * builds a LinearLayout holding an AutoFitTextView placed on rect, which is drawn after the
 * drawable. A drawable, a matrix and, for MODE_AUTO, a face must be set before drawing. Subclasses
 * choose the drawable, tint, text margins and typeface.
 */
package in.ellaria.activitys.camera.bubble;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.plattysoft.leonids.ParticleSystem;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.camera.NewCameraActivity;
import in.ellaria.customviews.AutoFitTextView;
import in.ellaria.utils.ViewUtils;
import in.ellaria.utils.hashtagsUtils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class BaseBubble {

    public static final int MODE_AUTO = 1;
    public static final int MODE_HAND = 2;
    public static final int NUM_FACE_ONE = 1;
    public static final int NUM_FACE_TWO = 2;
    /**
     * Static, so this value is shared by every bubble instance.
     */
    public static int effectGravity = Gravity.TOP;
    public static int effectParticlesPerSecond = 0;
    public static int effectEmitingTime = 0;
    public int mode = MODE_HAND;

    protected String TAG = getClass().getSimpleName();
    protected Paint mPaint;
    protected Camera.Face face;
    protected Matrix matrix;
    protected Drawable drawable;
    protected Rect rect;
    protected String textToDraw = "";

    protected NewCameraActivity newCameraActivity;
    protected ColorFilter colorFilter;

    /**
     * Screen size is read once at construction; only the height has a setter.
     */
    protected int screenWidthInPx = ViewUtils.getScreenWidthInPx();
    protected int screenHeightInPx = ViewUtils.getScreenHeightInPx();

    protected int num = 0;
    protected int faceCount = NUM_FACE_ONE;

    public LinearLayout layout;
    public AutoFitTextView tv;

    private int maxWidth;
    private int minHeight;
    public float textSize;

    /**
     * Text box height in pixels, recomputed by calculateMargins on each draw and also reused as
     * the sp value of the text size.
     */
    public int textMaxHeith = 2;
    public int textMaxWidth = 2;
    /**
     * Left, top, right, bottom margins for the text layout params; null means no margins are
     * applied.
     */
    public int[] margins = null;

    protected Typeface typeface = null;
    protected int color = Color.BLACK;

    protected ParticleSystem effect = null;

    /**
     * Returns no particle system in this class.
     */
    public ParticleSystem effect(Activity activity, View view) {
        return null;
    }

    public BaseBubble(NewCameraActivity newCameraActivity) {
        this.newCameraActivity = newCameraActivity;
    }

    public Camera.Face getFace() {
        return face;
    }

    public void setFace(Camera.Face face) {
        this.face = face;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public NewCameraActivity getNewCameraActivity() {
        return newCameraActivity;
    }

    public void setNewCameraActivity(NewCameraActivity newCameraActivity) {
        this.newCameraActivity = newCameraActivity;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {

        this.drawable = drawable;
    }

    /**
     * An OutOfMemoryError while loading is printed and swallowed, leaving the previous drawable in
     * place.
     */
    public void setDrawableFromRes(int from) {
        try {
            setDrawable(EllariaApplication.getInstance().getApplicationContext().getResources().getDrawable(from));
        }catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
    }

    /**
     * Valid only once a draw pass or setRect has assigned rect.
     */
    public int getWidth() {
        return rect.width();
    }

    public int getHeight() {
        return rect.height();
    }

    public String getTextToDraw() {
        return textToDraw;
    }

    public void setTextToDraw(String textToDraw) {
        this.textToDraw = textToDraw;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public int getScreenWidthInPx() {
        return screenWidthInPx;
    }

    public int getScreenHeightInPx() {
        return screenHeightInPx;
    }

    public void setScreenHeightInPx(int screenHeightInPx) {
        this.screenHeightInPx = screenHeightInPx;
    }

    public void setNum(int num) {
        this.num = num;
    }

    /**
     * CLEAR transfer mode erases the bubble's rect to transparent rather than painting over it.
     */
    public void clear(Canvas canvas) {
        Paint paintClear = new Paint();
        paintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintClear.setColor(Color.TRANSPARENT);
        canvas.drawRect(getRect(), paintClear);
    }

    public int getFaceCount() {
        return faceCount;
    }

    public void setFaceCount(int faceCount) {
        this.faceCount = faceCount;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextMargins(int left, int top, int right, int bottom) {
        margins = new int[]{left, top, right, bottom};
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Tint palette picked by index in subclasses; positions do not follow the resource suffixes,
     * e.g. index 4 is sc_6 and index 5 is sc_4. It is filled before any subclass constructor body
     * runs, so those constructors can index it.
     */
    protected ArrayList<Integer> colorsForFilter = new ArrayList<>(Arrays.asList(
            Color.WHITE,
            ResourceUtils.getColor(R.color.sc_1),
            ResourceUtils.getColor(R.color.sc_2),
            ResourceUtils.getColor(R.color.sc_3),
            ResourceUtils.getColor(R.color.sc_6),
            ResourceUtils.getColor(R.color.sc_4),
            ResourceUtils.getColor(R.color.sc_5),
            ResourceUtils.getColor(R.color.sc_8)));

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public ArrayList<Integer> getColorsForFilter() {
        return colorsForFilter;
    }

    public void setColorsForFilter(ArrayList<Integer> colorsForFilter) {
        this.colorsForFilter = colorsForFilter;
    }

    /**
     * Reused on every draw to hold the mapped source rectangle.
     */
    protected RectF rectF = new RectF();

    /**
     * Builds a color matrix that multiplies each RGB channel by the color's component over 255 and
     * keeps alpha. White leaves the drawable unchanged, and red (255,0,0) keeps only the red
     * channel. Any failure, such as a missing drawable, is printed and ignored.
     */
    public void setColorFilter(int colorForFilter) {
        try {
            float r = Color.red(colorForFilter) / 255f;
            float g = Color.green(colorForFilter) / 255f;
            float b = Color.blue(colorForFilter) / 255f;
            float[] matrix = new float[]{
                    r, 0, 0, 0, 0,
                    0, g, 0, 0, 0,
                    0, 0, b, 0, 0,
                    0, 0, 0, 1, 0};
            colorFilter = new ColorMatrixColorFilter(matrix);
            getDrawable().setColorFilter(colorFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupBubble(Camera.Face f, Matrix m, int num, String textToDraw) {
        setFace(f);
        setMatrix(m);
        setNum(num);
        setTextToDraw(textToDraw);
    }

    public void setupBubble(Matrix m, int num, String textToDraw) {
        setFace(face);
        setMatrix(m);
        setNum(num);
        setTextToDraw(textToDraw);
    }

    /**
     * The face rect is mapped through matrix into view coordinates before bounds are computed, so
     * both face and matrix must be set.
     */
    public void preDraw() {
        rectF.set(face.rect);
        matrix.mapRect(rectF);
        calculateBubbleBounds();
        drawable.setBounds(rect);
        calculateMargins();
    }

    public void preDrawHand() {
        rectF.set(new Rect(20, 20, getScreenWidthInPx()-20, 100));
        matrix.mapRect(rectF);
        // Hand bounds are fixed: on a 1080x1920 screen rect becomes (20, 70, 1060, 690).
        calculateHandBubbleBounds();
        drawable.setBounds(rect);
        calculateMargins();
    }


    /**
     * Bounds and text layout are rebuilt on every call, so a moved face or new text shows on the
     * next draw; the drawable is painted before the text layout so the text sits on top.
     */
    public void draw(Canvas canvas) {

        if(mode == MODE_AUTO) {

            preDraw();

            if(!getTextToDraw().equals("")) {
                calculateTextBounds();
            }

            this.drawable.draw(canvas);
            // Reinstalls, on each draw, the touch listener that the face view returns for index 0.
            newCameraActivity.mFaceView.setOnTouchListener(newCameraActivity.mFaceView.getOnTouchListener(0));

            if(!getTextToDraw().equals(""))
                this.layout.draw(canvas);

        } else {
            preDrawHand();

            if(!getTextToDraw().equals("")) {
                calculateTextBounds();
            }

            this.drawable.draw(canvas);
            newCameraActivity.mFaceView.setOnTouchListener(newCameraActivity.mFaceView.getOnTouchListener(0));

            if(!getTextToDraw().equals(""))
                this.layout.draw(canvas);
        }
    }

    /**
     * Sets up a half-transparent green stroke paint, then loads the bubble drawable from res.
     */
    protected void initialize(int res) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.GREEN);
        mPaint.setAlpha(0x80);
        mPaint.setStyle(Paint.Style.STROKE);

        setDrawableFromRes(res);
    }

    public void calculateBubbleBounds() {

        double disFromCenterW = getScreenWidthInPx() * 0.33;
        double disFromCenterH = getScreenHeightInPx() * 0.33;

        setMaxWidth(getScreenWidthInPx());
        setMinHeight(getScreenHeightInPx()/3);

        // The bubble runs from one full disFromCenterH above the face top down to 0.30 of it above
        // the face top, widened by a quarter of disFromCenterW on each side.
        int bubbleLeft = (int) (rectF.left - disFromCenterW*0.25);
        int bubbleTop = (int) (rectF.top - 1.0*disFromCenterH);
        int bubbleRight = (int) (rectF.right + disFromCenterW*0.25);
        int bubbleBottom = (int) (rectF.top - 0.30*disFromCenterH);

        // Narrow faces get extra width. With one face narrower than two thirds of the screen, a
        // quarter screen is added per side. With two faces narrower than a quarter of the screen,
        // an eighth is added.
        if (getFaceCount() == NUM_FACE_ONE) {
            if (rectF.width() < getMaxWidth()/1.5) {
                bubbleLeft -= getMaxWidth()/4;
                bubbleRight += getMaxWidth()/4;
            }
        } else if (getFaceCount() == NUM_FACE_TWO) {
            if (rectF.width() < getMaxWidth()/4) {
                bubbleLeft -= getMaxWidth()/8;
                bubbleRight += getMaxWidth()/8;
            }
        }

        // Overflowing left, right and top edges are clamped 10 px inside the screen, and the
        // bottom is pushed down to at least a third of screen height.
        if (bubbleLeft < 0) {
            bubbleLeft = 10;
        }
        if (bubbleRight > getScreenWidthInPx()) {
            bubbleRight = getScreenWidthInPx() - 10;
        }
        if (bubbleTop < 0) {
            bubbleTop = 10;
        }
        if (bubbleBottom < getMinHeight()) {
            bubbleBottom = getMinHeight();
        }

        // Example: a 1080x1920 screen and one face mapped to (300,800,700,1200). The offsets 89.1
        // and 633.6 give (210,166,789,609). Width 400 < 720, so it widens by 270 to
        // (-60,166,1059,609). Clamping yields (10,166,1059,640).
        rect = new Rect(bubbleLeft, bubbleTop, bubbleRight, bubbleBottom);
    }

    public void calculateHandBubbleBounds() {

        int bubbleLeft = 20;
        int bubbleTop = 70;
        int bubbleRight = getScreenWidthInPx()-20;
        int bubbleBottom = getScreenHeightInPx()/3+50;

        rect = new Rect(bubbleLeft, bubbleTop, bubbleRight, bubbleBottom);
    }

    /**
     * A fresh view tree is built on every call. The text view gets the textMaxWidth by
     * textMaxHeith box and a text size of textMaxHeith sp converted to pixels. The layout is then
     * measured and laid out onto rect so it draws at those coordinates.
     */
    protected void calculateTextBounds() {
        layout = new LinearLayout(newCameraActivity);
        tv = new AutoFitTextView(newCameraActivity);
        if(typeface != null)
            tv.setTypeface(typeface);
        tv.setTextColor(color);
        tv.setMaxWidth(textMaxWidth);
        tv.setMaxHeight(textMaxHeith);

        tv.setText(getTextToDraw());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(textMaxWidth, textMaxHeith);
        tv.setGravity(Gravity.CENTER);

        tv.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textMaxHeith, newCameraActivity.getResources().getDisplayMetrics()));
        tv.setX(rect.left);
        tv.setY(rect.top);
        tv.setLayoutParams(params);
        // params is the same object already given to the text view, so these margins apply to it
        // as well as to the layout.
        if(margins != null)
            params.setMargins(margins[0],margins[1],margins[2],margins[3]);
        layout.setLayoutParams(params);
        layout.addView(tv);
        layout.measure(rect.width(), rect.height());
        layout.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    protected void calculateMargins() {
        // The text box is 65% of the bubble height and 93% of its width, with margins of 8% height
        // and 4% width; e.g. a 1049x474 bubble gives 975x308 and margins of 41 left and 37 top.
        textMaxHeith = (int) (rect.height() - rect.height() * 0.35);
        textMaxWidth = (int) (rect.width() - rect.width() * 0.07);
        int Top= (int) (rect.height() * 0.08);
        int Left = (int) (rect.width() * 0.04);

        setTextMargins(Left,Top,Left,Top);

        setTypeface(ApplicationProperties.fontRobotoLight);
    }


}

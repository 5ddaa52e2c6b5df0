/*
 * Draws speech bubbles over the camera preview, positioned on the faces that the camera's face
 * detection reports. setFaces stores each detection result, updates counters that decide whether
 * to redraw, and shows or hides the activity's swap button and second text field. onDraw maps face
 * rectangles through a matrix from Util.prepareMatrix and draws bubble1 and bubble2; with no faces
 * it redraws the last bubbles for a while, and in hand mode it draws one bubble without a face. An
 * accelerometer listener, registered in the constructor and removed on detach, sets sensorState,
 * and in landscape onDraw clears the bubbles instead of drawing them. A touch listener sends taps
 * inside a bubble to speech input and other taps to back-camera tap-to-focus.
 */
package in.ellaria.activitys.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.plattysoft.leonids.ParticleSystem;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.camera.bubble.BaseBubble;
import in.ellaria.activitys.camera.bubble.BubbleCloud;
import in.ellaria.activitys.camera.bubble.BubbleDouble;
import in.ellaria.activitys.camera.bubble.BubbleHandDrawn;
import in.ellaria.activitys.camera.bubble.newBubbles.BubbleCamera;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class FaceOverlayView extends View implements SensorEventListener {

    /**
     * The bubbles most recently drawn, kept so onDraw can draw them again on frames where no face
     * is reported; tempBubble2 is dropped when one face follows a two-face frame.
     */
    public BaseBubble tempBubble1, tempBubble2;

    /**
     * Only compared against sensorState, which onSensorChanged sets to one of these two values.
     */
    private static final int PORTRAIT = 0;
    private static final int LANDSCAPE = 2;

    /**
     * Values for drawMode, which starts at 2 (hand) and becomes auto once setFaces sees a face in
     * portrait.
     */
    public static final int MODE_AUTO = 1; //auto
    public static final int MODE_HAND = 2; //hand drawn
    /**
     * Number of face-less onDraw calls, counted by detectionCounter, during which the last bubbles
     * are still redrawn before being cleared.
     */
    private static final int CLEAR_CANVAS_FRAMES = 300;
    private Camera.Face[] mFaces;
    private Matrix matrix;
    public BaseBubble bubble1, bubble2;
    private Camera camera;
    /**
     * Set by onDraw to 1 or 2 after drawing that many bubbles and reset to 0 by setFaces, which
     * compares it with the new count to spot a drop.
     */
    private int lastNumOfFaces = 0;
    public boolean wasDouble = false;
    public ParticleSystem effect = null;
    private int currentFaces = 0;
    public boolean isBusy = false;
    /**
     * The canvas passed to the latest onDraw, which clearBubbles uses when called outside drawing;
     * it is null until the first draw.
     */
    public Canvas canvas;
    private SensorManager sensorManager = null;
    private boolean firstBubbleDraw = true;
    private int drawCounter = 0;

    String from = "";
    /**
     * Counts setFaces calls after a drop from two faces to one, or from one or two faces to none,
     * during which no redraw is requested, so the previous frame stays up; at 100 the redraw
     * happens and it resets.
     */
    public int detectOneFaceCounter = 0;
    /**
     * Counts face-less onDraw calls in auto mode; setFaces resets it whenever it sees one or two
     * faces.
     */
    public int detectionCounter = 0;
    private NewCameraActivity newCameraActivity;

    private int mDisplayOrientation;
    private int mOrientation;
    private int drawMode = 2;
    private int sensorState = PORTRAIT;

    /**
     * Starts with a hand-drawn first bubble and a cloud second bubble. Registering the
     * accelerometer here pairs with the unregister in onDetachedFromWindow.
     */
    public FaceOverlayView(NewCameraActivity newCameraActivity) {
        super(newCameraActivity);
        this.newCameraActivity = newCameraActivity;
        matrix = new Matrix();
        bubble1 = new BubbleHandDrawn(newCameraActivity);
        bubble2 = new BubbleCloud(newCameraActivity);
        sensorManager = (SensorManager) newCameraActivity.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * The array is read directly, so faces must not be null. Any face seen while upright switches
     * to auto mode unless bubble1 is a camera bubble; nothing here switches back.
     */
    public void setFaces(Camera.Face[] faces) {
        mFaces = faces;
        currentFaces = mFaces.length;
        if (currentFaces > 0 && sensorState == PORTRAIT && !(bubble1 instanceof BubbleCamera)) {
            drawMode = MODE_AUTO;
        }
        switch (currentFaces) {
            case 0:
                // Example: a drop from one face to none skips redrawing for 100 calls while the
                // counter climbs from 0 to 100; the 101st call redraws, zeroes lastNumOfFaces, and
                // later empty calls redraw each time.
                if ((lastNumOfFaces == 1 || lastNumOfFaces == 2) && detectOneFaceCounter < 100 && !(bubble1 instanceof BubbleCamera)) {
                    detectOneFaceCounter++;
                } else {
                    invalidate("else0");
                    detectOneFaceCounter = 0;
                    lastNumOfFaces = 0;
                }
                newCameraActivity.btnSwapText.setVisibility(View.GONE);
                break;
            case 1:
                detectionCounter = 0;
                // A single face after a two-face frame drops the saved second bubble, so the
                // no-face fallback in onDraw redraws only one.
                if(wasDouble && tempBubble2 != null) tempBubble2 = null;
                // A drop from two faces to one keeps the two-bubble frame for up to 100 calls;
                // lastNumOfFaces becomes 1 only once onDraw draws a single face.
                if(lastNumOfFaces == 2 && detectOneFaceCounter < 100) {
                    detectOneFaceCounter++;
                } else {
                    invalidate("else1");
                    detectOneFaceCounter = 0;
                }
                break;
            case 2:
                detectionCounter = 0;
                // The swap button is shown only when exactly two faces are seen.
                newCameraActivity.btnSwapText.setVisibility(View.VISIBLE);
                invalidate("default");
                detectOneFaceCounter = 0;

                // When the first text field is shown and the second is hidden, and bubble1 leaves
                // room for a separate second bubble, the second field is revealed and focused so
                // text can be entered for the second face.
                if (newCameraActivity.etBubbleOne.getVisibility() == View.VISIBLE
                        && newCameraActivity.etBubbleTwo.getVisibility() == View.GONE
                        && !(bubble1 instanceof BubbleCamera) && !(bubble1 instanceof BubbleDouble)) {
                    newCameraActivity.etBubbleTwo.setVisibility(View.VISIBLE);
                    newCameraActivity.etBubbleTwo.requestFocus();
                }
                break;
            // Three or more faces redraw on every call, but onDraw draws bubbles only for exactly
            // one or two faces.
            default:
                newCameraActivity.btnSwapText.setVisibility(View.GONE);
                invalidate("default");
                detectOneFaceCounter = 0;
                break;
        }
    }


    /**
     * The tip is set only on the first draw with a non-camera bubble, since the setting is saved
     * as false right after. Drawing then depends first on sensorState and then on drawMode.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //show the bubble tip once
        if (bubble1 != null && !(bubble1 instanceof BubbleCamera)) {
            if (Utils.readBooleanFromSettings("camera_show_bubble_tip", true)) {
                String text;
                if (newCameraActivity.recognizerAvailable)
                    text = "Tap here to talk or tap keyboard to add text";
                else
                    text = "Tap keyboard to add text";
                if (!text.equals(""))
                    newCameraActivity.postText1 = text;

                newCameraActivity.tvTip.setText("Swipe up to change the color of the bubble");
                Utils.saveBooleanToSettings("camera_show_bubble_tip", false);
            }
        }
        super.onDraw(canvas);
        this.canvas = canvas;
        // In landscape every frame clears both bubbles and the saved first bubble instead of
        // drawing.
        if(sensorState == LANDSCAPE) {
            clearBubbles();
            if(tempBubble1 != null) {
                tempBubble1.clear(canvas);
                newCameraActivity.invalidateAllViews();
            }
        } else {
            if (drawMode == MODE_AUTO) {
                //check if camera sees any faces
                if (mFaces != null && mFaces.length > 0 && bubble1 != null) {
                    //mirror for the front camera
                    boolean mirror = (newCameraActivity.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
                    // The matrix maps face coordinates to the view and is then rotated by
                    // mOrientation, while the canvas is rotated by -mOrientation. A mapped point
                    // therefore lands at its unrotated view position, but the bubble shapes and
                    // text come out turned to the device orientation.
                    Util.prepareMatrix(matrix, mirror, mDisplayOrientation, getWidth(), getHeight());
                    canvas.save();
                    matrix.postRotate(mOrientation);
                    canvas.rotate(-mOrientation);
                    //draw bubbles in canvas
                    if (mFaces.length == 1 && mFaces[0] != null) {
                        bubble1.setMode(drawMode);
                        Camera.Face face1 = mFaces[0];
                        bubble1.setupBubble(face1, matrix, 1, newCameraActivity.postText1);
                        bubble1.setScreenHeightInPx(ViewUtils.getScreenHeightInPx());
                        bubble1.setFaceCount(1);
                        bubble1.draw(canvas);
                        // Saved so the no-face fallback below can redraw this bubble.
                        tempBubble1 = bubble1;
                        canvas.restore();
                        lastNumOfFaces = 1;
                    }
                    if (mFaces.length == 2 && mFaces[1] != null && bubble1 != null && bubble2 != null) {
                        //set draw mode for both bubbles
                        bubble1.setMode(drawMode);
                        bubble2.setMode(drawMode);
                        wasDouble = true;
                        //get faces
                        Camera.Face face1 = mFaces[0];
                        Camera.Face face2 = mFaces[1];
                        //first text goes to the left face
                        if (face1.rect.left < face2.rect.left) {
                            bubble1.setupBubble(face1, matrix, 1, newCameraActivity.postText1);
                            bubble2.setupBubble(face2, matrix, 2, newCameraActivity.postText2);
                        } else {
                            bubble1.setupBubble(face2, matrix, 1, newCameraActivity.postText1);
                            bubble2.setupBubble(face1, matrix, 2, newCameraActivity.postText2);
                        }
                        // Both are told two faces before drawing; setupSecondBubble then sets
                        // bubble1 back to one face after it has already been drawn.
                        bubble1.setFaceCount(2);
                        bubble2.setFaceCount(2);
                        bubble1.draw(canvas);
                        tempBubble1 = bubble1;
                        //draw the second bubble unless the first one covers both faces
                        if (!(bubble1 instanceof BubbleDouble) && !(bubble1 instanceof BubbleCamera))
                            setupSecondBubble(canvas);
                        // The canvas is restored after the second bubble, so bubble2 is drawn
                        // with the same -mOrientation rotation as its matrix.
                        canvas.restore();
                    }
                } else {
                    //no face detected: keep the last bubbles for a while, then clear them
                    if (bubble1 != null && bubble1 instanceof BubbleCamera) {
                        // A camera bubble with no face switches to hand mode, so the next draw
                        // shows it without a face.
                        drawMode = MODE_HAND;
                    } else if (detectionCounter < CLEAR_CANVAS_FRAMES) {
                        // The saved bubbles are redrawn on this unrotated canvas, using the state
                        // left by their last setupBubble call.
                        if (tempBubble1 != null) {
                            tempBubble1.draw(canvas);
                        }
                        if (tempBubble2 != null) {
                            tempBubble2.draw(canvas);
                        }
                        Utils.Log("mavetCounter", "" + detectionCounter);
                        detectionCounter++;
                    } else if (!(bubble1 instanceof BubbleCamera)) {
                        // Reached after 300 face-less frames; detectionCounter stays there until
                        // setFaces sees one or two faces, so later frames keep clearing.
                        clearBubbles();
                    }
                }
                //hand mode: draw a single bubble without a face
            } else {
                // Hand mode places bubble1 through the setupBubble overload without a face, using
                // the same matrix and rotation steps as auto mode.
                bubble1.setMode(drawMode);
                boolean mirror = (newCameraActivity.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
                Util.prepareMatrix(matrix, mirror, mDisplayOrientation, getWidth(), getHeight());
                canvas.save();
                matrix.postRotate(mOrientation);
                canvas.rotate(-mOrientation);
                bubble1.setupBubble(matrix, 1, newCameraActivity.postText1);
                bubble1.setScreenHeightInPx(ViewUtils.getScreenHeightInPx());
                bubble1.setFaceCount(1);
                bubble1.draw(canvas);
                tempBubble1 = bubble1;
                canvas.restore();
            }
        }
    }

    /**
     * Used only for two faces, after bubble1 is drawn. bubble2 gets 90% of the screen height with
     * truncation, e.g. 1920 px gives 1728. Setting lastNumOfFaces to 2 lets setFaces keep this
     * frame when one face drops out.
     */
    private void setupSecondBubble(Canvas canvas) {
        bubble1.setFaceCount(1);
        bubble2.setScreenHeightInPx((int) (ViewUtils.getScreenHeightInPx() * 0.9));
        bubble2.draw(canvas);
        tempBubble2 = bubble2;
        lastNumOfFaces = 2;
    }

    /**
     * Stores and logs the given tag, then requests an ordinary View redraw, so onDraw runs later
     * rather than inside this call.
     */
    public void invalidate(String ss) {
        super.invalidate();
        Utils.Log("mavetCounter", "redraw from " + ss);
        from = ss;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        // Starting the counter at 51 means a face-count drop right after an orientation change
        // holds the old frame for 49 calls instead of 100.
        detectOneFaceCounter = 51;
    }

    public void setDisplayOrientation(int displayOrientation) {
        mDisplayOrientation = displayOrientation;
        invalidate("setDisplayOr");
    }

    /**
     * Clears with the canvas from the latest onDraw and stops bubble1's particle effect. Any
     * NullPointerException raised while clearing is swallowed, so a partial clear ends silently.
     */
    public void clearBubbles() {
        try {
            if (bubble1 != null) {
                bubble1.clear(canvas);
                disableEffect();
                newCameraActivity.invalidateAllViews();
            }
            if (bubble2 != null) {
                bubble2.clear(canvas);
                newCameraActivity.invalidateAllViews();
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Returns false on every event, so the touch is not consumed and other handlers still receive
     * it. bubble1 is tested first, so a tap inside both rectangles goes to bubble 1, and taps over
     * the switch, back or flash buttons never start speech input.
     */
    public View.OnTouchListener getOnTouchListener(int num) {
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        //send speech recognizer for specific bubble
                        if (bubble1 != null && bubble1.getRect() != null && bubble1.getRect().contains((int) x, (int) y)
                                && !isViewInBounds(newCameraActivity.btnSwitchCam, (int) x, (int) y)
                                && !isViewInBounds(newCameraActivity.btnBack, (int) x, (int) y)
                                && !isViewInBounds(newCameraActivity.btnFlash, (int) x, (int) y)) {
                            Utils.Log("bubbleTouch", "touch down bubble num first " + motionEvent.getX() + " " + motionEvent.getY());
                            if(!newCameraActivity.isRecognizerBusy()) newCameraActivity.promptSpeechInput(1);
                            else EllariaApplication.getInstance().notifyMessage("Still listening");
                        } else if (bubble2 != null && bubble2.getRect() != null && bubble2.getRect().contains((int) x, (int) y)
                                && !isViewInBounds(newCameraActivity.btnSwitchCam, (int) x, (int) y)
                                && !isViewInBounds(newCameraActivity.btnBack, (int) x, (int) y)
                                && !isViewInBounds(newCameraActivity.btnFlash, (int) x, (int) y)) {
                            Utils.Log("bubbleTouch", "touch down bubble num second" + motionEvent.getX() + " " + motionEvent.getY());
                            if(!newCameraActivity.isRecognizerBusy()) newCameraActivity.promptSpeechInput(2);
                            else EllariaApplication.getInstance().notifyMessage("Still listening");
                        } else {
                            Utils.Log("bubbleTouch", "touch down");
                            // The camera opens after this view is built and changes on a switch.
                            camera = newCameraActivity.camera;
                            if (null != camera) {
                                Camera.Parameters params = camera.getParameters();
                                List<String> focusModes = params.getSupportedFocusModes();
                                // Tap-to-focus runs only on the back camera, on API 14 or later,
                                // and when continuous-picture focus is listed as supported.
                                if (Build.VERSION.SDK_INT >= 14 && newCameraActivity.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                    focusOnTouch(motionEvent);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Utils.Log("bubbleTouch", "touch up");
                        break;
                    case MotionEvent.ACTION_MASK:
                        Utils.Log("bubbleTouch", "mask");
                        break;
                }
                return false;
            }
        };
        return onTouchListener;
    }

    /**
     * Offsetting the drawing rectangle by the view's on-screen location gives its bounds in screen
     * coordinates; e.g. a 100x50 button at (20,40) covers (20,40) to (120,90).
     */
    private static boolean isViewInBounds(View view, int x, int y) {
        Rect outRect = new Rect();
        int[] location = new int[2];
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }

    /**
     * num 1 replaces bubble1 and starts its particle effect, or stops the old one when the new
     * bubble has none; num 2 replaces bubble2; a null bubble or any other num only redraws.
     * effect() is called once to test for null and again for the system that is emitted, and an
     * emit failure is printed while the new bubble stays.
     */
    public void switchBubbleTo(BaseBubble newBubble, int num) {
        if (newBubble != null) {
            switch (num) {
                case 1:
                    this.bubble1 = newBubble;
                    if (this.bubble1.effect(newCameraActivity, newCameraActivity.cameraParent) != null) {
                        try {
                            effect = this.bubble1.effect(newCameraActivity, newCameraActivity.cameraParent);
                            effect.emitWithGravity(newCameraActivity.cameraParent, BaseBubble.effectGravity, BaseBubble.effectParticlesPerSecond, BaseBubble.effectEmitingTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        disableEffect();
                    }
                    break;
                case 2:
                    this.bubble2 = newBubble;
                    break;
            }
        }
        invalidate("switch buble to");
    }

    /**
     * When metering areas are supported, flash is turned off for the focus run and restored
     * afterwards, then the preview restarts; otherwise autofocus runs with the current settings.
     * Camera errors are printed, not passed on.
     */
    private void focusOnTouch(MotionEvent event) {

        try {


            if (null != camera) {

                Camera.Parameters par = camera.getParameters();

                if (par.getMaxNumMeteringAreas() > 0) {

                    String tempFlash = par.getFlashMode();

                    if (tempFlash != null) {
                        Utils.Log("flashmode", par.getFlashMode() + " " + par.getFlashMode().length() + " " + tempFlash.length());

                        par.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                        camera.setParameters(par);
                    }

                    Utils.Log("flashmode", "after set: " + par.getFlashMode());


                    Rect rect = calculateFocusArea(event.getX(), event.getY());
                    par.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                    // Camera.Area weights range from 1 to 1000, so this area gets a middle weight.
                    meteringAreas.add(new Camera.Area(rect, 500));
                    par.setFocusAreas(meteringAreas);

                    camera.setParameters(par);
                    camera.autoFocus(mAutoFocusTakePictureCallback);


                    try {
                        if (tempFlash != null) {
                            par.setFlashMode(tempFlash);
                            camera.setParameters(par);
                        }
                        camera.startPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Utils.Log("flashmode", "after set focus: " + par.getFlashMode());

                } else {
                    camera.autoFocus(mAutoFocusTakePictureCallback);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a touch point on the camera surface view to the camera's -1000..1000 area coordinates,
     * then builds a 300-unit square. Example: x 540 on a 1080-wide view maps to 0, clamp gives
     * -150, so the square spans -150 to 150.
     */
    private Rect calculateFocusArea(float x, float y) {
        int FOCUS_AREA_SIZE = 300;
        int left = clamp(Float.valueOf((x / newCameraActivity.cameraSurfaceView.getWidth()) * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        int top = clamp(Float.valueOf((y / newCameraActivity.cameraSurfaceView.getHeight()) * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        return new Rect(left, top, left + FOCUS_AREA_SIZE, top + FOCUS_AREA_SIZE);
    }

    /**
     * Returns the left or top edge of the square, offset by half its size so the touch sits in the
     * middle. If the half-size would pass 1000, the edge is pinned instead: 700 for positive
     * touches and -1000 for negative ones, when the size is 300.
     */
    private int clamp(int touchCoordinateInCameraReper, int focusAreaSize) {
        int result;
        // A coordinate of exactly 850 gives 850 + 150 = 1000, which is not over 1000, so the
        // result is 850 - 150 = 700, the same as the pinned value.
        if (Math.abs(touchCoordinateInCameraReper) + focusAreaSize / 2 > 1000) {
            if (touchCoordinateInCameraReper > 0) {
                result = 1000 - focusAreaSize;
            } else {
                result = -1000;
            }
        } else {
            result = touchCoordinateInCameraReper - focusAreaSize / 2;
        }
        return result;
    }

    /**
     * Only logs whether focusing succeeded; nothing waits on it.
     */
    private Camera.AutoFocusCallback mAutoFocusTakePictureCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                Utils.Log("tap_to_focus", "success!");
            } else {
                Utils.Log("tap_to_focus", "fail!");
            }
        }
    };

    @Override
    public void onSensorChanged(SensorEvent event) {

        synchronized (this) {
            Sensor mySensor = event.sensor;
            if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (event.values[0] < 4 && event.values[0] > -4) {
                    if (event.values[1] > 0)
                        sensorState = PORTRAIT;
                    else if (event.values[1] < 0)
                        sensorState = PORTRAIT;
                } else if (event.values[1] < 4 && event.values[1] > -4) {
                    if (event.values[0] > 0)
                        sensorState = LANDSCAPE;
                    else if (event.values[0] < 0)
                        sensorState = LANDSCAPE;
                }
            }

        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        sensorManager.unregisterListener(this);
    }

    /**
     * Stops new particles and cancels the running ones; the field is left set, so later calls act
     * on the same system again.
     */
    public void disableEffect() {
        if (effect != null) {
            effect.stopEmitting();
            effect.cancel();
        }
    }
}

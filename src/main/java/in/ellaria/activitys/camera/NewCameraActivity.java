/*
 * Runs a full-screen camera screen that draws comic speech bubbles over the live preview, captures
 * a photo with those bubbles merged in, saves it as a PNG and hands it on to a sharing screen.
 * onCreate wires the views, swipe gestures, text fields and the FaceOverlayView that draws the
 * bubbles. onPostResume starts the first preview. Every onResume refreshes speech recognition and,
 * after a pause, reopens the camera. A shutter press screenshots the overlay, then goes through
 * shootPhotoWithOverlay, autofocus, takePicture and the picture callback, which rotates, scales
 * and merges the image and ends in onPictureTaken. The fields busy, readyToTakePicture,
 * isCameraPreviewRuning, mode and postText1/postText2 are shared across these steps and must be
 * kept consistent when changing any of them.
 */
package in.ellaria.activitys.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelClickedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelHorizontalView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.zagum.speechrecognitionview.RecognitionProgressView;
import com.github.zagum.speechrecognitionview.adapters.RecognitionListenerAdapter;
import com.nineoldandroids.animation.Animator;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.activitys.camera.bubble.BubbleAngry;
import in.ellaria.activitys.camera.bubble.BubbleBoo;
import in.ellaria.activitys.camera.bubble.BubbleCloud;
import in.ellaria.activitys.camera.bubble.BubbleCool;
import in.ellaria.activitys.camera.bubble.BubbleCrack;
import in.ellaria.activitys.camera.bubble.BubbleDouble;
import in.ellaria.activitys.camera.bubble.BubbleDream;
import in.ellaria.activitys.camera.bubble.BubbleGreenBoom;
import in.ellaria.activitys.camera.bubble.BubbleHandDrawn;
import in.ellaria.activitys.camera.bubble.BubbleNormal;
import in.ellaria.activitys.camera.bubble.BubblePixel;
import in.ellaria.activitys.camera.bubble.BubbleSpace;
import in.ellaria.activitys.camera.bubble.BubbleWildWest;
import in.ellaria.activitys.camera.bubble.BubbleYellowBoom;
import in.ellaria.activitys.camera.bubble.newBubbles.BubbleCamera;
import in.ellaria.activitys.camera.bubble.newBubbles.BubbleHeart;
import in.ellaria.activitys.camera.keyboardvisibilityevent.KeyboardVisibilityEvent;
import in.ellaria.activitys.camera.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import in.ellaria.database.DatabaseManager;
import in.ellaria.utils.CameraOrientationListener;
import in.ellaria.utils.ExtAudioRecorder;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.OnSwipeTouchListener;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every button click goes through the single onClick switch on view id. Media scanner completions
 * come back to onScanCompleted, which decides whether to start the audio hand-off.
 */
public class NewCameraActivity extends BaseActivity implements View.OnClickListener, MediaScannerConnection.OnScanCompletedListener {
    public FrameLayout cameraPreviewLayout, cameraRecordingShadow;
    public Button btnBack;
    public ImageView btnFlash;
    private ImageView btn_Keyboard;
    private ImageView btn_Settings;
    public ImageView btnSwapText;
    public ImageView btnSwitchCam;
    private ImageView camerHolder;
    public Bitmap bitmap;
    private Handler mHandler;
    public FaceOverlayView mFaceView;
    /**
     * True from onCreate until onPostResume schedules the first preview start. While it is true,
     * onResume does not open the camera, so the first open is left to setupTakePictureMode.
     */
    private boolean firstLoad;
    private ImageView shutter;
    public RelativeLayout cameraParent, cameraFunction;
    public NewCameraMainSurfaceView cameraSurfaceView;
    public AbstractWheel picker;
    public EditText etBubbleOne, etBubbleTwo;
    /**
     * The single open camera. It is null before the first open and after releaseCamera, and
     * openCamera only opens a new one while it is null.
     */
    public Camera camera = null;
    private CameraOrientationListener orientationListener;
    /**
     * overlay is a screenshot of the bubble view and effect is a screenshot of the whole camera
     * area. Both are taken at shutter press and merged onto the photo in the picture callback,
     * effect first and overlay on top.
     */
    public Bitmap overlay, effect;
    private PopupMenu popup;
    private String mPath;
    /**
     * Mode codes stored in mode by takePicture. onPictureTaken only tells VEEM apart from the
     * rest, so PHOTO and PHOTO_WITH_OVERLAY end the same way.
     */
    public final int PHOTO = 1, VEEM = 2, PHOTO_WITH_OVERLAY = 3;
    /**
     * mPhotoPath is set when the PNG is written and may be replaced by the scanner's path.
     * mAudioPath is set only in VEEM mode.
     */
    private String mPhotoPath = null, mAudioPath = null;
    private int mode = 0;
    /**
     * Chosen by promptSpeechInput. A value of 1 or 2 decides which bubble showResults fills; any
     * other value, including the initial 0, leaves both texts unchanged.
     */
    private int which_bubble = 0;
    private boolean keyboardOpen = false;
    private BubblePickerAdapter dayAdapter;
    /**
     * Set while a capture or a camera switch is in progress. Later shutter, switch and shoot
     * requests are ignored until it is cleared.
     */
    private boolean busy;
    public SpeechRecognizer speechRecognizer;
    private AnimationDrawable animationDrawable;
    public BubblesList bubblesList;
    public RecognitionProgressView recognitionProgressView;
    /**
     * Request code passed with the RECORD_AUDIO permission request, so the result can be matched
     * to it.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION_CODE=17;
    private RecognitionListener recognitionListener;
    /**
     * Set once in onCreate from whether any activity on the device handles
     * ACTION_RECOGNIZE_SPEECH. When false, the voice view and settings button are hidden.
     */
    public boolean recognizerAvailable;

    /**
     * When the platform says a rationale should be shown, this only shows a toast and makes no
     * request, so the user must trigger speech input again. Otherwise it asks for RECORD_AUDIO
     * with code 17.
     */
    private void requestPermission() {
        if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.RECORD_AUDIO)){
            Toast.makeText(this,"Requires RECORD_AUDIO permission",Toast.LENGTH_SHORT).show();

        }else {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},REQUEST_RECORD_AUDIO_PERMISSION_CODE);
        }
    }


    /**
     * Runs once per activity instance. The order matters: the camera id is chosen before the
     * buttons exist, the bubble picker is built before the overlay view, and the launch counter is
     * bumped last so onResume sees the new value.
     */
    @SuppressLint("PrivateResource")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default window animation with a fade when this screen opens.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_new_camera);
        firstLoad = true;

        // Keeps the display awake while the preview is shown and hides the status bar, so the
        // frame sized below really covers the whole screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // checkCameraHardware also picks the starting camera id, front if the device has one,
        // otherwise back.
        if (!checkCameraHardware()) {
            finish();
        }

        // Asks the package manager for speech recognition activities once; an empty list turns
        // voice input off for the life of this instance.
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            recognizerAvailable=false;
        }
        else recognizerAvailable = true;

        mHandler = new Handler();
        // Screen size in pixels, used for the picture frame and the swipe thresholds.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        cameraFunction = (RelativeLayout) findViewById(R.id.camera_functions);
        cameraParent = (RelativeLayout) findViewById(R.id.camera_parent);
        cameraPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);
        cameraRecordingShadow = (FrameLayout) findViewById(R.id.camera_recording_shadow);
        shutter = (ImageView) findViewById(R.id.camera_shoot_button2);

        setupBubblesPicker();

        btnSwitchCam = (ImageView) findViewById(R.id.btn_switch);
        btnFlash = (ImageView) findViewById(R.id.btn_flash);
        btn_Keyboard = (ImageView) findViewById(R.id.btn_keyboard);
        btnSwapText = (ImageView) findViewById(R.id.btn_swipe_texts);
        btn_Settings = (ImageView) findViewById(R.id.btn_settings);
        btnBack = (Button) findViewById(R.id.btn_back);
        tvTip = (TextView) findViewById(R.id.tv_tip);
        tvTip.setTypeface(ApplicationProperties.fontRobotoLight);

        // The capture frame is stretched to the full screen by changing its existing layout params
        // in place; its background later plays the shutter flash.
        pictureVisibleFrame = (ImageView) findViewById(R.id.camera_picture_frame);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pictureVisibleFrame.getLayoutParams();
        params.width = mScreenWidth;
        params.height = mScreenHeight;

        // Text passed in with the extra "extraText" becomes the first bubble's text; an empty or
        // missing extra keeps the default empty string.
        if (getIntent()!=null && getIntent().getExtras()!=null && !getIntent().getExtras().getString("extraText", "").equals(""))
            postText1 = getIntent().getExtras().getString("extraText");

        //Swipes initialisation
        int swipeFrom=0, swipeMinDistance=0;
        // A swipe starts at half the screen height and must travel a tenth of it. For a 1920 px
        // tall screen that is 960 and 192 px; both branches give the same values.
        if (mScreenHeight < 1000) {
            swipeFrom = mScreenHeight / 2;
            swipeMinDistance = mScreenHeight / 10;
        } else {
            swipeFrom = mScreenHeight / 2;
            swipeMinDistance = mScreenHeight / 10;
        }

        // Touches on the camera area are turned into swipes by OnSwipeTouchListener: right and
        // left fill a bubble with a random stored string, and up cycles the bubble color.
        cameraParent.setOnTouchListener(new OnSwipeTouchListener(this, swipeFrom, swipeMinDistance) {
            @Override
            public void onSwipeRight() {
                // Takes a random string from the local database and puts it in the second bubble.
                // setText fires the text watcher, which copies both fields and redraws the
                // overlay.
                DatabaseManager dbHandler = DatabaseManager.getInstance(EllariaApplication.getAppContext());
                SQLiteDatabase db = dbHandler.getWritableDatabase();
                postText2 = DatabaseManager.getInstance(NewCameraActivity.this).getRandomString(db);
                etBubbleTwo.setText(postText2);
            }

            @Override
            public void onSwipeLeft() {

                // The left-swipe tip is cleared only on the first launch (counter equal to 1) and
                // only while it is the tip currently shown, so other tips stay.
                if(Utils.readIntegerFromSettings("camera_launches_counter",0)==1)
                    if(tvTip.getText().toString().trim().equals("Swipe left to use random post from feed".trim()))
                        tvTip.setText("");

                DatabaseManager dbHandler = DatabaseManager.getInstance(EllariaApplication.getAppContext());
                SQLiteDatabase db = dbHandler.getWritableDatabase();
                postText1 = DatabaseManager.getInstance(NewCameraActivity.this).getRandomString(db);
                etBubbleOne.setText(postText1);
            }

            @Override
            public void onSwipeTop() {
                // The swipe-up tip is cleared only after the bubble tip setting has been turned
                // off, and only while that tip is the one shown.
                if(!Utils.readBooleanFromSettings("camera_show_bubble_tip",true))
                    if(tvTip.getText().toString().trim().equals("Swipe up to change the color of the bubble".trim()))
                        tvTip.setText("");


                // filterColorCounter indexes the bubble's color list. It starts at 1, so the first
                // swipe after a bubble change uses the second color. With three colors the order
                // is 1, 2, 0, 1 and so on.
                mFaceView.bubble1.setColorFilter(mFaceView.bubble1.getColorsForFilter().get(filterColorCounter));

                Utils.Log("mavetCounter", "redraw from ccolor" + String.valueOf(mFaceView.bubble1.getColorsForFilter().get(filterColorCounter)));
                // Picks a text color that stands out against the new filter color. White and one
                // other listed value get black text. A third value gets a per-bubble color for
                // BubbleYellowBoom and BubbleSpace and black for the others. Any other color gets
                // white text.
                switch (mFaceView.bubble1.getColorsForFilter().get(filterColorCounter)){
                    case -16716916:
                    case Color.WHITE: mFaceView.bubble1.setColor(Color.BLACK);
                        break;
                    case -2768: if(mFaceView.bubble1 instanceof BubbleYellowBoom){
                        mFaceView.bubble1.setColor(Color.parseColor("#f42705"));}
                    else if(mFaceView.bubble1 instanceof BubbleSpace){
                        mFaceView.bubble1.setColor(Color.parseColor("#37474F"));
                    }else mFaceView.bubble1.setColor(Color.BLACK);
                        break;
                    default:  mFaceView.bubble1.setColor(Color.WHITE);
                }
                // Wraps the index back to 0 when it reaches the list size, so it never goes past
                // the last color.
                filterColorCounter += 1;
                if (filterColorCounter == mFaceView.bubble1.getColorsForFilter().size()) filterColorCounter = 0;
                mFaceView.invalidate("colorFilter top "+filterColorCounter+" ");
            }


            @Override
            public void onSwipeBottom() {
            }

            @Override
            public void singleTap() {
            }

            // Every touch is passed to the gesture detector, and its result decides whether the
            // event is consumed.
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });


        // The overlay view is added on top of the inflated layout and fills the screen.
        // bringToFront keeps it above the preview views added later.
        mFaceView = new FaceOverlayView(this);
        // Instantiate the custom view and object.
        addContentView(mFaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mFaceView.bringToFront();

        shutter.setOnClickListener(this);
        btnSwitchCam.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        // The flash button starts hidden. setCameraId later shows it only for camera id 0 on a
        // device with flash; the call in checkCameraHardware ran before btnFlash was assigned,
        // which is why setCameraId checks for null.
        btnFlash.setVisibility(View.GONE);
        btn_Keyboard.setOnClickListener(this);
        btnSwapText.setOnClickListener(this);
        btn_Settings.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        etBubbleOne = (EditText) findViewById(R.id.et_bubble_one);
        etBubbleTwo = (EditText) findViewById(R.id.et_bubble_two);
        etBubbleOne.setTypeface(ApplicationProperties.fontRobotoLight);
        etBubbleTwo.setTypeface(ApplicationProperties.fontRobotoLight);
        etBubbleOne.setText(postText1);

        // Both fields use the Next action, and their key listeners move focus from the first field
        // to the second and commit the text on Enter.
        etBubbleOne.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etBubbleTwo.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etBubbleOne.setOnKeyListener(getKeyListener());
        etBubbleTwo.setOnKeyListener(getKeyListener());

        // Each call builds a new watcher, so the two fields get separate instances. Both re-read
        // both texts on every change.
        etBubbleOne.addTextChangedListener(getTextWatcher());
        etBubbleTwo.addTextChangedListener(getTextWatcher());

        // On keyboard open, the edit fields show the stored texts and the bubble picker is hidden.
        // The second field appears only after mFaceView.wasDouble is set and when the bubble is
        // neither BubbleCamera nor BubbleDouble. On close, both trimmed texts are copied back, the
        // fields are hidden and the overlay is redrawn.
        KeyboardVisibilityEvent.setEventListener(
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (isOpen) {
                            Utils.Log("camerak", "open");
                            keyboardOpen = true;

                            etBubbleOne.setText(postText1);
                            etBubbleOne.setVisibility(View.VISIBLE);
                            if(mFaceView.wasDouble) {
                                if (mFaceView.bubble1 instanceof BubbleCamera || mFaceView.bubble1 instanceof BubbleDouble)
                                    etBubbleTwo.setVisibility(View.GONE);
                                else {
                                    etBubbleTwo.setVisibility(View.VISIBLE);
                                    etBubbleTwo.setText(postText2);
                                }
                            }

                            picker.setVisibility(View.GONE);

                            etBubbleOne.requestFocus();

                        } else {
                            keyboardOpen = false;
                            Utils.Log("camerak", "close");

                            etBubbleOne.setVisibility(View.GONE);
                            postText1 = etBubbleOne.getText().toString().trim();

                            picker.setVisibility(View.VISIBLE);
                            etBubbleTwo.setVisibility(View.GONE);
                            postText2 = etBubbleTwo.getText().toString().trim();
                            mFaceView.invalidate("close keyboard");
                        }
                    }
                });

        // Counts launches in settings. Because it is incremented here before onResume reads it,
        // the first launch sees 1, which is the value the tip logic checks for.
        FbEvents.eventWithoutParams("CAMERA_LAUNCH");
        int counter = Utils.readIntegerFromSettings("camera_launches_counter", 0);
        Utils.Log("launchcamera", "counter: "+counter);
        counter++;
        Utils.saveIntToSettings("camera_launches_counter", counter);
        Utils.Log("launchcamera", "counter after: "+ Utils.readIntegerFromSettings("camera_launches_counter", 0));
    }

    /**
     * Handles only ACTION_DOWN of Enter and the D-pad center key and returns true for them. Every
     * other key and every key-up returns false, so the field handles them normally. Each call
     * overwrites onkey with a fresh listener.
     */
    private View.OnKeyListener getKeyListener() {
        onkey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Utils.Log("keyevent",""+keyCode);
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            switch (v.getId()) {
                                // Enter in the first field moves focus to the end of the second.
                                // If the second field is hidden, there is nothing more to type, so
                                // it redraws and closes the keyboard.
                                case R.id.et_bubble_one:
                                    etBubbleTwo.requestFocus();
                                    etBubbleTwo.setSelection(etBubbleTwo.getText().length());
                                    if (etBubbleTwo.getVisibility() == View.GONE) {
                                        mFaceView.invalidate("enter click");
                                        ViewUtils.hideSoftKeyboard(NewCameraActivity.this);
                                    }
                                    break;
                                // Enter in the second field commits both trimmed texts before
                                // redrawing, so the overlay and later captures use the final
                                // wording.
                                case R.id.et_bubble_two:
                                    postText1 = etBubbleOne.getText().toString().trim();
                                    postText2 = etBubbleTwo.getText().toString().trim();
                                    mFaceView.invalidate("enter click");
                                    ViewUtils.hideSoftKeyboard(NewCameraActivity.this);
                                    break;
                                default:

                                    break;
                            }
                            return true;
                    }
                }
                return false;
            }
        };
        return onkey;
    }



    /**
     * onTextChanged re-reads both fields rather than just the changed one, so postText1 and
     * postText2 always match the fields after any edit, including programmatic setText calls.
     */
    private TextWatcher getTextWatcher() {
        textWatcher = new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Utils.Log("watcher","before");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Utils.Log("watcher","onChange");
                postText1 = etBubbleOne.getText().toString().trim();
                postText2 = etBubbleTwo.getText().toString().trim();
                mFaceView.invalidate("text watcher");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Utils.Log("watcher","after");
            }
        };
        return textWatcher;
    }


    /**
     * Static list of the recognizer's supported language tags. It is filled by
     * LanguageDetailsChecker and stays null until the first broadcast result arrives, which
     * isLocaleSupported checks for.
     */
    public static List<String> supportedLanguages;

    private View.OnKeyListener onkey;
    private ImageView pictureVisibleFrame;
    public TextView tvTip;
    /**
     * The two bubble texts. They are kept in sync with the edit fields by the watcher, the key
     * listener, keyboard close, swipes, the swap button and speech results.
     */
    public String postText1 = "";
    public String postText2 = "";
    private TextWatcher textWatcher;

    /**
     * Bar colors for the recognition view, one per bar. The nine entries match the nine values in
     * heights.
     */
    private int[] colors = {
            Color.WHITE,
            Color.WHITE,
            Color.WHITE,
            Color.WHITE,
            Color.WHITE,
            Color.WHITE,
            Color.WHITE,
            Color.WHITE,
            Color.WHITE
    };
    /**
     * Maximum bar heights in dp for the nine bars of the recognition animation, symmetric around
     * the middle bar.
     */
    private int[] heights = {10, 20, 40, 20, 50, 20, 40, 20, 10};
    /**
     * Index of the next color for swipe up. setBubbleByPosition resets it to 1 whenever the bubble
     * changes.
     */
    int filterColorCounter = 1;
    int filterColorCounter2 = 1;

    /**
     * Called on every onResume, so a new SpeechRecognizer is made each time after onPause
     * destroyed the old one. The progress view is one 3.5th of the screen width and centered. Its
     * top margin is screen height minus the keyboard button height minus half of it: a 1920 px
     * screen with a 144 px button gives 1920 - 144 - 72 = 1704.
     */
    public void setupVoiceRecognize() {

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognitionProgressView = (RecognitionProgressView) findViewById(R.id.recognition_view);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)(getScreenWidthPx()/3.5), ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams bl = ((RelativeLayout.LayoutParams)btn_Keyboard.getLayoutParams());
        int b1 = bl.bottomMargin;
        int h1 = bl.height / 2;
        Utils.Log("speechanim",getScreenWidthPx()+" "+b1+" "+h1+" "+bl.height);
        params.setMargins(0, (getScreenHeightPx()-bl.height)-h1, 0, b1);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        recognitionProgressView.setLayoutParams(params);

        // With a recognizer present, the view and the language settings button are shown and the
        // listener is attached. Without one, both are hidden so voice input cannot be started.
        if(recognizerAvailable) {
            recognitionProgressView.setVisibility(View.VISIBLE);
            btn_Settings.setVisibility(View.VISIBLE);
            // After the text is applied, resetRecognizer replaces the recognizer. This handler
            // then destroys that one too and creates another, which it hands to the view without
            // setting the listener again, and restarts the animation.
            recognitionListener = new RecognitionListenerAdapter() {
                @Override
                public void onResults(Bundle results) {
                    showResults(results);

                    Utils.Log("speechCancel","destroy");
                    resetRecognizer(0);
                    speechRecognizer.destroy();
                    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(NewCameraActivity.this);
                    recognitionProgressView.setSpeechRecognizer(speechRecognizer);
                    recognitionProgressView.stop();
                    recognitionProgressView.play();
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                    super.onBufferReceived(buffer);
                }

                // Every listed error rebuilds the recognizer. Network, timeout and server errors
                // show a connection message; audio, client, permission and speech timeout errors
                // show the short no-match message; no match and busy reset without a message.
                // Codes not listed are only logged. The busy flag is always cleared at the end.
                @Override
                public void onError(int error) {
                    String sError = "";
                    String noMatchError = "What!?";
                    switch (error) {
                        case SpeechRecognizer.ERROR_AUDIO:
                            sError = "Audio error " + error;
                            resetRecognizer(error);
                            EllariaApplication.getInstance().notifyRedMessage(noMatchError);
                            break;
                        case SpeechRecognizer.ERROR_CLIENT:
                            sError = "Client error " + error;
                            resetRecognizer(error);
                            EllariaApplication.getInstance().notifyRedMessage(noMatchError);
                            break;
                        case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                            sError = "Permissions error " + error;
                            resetRecognizer(error);
                            EllariaApplication.getInstance().notifyRedMessage(noMatchError);
                            break;
                        case SpeechRecognizer.ERROR_NETWORK:
                            sError = "We couldn't find an internet connection.";
                            resetRecognizer(error);
                            EllariaApplication.getInstance().notifyRedMessage(sError);
                            break;
                        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                            sError = "We couldn't find an internet connection.";
                            resetRecognizer(error);
                            EllariaApplication.getInstance().notifyRedMessage(sError);
                            break;
                        case SpeechRecognizer.ERROR_NO_MATCH:
                            sError = "No match error " + error;
                            resetRecognizer(error);
                            break;
                        case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                            sError = "Recognizer busy error " + error;
                            resetRecognizer(error);
                            break;
                        case SpeechRecognizer.ERROR_SERVER:
                            sError = "We couldn't find an internet connection.";
                            resetRecognizer(error);
                            EllariaApplication.getInstance().notifyRedMessage(sError);
                            break;
                        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                            sError = "Speech timeout error " + error;
                            resetRecognizer(error);
                            EllariaApplication.getInstance().notifyRedMessage(noMatchError);
                            break;
                    }
                    Utils.Log("speechError", sError);
                    setRecognizerIsBusy(false);
                }

                @Override
                public void onEndOfSpeech() {
                    super.onEndOfSpeech();
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                    super.onRmsChanged(rmsdB);
                }
            };
            recognitionProgressView.setSpeechRecognizer(speechRecognizer);
            recognitionProgressView.setRecognitionListener(recognitionListener);

            recognitionProgressView.setColors(colors);
            recognitionProgressView.setBarMaxHeightsInDp(heights);
            recognitionProgressView.bringToFront();
            recognitionProgressView.play();
        }else {
            recognitionProgressView.setVisibility(View.GONE);
            btn_Settings.setVisibility(View.GONE);
        }
    }

    /**
     * The order matters: listening and the animation are stopped before the recognizer is
     * cancelled and destroyed. A new instance then gets the same listener, colors and heights. The
     * argument is only logged.
     */
    private void resetRecognizer(int sError) {
        Utils.Log("speechCancel","destroy "+sError);
        speechRecognizer.stopListening();
        recognitionProgressView.stop();
        speechRecognizer.cancel();
        speechRecognizer.destroy();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(NewCameraActivity.this);
        recognitionProgressView.setSpeechRecognizer(speechRecognizer);
        recognitionProgressView.setRecognitionListener(recognitionListener);
        recognitionProgressView.setColors(colors);
        recognitionProgressView.setBarMaxHeightsInDp(heights);
        recognitionProgressView.play();
    }


    /**
     * Does nothing once the user has picked a language from the menu, because speech_lan_user is
     * then true. Otherwise it sends an ordered broadcast asking for language details, with
     * LanguageDetailsChecker as the final receiver and RESULT_OK as the starting code.
     */
    public void setSpeechLanguage(boolean showWarning) {

        if(!Utils.readBooleanFromSettings("speech_lan_user",false)) {
            Intent detailsIntent = new Intent(
                    RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
            sendOrderedBroadcast(
                    detailsIntent,
                    null,
                    new LanguageDetailsChecker(showWarning),
                    null, Activity.RESULT_OK, null, null);
        }
    }

    /**
     * Matches by substring, so a country code such as "US" matches a tag such as "en-US". The
     * match is case sensitive, which is why callers upper-case the country. A null list gives
     * false and null entries are skipped.
     */
    public boolean isLocaleSupported(String locale){
        if(supportedLanguages!=null){
            for(String language : supportedLanguages){
                if (language!=null){
                    if(language.contains(locale))
                        return true;
                }
            }
            return false;
        }else return false;
    }

    /**
     * Returns the first supported tag that contains the code, or "en" when none does. For
     * ["de-DE", "en-US"] and "US" it returns "en-US". It needs a non-null list; the caller checks
     * isLocaleSupported first, which returns false for null.
     */
    public String getSupportedLocale(String locale){
        for (int i = 0; i < supportedLanguages.size(); i++) {
            String language = supportedLanguages.get(i);
            if (language.contains(locale)) {
                return language;
            }
        }
        return "en";
    }


    /**
     * Receives the ordered broadcast result. When built with false, it saves a speech language
     * picked from the SIM or locale country; every call in this class passes false.
     */
    public class LanguageDetailsChecker extends BroadcastReceiver {
        private boolean isUser;
        private String languagePreference;

        public LanguageDetailsChecker(boolean isUser) {
            this.isUser = isUser;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultExtras(true) creates an empty bundle when none came back, so the
            // containsKey checks below never see null.
            Bundle results = getResultExtras(true);
            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                languagePreference =
                        results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
            }
            if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                supportedLanguages =
                        results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            }

            // Nothing is saved unless at least one supported language came back.
            // supportedLanguages is static, so a list from an earlier broadcast still counts here.
            if(supportedLanguages!=null && supportedLanguages.size()>0) {

                for (String l : supportedLanguages) {
                    Utils.Log("language", l);
                }
                final boolean showWarning = this.isUser;
                try {
                if (!showWarning) {
                    String myCountry;
                    // The country comes from the SIM when one is present and from the default
                    // locale otherwise, upper-cased to match the tags.
                    if (isSimSupport(NewCameraActivity.this)) {
                            myCountry = ((TelephonyManager) EllariaApplication.getInstance().getApplicationContext()
                                    .getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
                        Utils.Log("language", "sim: " + myCountry);
                    } else {
                            myCountry = Locale.getDefault().getCountry().toUpperCase();
                        Utils.Log("language", "locale: " + myCountry);
                    }
                    // Saves the first matching tag, or "en" when the country is not supported,
                    // under speech_lan, which startRecognition reads.
                    if(isLocaleSupported(myCountry)) {
                        Utils.saveStringToSettings("speech_lan", getSupportedLocale(myCountry));
                        Utils.Log("language","supported locale: "+getSupportedLocale(myCountry));
                    } else {
                        Utils.saveStringToSettings("speech_lan", "en");
                        Utils.Log("language", "default: en");
                    }

                    Utils.Log("language", "Selected lang " + Utils.readStringFromSettings("speech_lan", "hui"));
                    // Updates the first popup entry so the menu shows the language just chosen
                    // automatically.
                    spinnerArray.get(0).setTitle("Selected (" + Utils.readStringFromSettings("speech_lan", "en") + ") ");

                }
                }catch (Exception e){ e.printStackTrace();Utils.Log("language","catch"); }
            }


        }

    }

    /**
     * Built when the activity object is created, before onCreate, from the saved speech_lan value
     * with any region cut off: "en-US" becomes "en" and the title "Selected (EN)". A value of one
     * character or less gives the plain title "Selected". Each item's list index is its menu item
     * id.
     */
    private final ArrayList<PopupItem> spinnerArray = new ArrayList<PopupItem>(){
        {
            String defaultLang = Utils.readStringFromSettings("speech_lan","en");
            if(defaultLang.contains("-")) {
                defaultLang = defaultLang.substring(0, defaultLang.indexOf("-"));
            }
            String defaultName = "Selected";
            if(defaultLang.length()>1){
                defaultName = "Selected ("+defaultLang.toUpperCase()+")";
            }
            add(new PopupItem(defaultName, defaultLang));
            add(new PopupItem("English", "en"));
            add(new PopupItem("Tagalog", "fil"));
            add(new PopupItem("Hebrew", "he"));
            add(new PopupItem("Russian", "ru"));
        }
    };

    /**
     * The order of addFilter calls sets the wheel positions, and setBubbleByPosition looks the
     * type up by that same position, so the two must stay aligned. "Camera" is last, at index 15.
     */
    public void setupBubblesPicker(){
        bubblesList = new BubblesList();
        bubblesList.addFilter("Hand Drawn", BubblesList.BubbleType.HAND_DRAWN);
        bubblesList.addFilter("Normal", BubblesList.BubbleType.NORMAL);
        bubblesList.addFilter("Cool", BubblesList.BubbleType.COOL);
        bubblesList.addFilter("Wild West", BubblesList.BubbleType.WILD_WEST);
        bubblesList.addFilter("Heart", BubblesList.BubbleType.HEART);
        bubblesList.addFilter("Pixel", BubblesList.BubbleType.PIXEL);
        bubblesList.addFilter("Angry", BubblesList.BubbleType.ANGRY);
        bubblesList.addFilter("Green boom", BubblesList.BubbleType.GREEN_BOOM);
        bubblesList.addFilter("Dream", BubblesList.BubbleType.DREAM);
        bubblesList.addFilter("Yellow boom", BubblesList.BubbleType.YELLOW_BOOM);
        bubblesList.addFilter("Boo", BubblesList.BubbleType.BOO);
        bubblesList.addFilter("Space", BubblesList.BubbleType.SPACE);
        bubblesList.addFilter("Crack", BubblesList.BubbleType.CRACK);
        bubblesList.addFilter("Double", BubblesList.BubbleType.DOUBLE);
        bubblesList.addFilter("Cloud", BubblesList.BubbleType.CLOUD);
        bubblesList.addFilter("Camera", BubblesList.BubbleType.CAMERA);

        picker = (WheelHorizontalView) findViewById(R.id.bubble_picker);
        dayAdapter = new BubblePickerAdapter(this,bubblesList);

        picker.setViewAdapter(dayAdapter);
        picker.setCurrentItem(0);

        Utils.Log("pickerrr",""+picker.getHeight());
        camerHolder = (ImageView) findViewById(R.id.camera_holder);

        // Tapping the item already in the center acts as the shutter. Tapping another item centers
        // it, turns off the face effect and installs that bubble.
        picker.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(AbstractWheel wheel, int itemIndex) {
                Utils.Log("wheelchange","click "+itemIndex+" "+picker.getCurrentItem());
                if(picker.getCurrentItem() ==  itemIndex){
                    onClick(shutter);
                }else {
                    wheel.setCurrentItem(itemIndex);
                    mFaceView.disableEffect();
                    setBubbleByPosition(itemIndex);
                }
            }
        });

        // The bubble is applied only when scrolling stops, so flinging across items does not
        // install each one on the way.
        picker.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {

            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                setBubbleByPosition(wheel.getCurrentItem());
            }
        });

        picker.bringToFront();

        picker.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                Utils.Log("wheelchange", oldValue + " " + newValue);
            }
        });
        // Makes the shutter image visible with the holder drawable and above the picker. A failure
        // is printed and setup goes on.
        try {
            ImageView csb = (ImageView) findViewById(R.id.camera_shoot_button2);
            csb.setVisibility(View.VISIBLE);
            csb.setImageResource(R.drawable.ic_ar_camera_holder);
            csb.bringToFront();
            Utils.Log("pickerrr",picker.getHeight()+" "+picker.getWidth());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each type installs two bubbles, slot 1 and slot 2. Some use a partner style for the second,
     * such as DREAM with BOO or COOL with GREEN_BOOM. The default branch covers CAMERA. The color
     * index is reset so the next swipe up starts from the second color.
     */
    public void setBubbleByPosition(int position) {

        switch (bubblesList.bubbles.get(position)){
            case NORMAL:
                mFaceView.switchBubbleTo(new BubbleNormal(this),1);
                mFaceView.switchBubbleTo(new BubbleNormal(this),2);
                break;
            case DREAM:
                mFaceView.switchBubbleTo(new BubbleDream(this),1);
                mFaceView.switchBubbleTo(new BubbleBoo(this),2);
                break;
            case PIXEL:
                mFaceView.switchBubbleTo(new BubblePixel(this),1);
                mFaceView.switchBubbleTo(new BubblePixel(this),2);
                break;
            case ANGRY:
                mFaceView.switchBubbleTo(new BubbleAngry(this),1);
                mFaceView.switchBubbleTo(new BubbleCrack(this),2);
                break;
            case BOO:
                mFaceView.switchBubbleTo(new BubbleBoo(this),1);
                mFaceView.switchBubbleTo(new BubbleDream(this),2);
                break;
            case SPACE:
                mFaceView.switchBubbleTo(new BubbleSpace(this),1);
                mFaceView.switchBubbleTo(new BubbleSpace(this),2);
                break;
            case WILD_WEST:
                mFaceView.switchBubbleTo(new BubbleWildWest(this),1);
                mFaceView.switchBubbleTo(new BubbleWildWest(this),2);
                break;
            case DOUBLE:
                mFaceView.switchBubbleTo(new BubbleDouble(this),1);
                mFaceView.switchBubbleTo(new BubbleDouble(this),2);
                break;
            case CLOUD:
                mFaceView.switchBubbleTo(new BubbleCloud(this),1);
                mFaceView.switchBubbleTo(new BubbleHandDrawn(this),2);
                break;
            case COOL:
                mFaceView.switchBubbleTo(new BubbleCool(this),1);
                mFaceView.switchBubbleTo(new BubbleGreenBoom(this),2);
                break;
            case YELLOW_BOOM:
                mFaceView.switchBubbleTo(new BubbleYellowBoom(this),1);
                mFaceView.switchBubbleTo(new BubbleYellowBoom(this),2);
                break;
            case GREEN_BOOM:
               mFaceView.switchBubbleTo(new BubbleGreenBoom(this),1);
               mFaceView.switchBubbleTo(new BubbleCool(this),2);
                break;
            case HAND_DRAWN:
                mFaceView.switchBubbleTo(new BubbleHandDrawn(this),1);
                mFaceView.switchBubbleTo(new BubbleCloud(this),2);
                break;
            case CRACK:
                mFaceView.switchBubbleTo(new BubbleCrack(this),1);
                mFaceView.switchBubbleTo(new BubbleAngry(this),2);
                break;
            case HEART:
                mFaceView.switchBubbleTo(new BubbleHeart(this),1);
                mFaceView.switchBubbleTo(new BubbleHeart(this),2);
                break;
            default:
                mFaceView.switchBubbleTo(new BubbleCamera(this),1);
                mFaceView.switchBubbleTo(new BubbleCamera(this),2);
                break;
        }

        filterColorCounter = 1;
    }

    /**
     * After a pause, onPause has released the camera, so it is reopened here unless this is the
     * first load or the preview still runs. Language detection and speech setup run on every
     * resume. The swipe-left tip shows only when the launch counter is 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!firstLoad && !isCameraPreviewRuning) {
            openCamera(false);
        }
        setSpeechLanguage(false);
        setupVoiceRecognize();
        btn_Settings.bringToFront();
        int launchCounter = Utils.readIntegerFromSettings("camera_launches_counter",1);
        switch (launchCounter){
            case 1:
                tvTip.setText("Swipe left to use random post from feed");
                break;
            default:
                tvTip.setText("");
                break;
        }
    }

    /**
     * Returns true for every SIM state except absent, including unknown or locked states.
     */
    public static boolean isSimSupport(Context context)
    {
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        return !(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT);
    }

    /**
     * On the first load only, the preview starts 150 ms after the window is resumed, then
     * firstLoad is cleared so later resumes go through onResume's reopen path.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (firstLoad) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    setupTakePictureMode();
                }
            }, 150);
            firstLoad = false;
        }
    }

    /**
     * Set by promptSpeechInput and cleared by showResults and onError; it is only read through
     * isRecognizerBusy.
     */
    private boolean recognizerIsBusy;

    /**
     * Frees the recognizer and the camera whenever the screen leaves the foreground; onResume
     * recreates both. Errors from destroy are printed and ignored so the camera is still released.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (speechRecognizer != null) {
                speechRecognizer.destroy();
            }
        }catch (Exception ignored){ignored.printStackTrace();}
        if (camera != null) {
            releaseCamera();
        }
    }

    /**
     * Routes every button registered in onCreate by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starts the VEEM capture, a photo followed by a short audio recording.
            case R.id.camera_shoot_button:
                shootVeem(v);
                break;
            // Both screenshots are taken before capture starts so the picture callback can merge
            // them. The full-area effect shot is taken only when an effect is active, nothing is
            // busy and the preview runs, and all controls are hidden first so they are not
            // captured.
            case R.id.camera_shoot_button2:
                Utils.Log("mavetCounter","onDraw click");
                FbEvents.comicPhotoTaken(mFaceView.bubble1.getClass().getSimpleName());
                    overlay = ViewUtils.screenShotOverlay(mFaceView, true);
                    if(mFaceView.effect!=null && !isBusy() && isCameraPreviewRuning) {
                        hideAllViews();

                        effect = ViewUtils.screenShotOverlay(cameraParent, false);

                    }
                shootPhotoWithOverlay();
                break;
            // Opens the keyboard when closed. Focus and the cursor are set again 400 ms later, at
            // the end of the text, after the keyboard has appeared. When it is open, the button
            // closes it.
            case R.id.btn_keyboard:
                if (!keyboardOpen) {
                    etBubbleOne.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            etBubbleOne.requestFocus();
                            etBubbleOne.setSelection(etBubbleOne.getText().length());
                        }
                    }, 400);
                }else {
                    ViewUtils.hideSoftKeyboard(this);
                }
                break;
            // The language menu is built after 200 ms, with each item's id equal to its index in
            // spinnerArray. Item 0 reruns automatic detection, which does nothing once a manual
            // choice set speech_lan_user. Other items save their locale, mark it as a user choice
            // and retitle item 0.
            case R.id.btn_settings:
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            popup = new PopupMenu(NewCameraActivity.this, btn_Settings);
                            Menu menu = popup.getMenu();
                            for (PopupItem pi : spinnerArray) {
                                menu.add(0, spinnerArray.indexOf(pi), 0, pi.getTitle());
                            }//Adding pupup menu item
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item.getItemId() == 0) {
                                        setSpeechLanguage(false);
                                    } else {
                                        Utils.Log("language", "popupmenu: " + spinnerArray.get(item.getItemId()).getLocale());
                                        Utils.saveStringToSettings("speech_lan", spinnerArray.get(item.getItemId()).getLocale());
                                        Utils.saveBooleanToSettings("speech_lan_user", true);
                                        spinnerArray.get(0).setTitle("Selected (" + spinnerArray.get(item.getItemId()).getLocale().toUpperCase() + ") ");
                                    }
                                    return false;
                                }
                            });
                            popup.setGravity(Gravity.TOP);
                            popup.show();
                        }
                    }, 200);
                }

                break;
            case R.id.btn_back:
                onBackPressed();
                break;
            // If toggling the flash throws, the button is hidden so it is not offered again.
            case R.id.btn_flash:
                try {
                    flashToogle();
                }catch(Exception e){
                    e.printStackTrace();
                    btnFlash.setVisibility(View.GONE);
                }
                break;

            // Swaps the two texts. Each setText fires the watcher, which re-reads both fields, so
            // the stored strings end in the swapped order.
            case R.id.btn_swipe_texts:
                String text2 = postText2;
                postText2 = postText1;
                postText1 = text2;
                etBubbleOne.setText(postText1);
                etBubbleTwo.setText(postText2);
                break;

            case R.id.btn_switch:
                switchCameras();
                break;
        }
    }

    /**
     * Uses the saved speech_lan tag. Before one is saved it falls back to the default locale's
     * string form, such as "en_US".
     */
    private void startRecognition(){
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        String loc = Utils.readStringFromSettings("speech_lan",Locale.getDefault().toString());
        Utils.Log("language","recognize lang: "+loc);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, loc);
        speechRecognizer.startListening(intent);
    }

    /**
     * Only the first match is used. When matches is null, the texts stay as they were, but the
     * animation is still restarted and the busy flag cleared.
     */
    private void showResults(Bundle results) {

        ArrayList<String> matches = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if(matches!=null) {
            Utils.Log("rms","result "+matches.toString());
            switch (which_bubble) {
                case 1:
                    postText1 = matches.get(0);
                    etBubbleOne.setText(postText1);
                    break;
                case 2:
                    postText2 = matches.get(0);
                    etBubbleTwo.setText(postText2);
                    break;
            }
        }
        recognitionProgressView.stop();
        recognitionProgressView.play();
        setRecognizerIsBusy(false);
    }

    public boolean isRecognizerBusy() {
        return recognizerIsBusy;
    }

    public void setRecognizerIsBusy(boolean busy) {
        this.recognizerIsBusy = busy;
    }

    /**
     * Without RECORD_AUDIO permission, it only requests it and returns, so the user must start
     * voice input again after granting. With permission, it marks the recognizer busy, remembers
     * the bubble and starts listening 50 ms later, after the view has been shown.
     */
    public void promptSpeechInput(int whichBubble) {

        if(recognizerAvailable) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermission();
            } else {

                setRecognizerIsBusy(true);
                which_bubble = whichBubble;

                recognitionProgressView.setVisibility(View.VISIBLE);
                recognitionProgressView.bringToFront();

                recognitionProgressView.postDelayed(new Runnable() {
                    public void run() {
                        startRecognition();
                    }
                }, 50);
            }
        }else {
            recognitionProgressView.setVisibility(View.GONE);
            btn_Settings.setVisibility(View.GONE);
        }
    }

    /**
     * Cycles ON to OFF to AUTO to ON, each step only when the target mode is supported. Any other
     * current mode is set to AUTO. It needs an open camera, and cameras without flash modes are
     * left untouched.
     */
    public void flashToogle() {
        Camera.Parameters param = camera.getParameters();
        List<String> fl = param.getSupportedFlashModes();
        if (fl != null) {
            List<String> flashlist = camera.getParameters().getSupportedFlashModes();
            if (flashlist.contains(Camera.Parameters.FLASH_MODE_OFF) && param.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
                param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                btnFlash.setImageResource(R.drawable.ic_flash_off_white);
            } else if (flashlist.contains(Camera.Parameters.FLASH_MODE_AUTO) && param.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                btnFlash.setImageResource(R.drawable.ic_flash_auto_white);
            } else if (flashlist.contains(Camera.Parameters.FLASH_MODE_ON) && param.getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                param.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                btnFlash.setImageResource(R.drawable.ic_flash_on_white);
            } else {
                param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                btnFlash.setImageResource(R.drawable.ic_flash_auto_white);
            }
            camera.setParameters(param);
        }
    }


    /**
     * Opens the camera if needed and starts the preview. A RuntimeException from startPreview
     * leaves the running flag false, so takePicture will not fire. It then resets any animation to
     * its first frame, shows the frame and allows capture.
     */
    public void setupTakePictureMode() {
        cameraRecordingShadow.setVisibility(View.INVISIBLE);
        if (camera == null) {
            openCamera(false);
        }
        if (camera != null && !isCameraPreviewRuning) {
            try {
                camera.startPreview();
                setCameraPreviewRuning(true);
            } catch (RuntimeException e) {
                setCameraPreviewRuning(false);
            }
        }

        if(animationDrawable!=null) {
            animationDrawable.stop();
            animationDrawable.selectDrawable(0);
        }
        pictureVisibleFrame.setVisibility(View.VISIBLE);
        pictureVisibleFrame.bringToFront();
        readyToTakePicture = true;
    }


    public static final String TAG = "CameraActivity";
    private boolean isCameraPreviewRuning = false;
    private ExtAudioRecorder extAudioRecorder;

    /**
     * 100 is the quality passed to the PNG compress. Every saved picture is scaled to 612 px wide
     * by 1024 px high.
     */
    private static final int PICTURE_HIGH_QUALITY = 100,
                             PICTURE_LOW_QUALITY = 75,
                             PICTURE_HIGH_RESULOTION = 1024,
                             PICTURE_LOW_RESULOTION = 612;

    /**
     * Opens a camera only while none is open, unless flag is true; every caller here passes false.
     * With one camera, id 0 is used whatever cameraId says. Continuous video focus is set when
     * supported, which also makes shootPhotoWithOverlay use autofocus. Any failure logs, clears
     * the preview flag and finishes the activity.
     */
    private void openCamera(boolean flag) {
        Camera taccmera = camera;
        try {
            if (taccmera == null || flag) {
                Utils.Log(TAG, "onResume, num of cameras=" + Camera.getNumberOfCameras());
                if (Camera.getNumberOfCameras() > 1) {
                    camera = Camera.open(getCameraId());
                } else {
                    camera = Camera.open(0);
                }

                Camera.Parameters params = camera.getParameters();
                if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                camera.setParameters(params);

                // The surface view is created hidden and made visible only after the orientation
                // has been applied and it has been added, so the first frames are not shown with
                // the wrong rotation.
                cameraSurfaceView = new NewCameraMainSurfaceView(this, this, camera, getScreenWidthPx(), displayMetrics.heightPixels, getCameraId());
                cameraSurfaceView.setVisibility(View.INVISIBLE);
                orientationListener = new CameraOrientationListener(this);
                determineDisplayOrientation();
                cameraPreviewLayout.addView(cameraSurfaceView);
                setCameraPreviewRuning(true);

                cameraSurfaceView.setVisibility(View.VISIBLE);
                cameraPreviewLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't open camera with id " + getCameraId(), e);
            setCameraPreviewRuning(false);
            finish();
        }
    }

    /**
     * The order matters: the preview flag is cleared and the preview stopped before the surface
     * view is removed and the camera released. If any step throws, the reference is still dropped
     * so the next openCamera opens a new camera.
     */
    private void releaseCamera() {
        if (camera != null) {
            try {
                setCameraPreviewRuning(false);
                camera.stopPreview();
                if (cameraPreviewLayout != null) {
                    cameraPreviewLayout.setVisibility(View.INVISIBLE);
                    cameraPreviewLayout.removeView(cameraSurfaceView);
                }
                cameraSurfaceView = null;
                Log.i(TAG, "releasing camera");
                camera.release();
                camera = null;
            } catch (RuntimeException e) {
            	camera = null;
            }
        }
    }

    /**
     * The busy guard blocks a second switch during the 350 ms fade. The camera is swapped only at
     * animation end, once the dark shadow covers the preview, which is then hidden.
     */
    private void switchCameras() {
        if (!isBusy()) {
            // With fewer than two cameras there is nothing to switch to, so only a log line is
            // written.
            if (Camera.getNumberOfCameras() < 2) {
                Log.i(TAG, "Camera.getNumberOfCameras() < 2");
            } else {

                setBusy(true);

                YoYo.with(Techniques.FadeIn)
                        .duration(350)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                cameraRecordingShadow.setVisibility(View.VISIBLE);
                                cameraRecordingShadow.setBackgroundColor(Color.parseColor("#ef000000"));
                                cameraRecordingShadow.bringToFront();
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The camera is swapped only here, at animation end, when the
                                // shadow covers the preview. The id toggles between 0 and 1, and
                                // the current orientation is remembered first.
                                orientationListener.rememberOrientation();
                                setCameraId(getCameraId() == 0 ? 1 : 0);
                                releaseCamera();
                                openCamera(false);
                                cameraRecordingShadow.setVisibility(View.INVISIBLE);
                                setBusy(false);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }
                        })
                        .playOn(cameraRecordingShadow);
            }
        }
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Id 1 always hides the flash button. Any other id shows it only on devices with flash. The
     * null checks cover the call from checkCameraHardware, which runs before btnFlash is assigned.
     */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
        if (cameraId == 1) {
            if (btnFlash != null) {
                btnFlash.setVisibility(View.GONE);
            }
        } else {
            if (getApplicationContext().getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH) && btnFlash != null) {
                btnFlash.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Prefers the front camera by storing the front-facing constant as the id, falls back to
     * back-facing, and returns false when neither exists.
     */
    public boolean checkCameraHardware() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        } else return false;
        return true;
    }

    public void setCameraPreviewRuning(boolean isCameraPreviewRuning) {
        this.isCameraPreviewRuning = isCameraPreviewRuning;
    }

    public int displayOrientation;
    public int layoutOrientation;
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Works out the preview rotation from the sensor orientation and the screen rotation. The
     * front camera mirrors the result: sensor 270 at rotation 0 gives (270 + 0) % 360 = 270, then
     * (360 - 270) % 360 = 90. The back camera subtracts instead: sensor 90 at rotation 0 gives (90
     * - 0 + 360) % 360 = 90. Both values are stored for the picture callback and passed to the
     * overlay.
     */
    public void determineDisplayOrientation() {
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(getCameraId(), cameraInfo);

            Display display = getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            int degrees = 0;

            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            int displayOrientation;

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = (cameraInfo.orientation + degrees) % 360;
                displayOrientation = (360 - displayOrientation) % 360;
            } else {
                displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
            }

            this.displayOrientation = displayOrientation;
            this.layoutOrientation = degrees;

            camera.setDisplayOrientation(displayOrientation);
            mFaceView.setDisplayOrientation(displayOrientation);
            mFaceView.setOrientation(layoutOrientation);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Test users get no frame, and readyToTakePicture keeps whatever value it had.
     */
    public void drawPictureFrame() {
        if (!Utils.isTestUser()) {
            pictureVisibleFrame.setVisibility(View.VISIBLE);
            pictureVisibleFrame.bringToFront();
            readyToTakePicture = true;
        }
    }

    public void removePictureFrame() {
        pictureVisibleFrame.setVisibility(View.INVISIBLE);
        readyToTakePicture = false;
    }

    /**
     * Shows the frame, then captures in VEEM mode after PICTURE_DELAY ms; ignored while busy.
     */
    public void shootVeem(View view) {
        if (!isBusy()) {
            drawPictureFrame();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    takePicture(VEEM);
                }
            }, PICTURE_DELAY);
        }
    }

    /**
     * Same as shootVeem but in PHOTO mode, which ends like the overlay capture.
     */
    public void shootPhoto(View view) {
        if (!isBusy()) {
            drawPictureFrame();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    takePicture(PHOTO);
                }
            }, PICTURE_DELAY);
        }
    }

    /**
     * Autofocus is skipped only in continuous picture mode. Otherwise capture happens in the
     * autofocus callback whatever the focus result. If autofocus throws, capture goes ahead
     * without it.
     */
    public void shootPhotoWithOverlay(){
            if (!isBusy()) {
                drawPictureFrame();
                try {
                    if (camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                        takePictureDelayed();
                    }else {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean b, Camera camera) {
                                takePictureDelayed();
                            }
                        });
                    }
                } catch (RuntimeException exception) {
                    exception.printStackTrace();
                    takePictureDelayed();
                }
            }
    }

    /**
     * Adds 150 ms after focus before the capture in overlay mode.
     */
    public void takePictureDelayed(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                takePicture(PHOTO_WITH_OVERLAY);
            }
        }, 150);
    }

    /**
     * mode is stored even when no capture happens. A capture needs both the ready flag and a
     * running preview. Otherwise the frame is removed and nothing is taken. On success, busy stays
     * set through the callback, since the photo path ends by leaving the screen.
     */
    public void takePicture(int m) {
        mode = m;

        if (readyToTakePicture && isCameraPreviewRuning) {
            setBusy(true);
            try {
                camera.takePicture(getShutterCallback(), null, getPictureTaken());
            } catch (RuntimeException exception) {
            	pictureVisibleFrame.setVisibility(View.INVISIBLE);
            	setBusy(false);
            }
        }else {
  	      removePictureFrame();
        }
    }

    private Camera.ShutterCallback shutterCallback = null;
    private Camera.PictureCallback pictureTaken = null;

    /**
     * The frame's background must be a TransitionDrawable. Running the transition forward and then
     * in reverse over 350 ms gives the flash at the shutter.
     */
    private Camera.ShutterCallback getShutterCallback() {
        shutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                TransitionDrawable trans=(TransitionDrawable)pictureVisibleFrame.getBackground();
                trans.startTransition(350);
                trans.reverseTransition(350);
            }
        };
        return shutterCallback;
    }

    /**
     * Turns the raw capture into the final image: decode, rotate (mirrored for the front camera),
     * scale to 612 by 1024, an extra turn for one device, then merge the effect and bubble
     * screenshots and pass the result on. A failed decode or scale finishes the activity.
     */
    private Camera.PictureCallback getPictureTaken() {
        pictureTaken = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                if (bitmap == null) {
                    onException();
                } else {

                    int angle = 0;
                    Matrix matrix = null;

                    // The front camera always uses 270 degrees and a mirror matrix whose first
                    // value of -1 flips x. Since preRotate is applied to matrix2 after the mirror,
                    // points are rotated first and mirrored second.
                    if (NewCameraActivity.this.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        angle = 270;

                        // mirror the picture
                        float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
                        matrix = new Matrix();
                        matrix.setValues(mirrorY);

                    } else {
                        // The back camera combines preview rotation and screen rotation: 90 and 0
                        // give 90. When the sum is 0, the bitmap is left as decoded.
                        angle = (displayOrientation + layoutOrientation) % 360;
                    }

                    if (angle != 0) {

                        Bitmap oldBitmap = bitmap;
                        Matrix matrix2 = new Matrix();

                        if (matrix != null) {
                            matrix2.postConcat(matrix);
                            matrix2.preRotate(angle);

                            Log.w(TAG, "roateting taken picture");
                            Log.i(TAG, "bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight() +
                                    " abheight:");
                            try {
                                Utils.Log(TAG, "*********try : h" + bitmap.getHeight() + " w " + bitmap.getWidth());
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix2, true);
                            } catch (IllegalArgumentException e) {
                                // second attempt with the same arguments
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix2, true);
                            }
                        } else {
                            matrix2.preRotate(angle);

                            Log.w(TAG, "roateting taken picture" + angle);
                            Log.i(TAG, "bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
                            // With partOfTheWidth at 0, horizontalStart is 0 in both outcomes, so
                            // any crop starts at the left edge.
                            int horizontalStart = 0;
                            int partOfTheWidth = 0;
                            if (bitmap.getWidth() - partOfTheWidth < bitmap.getHeight())
                                horizontalStart = partOfTheWidth;
                            try {
                                // A landscape bitmap is copied whole and rotated. A portrait or
                                // square one is first cropped from the top to a width-by-width
                                // square, so 3000 by 4000 becomes 3000 by 3000, and then rotated.
                                if (bitmap.getHeight() < bitmap.getWidth()) {
                                    Utils.Log(TAG, "if**********************************");
                                    bitmap = Bitmap.createBitmap(bitmap, horizontalStart, 0, bitmap.getWidth(), bitmap.getHeight(), null, true);
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix2, true);
                                } else {
                                    Utils.Log(TAG, "else**********************************");
                                    bitmap = Bitmap.createBitmap(bitmap, horizontalStart, 0, bitmap.getWidth(), bitmap.getWidth(), null, true);
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getWidth(), matrix2, true);
                                }
                            } catch (IllegalArgumentException | OutOfMemoryError | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                        // The decoded bitmap is recycled only when a new one replaced it, so a
                        // bitmap still in use is never recycled.
                        if (bitmap != oldBitmap)
                            oldBitmap.recycle();
                    }

                    try {
                        // Scales to exactly 612 by 1024 whatever the source shape, so a 3000 by
                        // 3000 square is stretched taller. A failure here finishes the activity.
                        bitmap = Bitmap.createScaledBitmap(bitmap, PICTURE_LOW_RESULOTION, PICTURE_HIGH_RESULOTION, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onException();
                        return;
                    }

                    // Front camera on one device model, matched by Build.MODEL, gets an extra 180
                    // degree turn. A failure keeps the unturned bitmap.
                    if(NewCameraActivity.this.cameraId == 1 && Build.MODEL.trim().equalsIgnoreCase("Nexus 6P".trim())){
                        try {
                            bitmap = rotateImage(bitmap,180);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // The effect shot is merged first and the bubble overlay last, so the bubbles
                    // end up on top.
                    pictureVisibleFrame.setVisibility(View.INVISIBLE);
                    if (effect != null) {
                        bitmap = ViewUtils.mergeOverlay(bitmap, effect);
                    }
                    bitmap = ViewUtils.mergeOverlay(bitmap, overlay);
                    pictureTakenAnimation(bitmap);
                }
            }
        };
        return pictureTaken;
    }

    /**
     * Returns a new rotated bitmap and leaves src as it was, without recycling it.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // return new bitmap rotated using matrix
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return bmp;
    }

    /**
     * Hides every control so the effect screenshot of the camera area contains only the preview
     * and the overlay.
     */
    private void hideAllViews(){
        btn_Settings.setVisibility(View.GONE);
        btnFlash.setVisibility(View.GONE);
        btnSwapText.setVisibility(View.GONE);
        btn_Keyboard.setVisibility(View.GONE);
        btnSwitchCam.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);
        picker.setVisibility(View.GONE);
        recognitionProgressView.setVisibility(View.GONE);
        shutter.setVisibility(View.GONE);
        tvTip.setVisibility(View.GONE);
    }


    /**
     * Starts a 500 ms fade-in of a half-transparent shadow and saves the picture right away,
     * without waiting for the animation to end.
     */
    public void pictureTakenAnimation(Bitmap bitmap){

        YoYo.with(Techniques.FadeIn)
                .duration(500)
                .playOn(cameraRecordingShadow);
        cameraRecordingShadow.setVisibility(View.VISIBLE);
        cameraRecordingShadow.setBackgroundColor(Color.parseColor("#80000000"));
        cameraRecordingShadow.bringToFront();

        onPictureTaken(bitmap);
    }

    private String mVeemID;

    /**
     * Saves the bitmap as a PNG named by Utils.generateImageName and asks the media scanner to
     * index it. In VEEM mode it then records audio for RECORDING_DURATION ms. Otherwise it frees
     * the bitmaps and opens ComicShareActivity with the saved path. A failure to open or write the
     * file finishes the activity.
     */
    private void onPictureTaken(Bitmap bitmap) {

        pictureVisibleFrame.setVisibility(View.INVISIBLE);
        File mediaFile = null;
        String mFileName;

        FileOutputStream fos = null;

        mVeemID = Utils.generateImageName();
        Log.w(TAG, "copying taken picture");
        mediaFile = new File(Utils.getImageStorgeDir(NewCameraActivity.this).getPath()
                + File.separator + mVeemID + ".png");
        mFileName = mediaFile.getPath();
        mPhotoPath = mFileName;
        try {
            fos = new FileOutputStream(mediaFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, PICTURE_HIGH_QUALITY, fos);
        } catch (NullPointerException ne) {
        	ne.printStackTrace();
            onException();
            Log.w(TAG, "IOException during saving bitmap", ne);
            return;
        } catch (FileNotFoundException e) {
            onException();
            e.printStackTrace();
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        MediaScannerConnection.scanFile(this, new String[]{mediaFile.toString()},
                new String[]{"image/png"}, this);

        Log.w(TAG, "copying taken audio");
        Log.i(TAG, "mPhotoPath=" + mPhotoPath);
        // Clears the field so cleanMemory in onDestroy does not recycle a bitmap this method is
        // still using through its parameter.
        this.bitmap = null;

        if (mode == VEEM){
            mAudioPath = Utils.getAudioStorgeDir(NewCameraActivity.this).getPath()
                    + File.separator + mVeemID + ".wav";
            Log.i(TAG, "mFileName=" + mAudioPath);
            startRecording();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    stopRecording();
                }
            }, RECORDING_DURATION);
        } else{
            // Resets the overlay's busy flag, recycles the saved bitmap and drops the screenshots
            // before leaving for the share screen.
            if (mFaceView != null) {
                Utils.Log("mavetCounter","onDraw photo taken");
                mFaceView.isBusy =false;
                bitmap.recycle();
                overlay = null;
                effect = null;
            }
            // The share screen is started through the handler, and this activity finishes right
            // after so the user cannot return to a used camera.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intentPost = new Intent(NewCameraActivity.this, ComicShareActivity.class);
                    intentPost.putExtra("isImage", true);
                    intentPost.putExtra("id", mVeemID);
                    intentPost.putExtra("image_path", mPhotoPath);
                    intentPost.putExtra("overlay", true);
                    NewCameraActivity.this.startActivity(intentPost);
                    NewCameraActivity.this.finish();
                    NewCameraActivity.this.overridePendingTransition(R.anim.fast_fade_in, R.anim.abc_fade_out);
                }
            });
        }
    }

    /**
     * Recycles any bitmap still held in the field and requests garbage collection.
     */
    private void cleanMemory() {
        if (bitmap != null) {
            bitmap.recycle();
        }

        System.gc();

        Runtime.getRuntime().gc();
    }

    /**
     * The recognizer is destroyed before the super call; bitmap cleanup runs after it.
     */
    @Override
    protected void onDestroy() {
        try {
            if (speechRecognizer != null) {
                speechRecognizer.destroy();
            }
        }catch (RuntimeException e){ e.printStackTrace(); }
        super.onDestroy();
        cleanMemory();
    }

    /**
     * Records WAV audio into mAudioPath. The recorder instance is reset and prepared before start
     * and must be stopped and released by stopRecording.
     */
    private void startRecording() {
        extAudioRecorder = ExtAudioRecorder.getInstanse(true);
        extAudioRecorder.reset();
        extAudioRecorder.setOutputFile(mAudioPath);
        extAudioRecorder.prepare();
        extAudioRecorder.start();
    }

    /**
     * A recording larger than 512000 bytes (500 KiB) is deleted and the activity finishes. A
     * smaller one is scanned, and the scan callback starts the hand-off.
     */
    private void stopRecording() {
        extAudioRecorder.stop();
        extAudioRecorder.release();
        File file = new File(mAudioPath);
        if (file.length() > 512000L) {
            Utils.Log(TAG, "####: Recording Failed, file size:" + file.length() + "####");
            file.delete();
            onException();
        } else {
            MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null, this);
        }
    }

    /**
     * Called for both the PNG scan and the audio scan. A path containing "Pictures" is taken as
     * the photo. Any other path is taken as the audio and starts SendContentActivity with both
     * paths, posted to mHandler so it runs on the handler's thread.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        mPath = path;
        Log.i(TAG, "uri=" + uri + " path=" + path);

        if (mPath.contains("Pictures")) {
            mPhotoPath = path;
        } else {
            mAudioPath = path;
            mHandler.post(new Runnable() {
                @SuppressLint("PrivateResource")
                @Override
                public void run() {
                    Intent intentPost = new Intent(NewCameraActivity.this, SendContentActivity.class);
                    intentPost.putExtra("isVeem", true);
                    intentPost.putExtra("id", mVeemID);
                    intentPost.putExtra("image_path", mPhotoPath);
                    intentPost.putExtra("audio_path", mAudioPath);
                    NewCameraActivity.this.startActivity(intentPost);
                    NewCameraActivity.this.finish();
                    NewCameraActivity.this.overridePendingTransition(R.anim.fast_fade_in, R.anim.abc_fade_out);
                }
            });
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Set by setupTakePictureMode and drawPictureFrame, cleared by removePictureFrame. takePicture
     * needs it true.
     */
    private boolean readyToTakePicture;

    /**
     * PICTURE_DELAY is the wait in ms between showing the frame and capturing. RECORDING_DURATION
     * is the length in ms of the audio recorded after a VEEM photo.
     */
    private static final int PICTURE_DELAY = 200;
    private static final int RECORDING_DURATION = 4100;

    /**
     * Every failure in capture, saving or recording ends the same way, by closing this screen.
     */
    private void onException() {
    	finish();
    }

    /**
     * 0 or 1. It is set from the device's front or back camera at start and toggled by
     * switchCameras. openCamera uses it only when the device has more than one camera.
     */
    public int cameraId = 0;

    /**
     * Redraws the control buttons and the picker 500 ms after the call; the switch button is
     * redrawn through postInvalidate.
     */
    public void invalidateAllViews(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                btn_Keyboard.invalidate();
                btn_Settings.invalidate();
                btnSwitchCam.postInvalidate();
                btnBack.invalidate();
                btnFlash.invalidate();
                btnSwapText.invalidate();
                picker.invalidate();
            }
        }, 500);
    }
}

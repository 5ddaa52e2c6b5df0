/*
 * Runs the chat screen for one conversation. It holds the message list, the text field and send
 * button, a stickers shelf sized to the keyboard, an in-chat camera and message context menus.
 * onCreate, onCreateView and onActivityCreated build the views, read the conversation arguments
 * and create the adapter. onResume and onPause register and remove the broadcast receiver and the
 * keyboard layout listener. The camera path runs openChatCamera (adds a placeholder row), then
 * openCamera and takePicture, then pictureTaken and onPictureTaken (square photo saved, then 4.1 s
 * of audio), then stopRecording, then onScanCompleted, which hands files to the application's
 * upload manager. mCamera being non-null means the camera is open, and isTakingVeem is true only
 * while audio is recording.
 */
package in.ellaria.activitys.privateMessage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import in.ellaria.ApplicationProperties;
import in.ellaria.GcmIntentService;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ChatRoomActivity;
import in.ellaria.activitys.SmsActivity;
import in.ellaria.activitys.camera.NewCameraActivity;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.customviews.AnimatedRelativeLayout;
import in.ellaria.customviews.LinearLayoutManagerExtend;
import in.ellaria.database.DB_UpdateStatusRead;
import in.ellaria.database.Status;
import in.ellaria.floating.newService.WindowFloatingService;
import in.ellaria.im.AsyncPromoteProfile;
import in.ellaria.im.AsyncSendMessage;
import in.ellaria.im.AsyncSendSticker;
import in.ellaria.im.ImHelper;
import in.ellaria.model.PrivateMessage;
import in.ellaria.network.upload.Picture;
import in.ellaria.network.upload.Veem;
import in.ellaria.network.volleyRequests.MessageRequests;
import in.ellaria.stickers.StickersFragment;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.CameraChatSurfaceView;
import in.ellaria.utils.ExtAudioRecorder;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;
import in.ellaria.utils.tips.TipsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for the send, stickers, load-history and "Say hi" buttons. It is also
 * the media-scan callback that starts uploads once a saved file has been indexed, and the
 * context-menu listener for message rows.
 */
public class PrivateMessageFragment extends Fragment implements View.OnClickListener,
        MediaScannerConnection.OnScanCompletedListener, View.OnCreateContextMenuListener {
    public static final String TAG = PrivateMessageFragment.class.getSimpleName();
    /**
     * Static, so every instance shares it. checkCameraHardware sets it to 1 when a front camera
     * feature exists and to 0 otherwise, and switchCameras toggles it. pictureTaken mirrors the
     * photo only when it is 1.
     */
    private static int cameraId = 0;
    /**
     * Cast in onCreate, so the host activity must be a PrivateMessageActivity or creation fails
     * with ClassCastException.
     */
    private PrivateMessageActivity mActivity;
    public LinearLayoutManagerExtend mLayoutManager;
    /**
     * Text passed in the "quote" argument. When non-empty it pre-fills the field in
     * onActivityCreated, and it also stops setupEmptyList from showing the empty-chat tip.
     */
    private String quote = "";
    private long userId;
    private String userName;
    private ImageButton sendMessage;
    private ImageButton stickersBtn;
    private RecyclerView recyclerView;
    private EditText userTextField;
    /**
     * Holds this fragment so anonymous listeners can pass it where "this" would mean the listener
     * itself, for example to the image picker and as the media-scan callback.
     */
    private PrivateMessageFragment privateMessagesFragment;
    private TextView loadHistory;
    private PrivateMessageAdapter privateMessageAdapter;
    private BroadcastReceiver receiver;
    private boolean autoPlayEllaria;
    private LinearLayout stickersLayout;
    private View rootView;
    private TextView tvTip;
    private StickersFragment stickersFragment;
    private Button btnAction;
    /**
     * True until the first onResume, which loads history with the second flag set to true; later
     * resumes pass false.
     */
    private boolean firstLoad;
    /**
     * mScreenHeight is the display height in pixels, read in initViews, and the keyboard height is
     * derived from it. previousHeightDiffrence is the last gap measured, so the shelf is resized
     * only when the gap changes.
     */
    private int mScreenHeight, previousHeightDiffrence;
    /**
     * Height given to the stickers shelf so that it occupies the same space as the soft keyboard.
     */
    private int keyboardHeight;
    private int threadID;
    private int threadType;
    /**
     * Starts at 3000 and goes up by one each time a camera placeholder row is created, so each
     * placeholder gets a different last constructor argument (3000, 3001, ...).
     */
    private int cameraRetry;
    /**
     * Created at field initialisation, so it posts to the looper of the thread that constructed
     * the fragment. It schedules enableCameraButton, stopRecording and cancelRecording, and onStop
     * removes only enableCameraButton.
     */
    private final Handler handler = new Handler();
    /**
     * Message type codes compared with PrivateMessage.getType() in the context menu; type 3 is
     * also checked as a literal there.
     */
    private final int TYPE_VEEM = 2;
    private final int TYPE_MESSAGE = 1;
    private final int TYPE_PHOTO = 4;
    /**
     * Adapter position saved by onCreateContextMenu and read by onContextItemSelected, which sets
     * it to -1 after handling an item.
     */
    private int contextMenuPostion;
    private ImageButton btnGame, btnScreenshot;
    private ImageButton btnGif;
    private ImageButton btnVeem;
    private ImageButton btnSticker;
    private ImageButton btnCamera;
    // ************* camera ****************
    private Camera mCamera = null;
    private CameraChatSurfaceView cameraPreview;
    /**
     * Supplied through setCameraPreviewLayout; openCamera adds the preview surface to the layout
     * it is given, and releaseCamera removes the surface from this one.
     */
    private FrameLayout cameraPreviewLayout;
    /**
     * One generated name is shared by the photo's .jpg and the audio's .wav, and it also becomes
     * the Veem file id.
     */
    private String mPhotoName = null;
    private String mImagePath = null;
    private String mAudioPath = null;
    private AnimationDrawable animationDrawable;
    private File imageStorageDir;
    private File audioStorageDir;
    private ImageView recordingProgressBar;
    /**
     * True from startRecording until stopRecording or cancelRecording. While it is set, onPause
     * leaves the camera open, and back or camera taps cancel the recording instead of closing the
     * camera.
     */
    private boolean isTakingVeem;
    /**
     * Infers keyboard state from how far the visible window frame falls short of the screen
     * height. Example: on a 1920 px screen with a visible bottom of 1200, the gap is 720 > 250, so
     * the keyboard counts as open and the shelf becomes 720 px. A gap of 0 or 100 counts as
     * closed.
     */
    ViewTreeObserver.OnGlobalLayoutListener keyBoardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Layout callbacks can still arrive after the view is destroyed, and getView() is null
            // then.
            if (getView() == null)
                return;
            Rect r = new Rect();
            getView().getWindowVisibleDisplayFrame(r);
            int heightDifference = mScreenHeight - r.bottom;

            if (heightDifference > 250) {
                // Resizing sets new layout params, which starts another layout pass. Acting only
                // on a changed gap stops repeated resizes and repeated settings writes on every
                // pass.
                if (previousHeightDiffrence != heightDifference) {
                    changeKeyboardHeight(heightDifference);
                    // The measured height is saved so the next initViews can size the shelf before
                    // the keyboard has ever been shown.
                    Utils.saveIntToSettings(getActivity(), "keyboard_height", heightDifference);
                }
                Utils.Log("key***", "open");
                setKeyboardOpen(true);
            } else {
                Utils.Log("key***", "close");
                setKeyboardOpen(false);
            }
            previousHeightDiffrence = heightDifference;
        }
    };
    private boolean isTyping;
    private boolean isKeyboardOpen;
    private int layoutOrientation;
    /**
     * Consumes every touch by returning true. openChatCamera installs it on the list so the camera
     * row cannot be scrolled or tapped away, and closeCamera clears it.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            return true;
        }

    };
    /**
     * Set by determineDisplayOrientation together with layoutOrientation; pictureTaken adds the
     * two to rotate back-camera photos.
     */
    private int displayOrientation;
    private ImageView photoTakenPreview;
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            Utils.playShutter();
        }
    };
    private Veem veem;
    private ExtAudioRecorder extAudioRecorder;
    /**
     * Turns the captured JPEG into a 612x612 bitmap. It decodes the data, mirrors and rotates it,
     * crops it square, scales it, shows a 300x300 thumbnail over the frozen preview, then hands
     * the bitmap to onPictureTaken.
     */
    private Camera.PictureCallback pictureTaken = new Camera.PictureCallback() {

        public void onPictureTaken(byte[] data, Camera camera) {
            // The preview is stopped first so the frame stays frozen while the photo is processed.
            mCamera.stopPreview();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // If decoding fails nothing further happens, and the preview stays stopped.
            if (bitmap != null) {
                Matrix matrixMirrorY = null;
                int rotation;
                // Front camera: a matrix with -1 in the x-scale slot flips the image horizontally,
                // and a fixed 270 degree rotation is applied. Back camera: display plus layout
                // orientation, for example 90 + 0 = 90.
                if (cameraId == 1) {
                    float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
                    matrixMirrorY = new Matrix();
                    matrixMirrorY.setValues(mirrorY);
                    rotation = (270) % 360;
                } else
                    rotation = (displayOrientation + layoutOrientation) % 360;
                // Only rotated images are cropped here; a rotation of 0 leaves the bitmap
                // uncropped before scaling.
                if (rotation != 0) {
                    Bitmap oldBitmap = bitmap;
                    Matrix matrix = new Matrix();
                    if (matrixMirrorY != null) {
                        matrix.postConcat(matrixMirrorY);
                        matrix.preRotate(rotation);
                        try {
                            // Crops a square with side equal to the height, taken from the right
                            // edge. For a 1920x1080 image x is 840, giving 1080x1080. When the
                            // width is smaller than the height, x is negative and createBitmap
                            // throws, so the catch uses the whole bitmap.
                            bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() - bitmap.getHeight(), 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
                        } catch (IllegalArgumentException e) {
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }

                    } else {
                        matrix.preRotate(rotation);
                        try {
                            // Both branches crop the top-left height-by-height square and then
                            // rotate it. For a 1080x1920 image the square exceeds the width, the
                            // first call throws, and the catch rotates the full image instead.
                            if (bitmap.getHeight() < bitmap.getWidth()) {
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getHeight(), bitmap.getHeight(), null, true);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
                            } else {
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getHeight(), bitmap.getHeight(), null, true);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
                            }
                        } catch (IllegalArgumentException e) {
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    }
                    // createBitmap can return its source unchanged, so the original is recycled
                    // only when a new bitmap replaced it.
                    if (bitmap != oldBitmap)
                        oldBitmap.recycle();
                }
                // Every photo leaves this callback at 612x612. The thumbnail below is a separate
                // 300x300 copy, so recycling the 612 bitmap later does not affect it.
                bitmap = Bitmap.createScaledBitmap(bitmap, 612, 612, true);
                cameraPreviewLayout.setVisibility(View.INVISIBLE);
                photoTakenPreview.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 300, 300, true));
                photoTakenPreview.setVisibility(View.VISIBLE);
                photoTakenPreview.bringToFront();

                PrivateMessageFragment.this.onPictureTaken(bitmap);

            }
        }
    };

    public PrivateMessageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.Log(TAG, "onCreate");
        // Every later use of mActivity relies on this cast, made once while the fragment is
        // created.
        mActivity = (PrivateMessageActivity) getActivity();
        SharedPreferences settings = mActivity.getSharedPreferences("Prefs", 0);
        // Auto-play defaults to true when the setting has never been saved.
        autoPlayEllaria = settings.getBoolean("autoPlayEllaria", true); // default autoPlayEllaria = true
        SharedPreferences.Editor editor = settings.edit();
        // Opening a conversation clears the "new_messages" flag in the same preferences file.
        editor.putBoolean("new_messages", false);
        editor.apply();
        previousHeightDiffrence = 0;
        cameraRetry = 3000;
        firstLoad = true;
        privateMessagesFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.Log(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_private_message, container, false);
        initViews();
        return rootView;
    }

    /**
     * Looks up the views, caches the screen height, and sets up the list so it starts at the
     * newest item. It also sizes the stickers shelf from the saved keyboard height and creates the
     * stickers child fragment.
     */
    private void initViews() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenHeight = displayMetrics.heightPixels;
        userTextField = (EditText) rootView.findViewById(R.id.edit_comment);
        userTextField.clearFocus();

        sendMessage = (ImageButton) rootView.findViewById(R.id.btn_send);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.chat_listView);
        recyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManagerExtend(getActivity());
        recyclerView.setScrollContainer(true);
        // Stacking from the end keeps the newest messages at the bottom and visible when the list
        // first fills.
        mLayoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(mLayoutManager);

        loadHistory = (TextView) rootView.findViewById(R.id.chat_load_history);
        stickersBtn = (ImageButton) rootView.findViewById(R.id.btn_stickers);

        userTextField.setTypeface(ApplicationProperties.fontRobotoLight);

        stickersLayout = (LinearLayout) rootView.findViewById(R.id.stickers_container);

        float popupHeight = getResources().getDimension(R.dimen.keyboard_height);

        // The shelf stays hidden until openStickersShelf shows it.
        stickersLayout.setVisibility(View.GONE);

        tvTip = (TextView) rootView.findViewById(R.id.tv_tip);
        tvTip.setTypeface(ApplicationProperties.fontRobotoLight);

        btnAction = (Button) rootView.findViewById(R.id.btn_action);
        btnAction.setTypeface(ApplicationProperties.fontRobotoMedium);

        // Has to run before stickersFragment(), which sets btnSticker's image.
        initChatActionButtons();

        // Falls back to the keyboard_height dimension when no height was saved.
        // changeKeyboardHeight ignores values of 250 or less, so in that case the shelf keeps its
        // layout height.
        keyboardHeight = Utils.readIntegerFromSettings(getActivity(), "keyboard_height", (int) popupHeight);
        changeKeyboardHeight(keyboardHeight);

        stickersFragment();
    }

    /**
     * Finds the chat action buttons, hides the game, gif and veem buttons, and gives all seven
     * buttons one shared click listener. Each button becomes a square of 7% of the screen width;
     * for a 1080 px width, 75.6 is truncated to 75 px.
     */
    private void initChatActionButtons() {
        btnVeem = (ImageButton) rootView.findViewById(R.id.btn_veem);
        btnCamera = (ImageButton) rootView.findViewById(R.id.btn_camera);
        btnGallery = (ImageButton) rootView.findViewById(R.id.btn_galery);
        btnSticker = (ImageButton) rootView.findViewById(R.id.btn_sticker);
        btnGif = (ImageButton) rootView.findViewById(R.id.btn_gif);
        btnGame = (ImageButton) rootView.findViewById(R.id.btn_game);
        btnScreenshot = (ImageButton) rootView.findViewById(R.id.btn_screenshot);

        btnGame.setVisibility(View.GONE);
        btnGif.setVisibility(View.GONE);
        btnVeem.setVisibility(View.GONE);

        List<View> actionBtnList = new ArrayList<>();
        actionBtnList.addAll(Arrays.asList(btnVeem, btnCamera, btnGallery, btnSticker, btnGif, btnGame, btnScreenshot));

        ViewUtils.setViewsOnClickListener(actionBtnList, getChatActionsListener());

        int btnSize = (int) (mActivity.mScreenWidth * 0.07);
        ViewUtils.setViewsWidthHeight(actionBtnList, btnSize, btnSize);

    }

    /**
     * Dispatches taps by view id. The gif and game buttons have no case here, so tapping them does
     * nothing.
     */
    private View.OnClickListener getChatActionsListener() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_screenshot:
                        // Screenshots require the external-storage permission. The explanatory
                        // dialog appears until its button is pressed once, which saves the flag;
                        // after that taps share directly.
                        if (Utils.hasExternalMemoryPermissions(getActivity(), 2)){
                            FbEvents.screenshot("CHAT");

                            if(!Utils.readBooleanFromSettings("SCREENSHOT_DIALOG_CHAT_SHOWED", false)) {
                                ViewUtils.getSimpleAlertDialog(mActivity, "You just took a shareable screenshot of this chat. The other person’s identity is automatically hidden.", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Utils.saveBooleanToSettings("SCREENSHOT_DIALOG_CHAT_SHOWED", true);
                                        shareScreenshot();
                                    }
                                }).show();
                            } else {
                                shareScreenshot();
                            }
                        }
                        break;

                    case R.id.btn_veem:
                        openChatCamera(v);
                        break;

                    case R.id.btn_camera:
                        openChatCamera(v);
                        break;

                    case R.id.btn_sticker:
                        openStickersShelf(v);
                        break;

                    case R.id.btn_galery:
                            ActionHelper.openImagePicker(mActivity, privateMessagesFragment);
                        break;
                }
            }
        };

        return clickListener;
    }

    /**
     * Hides the keyboard, puts the activity in its screenshot state with preScreenShot(true),
     * captures after 500 ms and restores it after 1000 ms. The delays let the redraw settle before
     * capture and let capture finish before restore. They use a local Handler, so onStop's
     * removeCallbacks does not cancel them.
     */
    private void shareScreenshot() {
        try {
            hideKeyboard();
            mActivity.preScreenShot(true);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.screenShotWithShare(mActivity.findViewById(R.id.coordinatorLayout), mActivity);
                }
            }, 500);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The restore can run after the activity has gone, so the null check and the
                    // catch keep it from failing then.
                    if(mActivity == null)
                        return;
                    try {
                        mActivity.preScreenShot(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a gallery pick, copies the chosen content into a newly named .jpg in the image storage
     * directory, 1 KB at a time, then passes that file to ImHelper.sendImage. Only RESULT_OK
     * results are handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ActionHelper.PICK_IMAGE_FROM_GALLERY) {
                Uri selectedImage = data.getData();
                InputStream imageStream = null;
                FileOutputStream output = null;
                try {
                    imageStream = mActivity.getContentResolver().openInputStream(selectedImage);
                    String fileName = Utils.generateImageName();
                    //create the exact path for the image source.
                    File mediaFile = new File(Utils.getImageStorgeDir().getPath() + File.separator + fileName + ".jpg");
                    output = new FileOutputStream(mediaFile);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = imageStream.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                    Utils.Log("chatoolbar", "selected image path: " + mediaFile.getPath());
                    ImHelper.sendImage(userName, userId, mediaFile, fileName,mActivity);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    Utils.closeQuietly(imageStream);
                    Utils.closeQuietly(output);
                }
            }else if (requestCode == ActionHelper.PICK_IMAGE_FROM_CAMERA) {
                File mediaFile = new File(Utils.getImageStorgeDir().getPath() + File.separator + "cropImage.jpg");
                if (Utils.copy(new File(Utils.getImageStorgeDir().getPath() + File.separator + "fromcam.jpg"), mediaFile)) {
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Keeps the type locally and forwards it to the activity when one is attached; before onCreate
     * mActivity is null, so only the field changes.
     */
    public void setThreadType(int type) {
        threadType = type;
        if (mActivity != null)
            mActivity.setThreadType(type);
    }

    /**
     * Reads the conversation from the arguments, with defaults of "Veemer", 1, -1, -1 and "". It
     * builds the adapter only after that, because the adapter needs these ids, then wires the text
     * field, list and buttons and creates the receiver.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            userName = getArguments().getString("userName", "Veemer");
            userId = getArguments().getLong("userID", 1);
            threadID = getArguments().getInt("threadID", -1);
            threadType = getArguments().getInt("threadType", -1);
            quote = getArguments().getString("quote", "");
        }

        if (quote.length() > 0) {
            // The quote is wrapped in double quotes and followed by a newline, and the cursor is
            // placed after it so typing continues below.
            userTextField.setText("\"" + quote + "\"\n");
            userTextField.setSelection(userTextField.getText().length());
            userTextField.requestFocus();
            sendMessage.setImageResource(R.drawable.ic_send_green);
            isTyping = true;

            try {
                // Showing the soft keyboard is delayed 200 ms so the field has focus and is laid
                // out before the request.
                userTextField.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager keyboard = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(userTextField, 0);
                    }
                }, 200);
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }
        privateMessageAdapter = new PrivateMessageAdapter(mActivity, this, recyclerView, getActivity(), userId, userName, threadID, threadType);
        // Stable ids let the list keep rows matched across the notifyDataSetChanged calls made
        // throughout this class.
        privateMessageAdapter.setHasStableIds(true);
        recyclerView.setAdapter(privateMessageAdapter);
        privateMessageAdapter.notifyDataSetChanged();

        sendMessage.setOnClickListener(this);
        stickersBtn.setOnClickListener(this);
        userTextField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A touch while the shelf is open closes it. Returning false lets the EditText
                // still handle the touch, placing the cursor and raising the keyboard.
                if (event.getAction() == MotionEvent.ACTION_DOWN && stickersLayout.getVisibility() == View.VISIBLE) {
                    closeStickerShelf();
                    userTextField.requestFocus();
                }
                return false;
            }
        });

        userTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // isTyping follows whether the field has text. onClick uses it to decide whether
                // send posts the text or opens the camera.
                if (s.length() > 0) {
                    sendMessage.setImageResource(R.drawable.ic_send_green);
                    isTyping = true;
                } else {
                    sendMessage.setImageResource(R.drawable.ic_send_green);
                    isTyping = false;
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loadHistory.setOnClickListener(this);
        createStorageDirs();

        IntentFilter filter = new IntentFilter();
        filter.addAction("in.ellaria.NEW_MESSAGES_ARRIVED");
        filter.addAction("in.ellaria.MESSAGE_ADDED_TO_DB");
        filter.addAction("in.ellaria.MESSAGE_STATUS_UPDATED");
        filter.addAction("in.ellaria.OUTER_OPEN");

        // Every list reload is skipped while mCamera is non-null, so an open camera row is left
        // undisturbed. The receiver is registered in onResume and unregistered in onPause.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // obtain information from the intent which receiver called
                if (intent.getAction().equals("in.ellaria.NEW_MESSAGES_ARRIVED")) {
                    // For this conversation, the "scroll" extra (default true) chooses between
                    // loadNewMessage and a plain history reload. Other conversations trigger a
                    // reload only when their "refresh" or "updateMessageArrived" extra is true.
                    if (intent.getLongExtra("userId", 0) == userId) {
                        if (mCamera == null) {
                            if (intent.getBooleanExtra("scroll", true))
                                privateMessageAdapter.loadNewMessage(true);
                            else
                                privateMessageAdapter.loadMessagesHistory(0, false, false);
                        }
                    } else if (mCamera == null && intent.getBooleanExtra("refresh", false)) {
                        privateMessageAdapter.loadMessagesHistory(0, false, false);
                    } else if (mCamera == null && intent.getBooleanExtra("updateMessageArrived", false)) {
                        privateMessageAdapter.loadMessagesHistory(0, false, false);
                    }

                }

                if (intent.getAction().equals("in.ellaria.MESSAGE_ADDED_TO_DB")) {
                    if (mCamera == null)
                        privateMessageAdapter.loadMessagesHistory(0, false, false);
                }

                if (intent.getAction().equals("in.ellaria.MESSAGE_STATUS_UPDATED")) {
                    if (mCamera == null)
                        privateMessageAdapter.loadMessagesHistory(0, false, false);
                }

                if (intent.getAction().equals("in.ellaria.OUTER_OPEN")) {
                    Utils.Log("outermessageact", "receive");
                    if (intent.getExtras() != null) {
                        if (intent.hasExtra("outerSenderId")) {
                            long senderId = intent.getLongExtra("outerSenderId", -1L);
                            // This local userName shadows the field; the sender check below
                            // compares against the field userId.
                            String userName = intent.getExtras().getString("outerUserName", "Veemer");
                            String outerMessage = intent.getExtras().getString("outerMessage", "Message");
                            int outerRoomType = intent.getExtras().getInt("outerRoomType", -1);
                            // Messages from anyone other than the open conversation's user are
                            // shown through WindowFloatingService instead of this list.
                            if (senderId != userId) {
                                Intent windowService = new Intent(mActivity, WindowFloatingService.class);
                                windowService.putExtra("userId", senderId);
                                windowService.putExtra("message", outerMessage);
                                windowService.putExtra("userName", userName);
                                windowService.putExtra("roomType", outerRoomType);
                                mActivity.startService(windowService);
                            }
                        }
                    }
                }
            }
        };

        // When the list holds more than 14 items and the first visible position is 0, older
        // history is requested. This happens only when the adapter's message counter equals its
        // messages-to-load value. Example: 30 items scrolled to the top, with equal counters,
        // calls loadHistory.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int visibleItemCount, totalItemCount, pastVisiblesItems;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                if (totalItemCount > 14 && pastVisiblesItems == 0) {
                    if (privateMessageAdapter.getMessagesCounter() == privateMessageAdapter.getMessagesToLoad()) {
                        privateMessageAdapter.loadHistory();
                        Utils.Log("test", "should load history? yes!");
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging the list closes the stickers shelf.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && stickersLayout.getVisibility() == View.VISIBLE) {
                    closeStickerShelf();
                }
            }
        });
    }

    /**
     * Uses the focused view's window token. When no view has focus, nothing is hidden and
     * isKeyboardOpen is left unchanged.
     */
    public void hideKeyboard() {
        if (mActivity != null) {
            View view = mActivity.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                setKeyboardOpen(false);
            }
        }
    }


    /**
     * Heights of 250 or less are ignored, so small gaps such as a navigation bar never shrink the
     * shelf; 180 is ignored and 700 applies. The shelf's parent must give it RelativeLayout params
     * for the cast to succeed.
     */
    private void changeKeyboardHeight(int height) {
        if (height > 250) {
            keyboardHeight = height;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stickersLayout.getLayoutParams();
            params.height = keyboardHeight;
            stickersLayout.setLayoutParams(params);
        }
    }

    /**
     * Chooses a menu by direction, send status and type. Sent outgoing text gets copy, and sent
     * outgoing photo, veem or type 3 gets delete. Unsent outgoing messages from the current user
     * get a resend menu per type. Incoming text gets copy and report, and incoming media gets
     * delete and report. Rows with no position get no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int pos = -1;
        try {
            pos = recyclerView.getChildAdapterPosition(v);
        } catch (ClassCastException e) {
            // getChildAdapterPosition expects a direct child of the list and throws
            // ClassCastException for nested views, so the row is reached by climbing three
            // parents.
            pos = recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent());
        }
        if (pos >= 0) {
            contextMenuPostion = pos;
            // Clears whatever the superclass added, so only the menu chosen below is shown.
            menu.clear();
            PrivateMessage msg = privateMessageAdapter.getImArrayList().get(pos);
            if (!msg.isIncomingMessage()) {
                if (Status.isMessageSent(msg.getStatus())) {
                    if (msg.getType() == TYPE_MESSAGE) {
                        getActivity().getMenuInflater().inflate(R.menu.pm_copy, menu);
                    } else if (msg.getType() == TYPE_PHOTO || msg.getType() == TYPE_VEEM || msg.getType() == 3) {
                        getActivity().getMenuInflater().inflate(R.menu.pm_delete, menu);
                    }
                } else if (!Status.isMessageSent(msg.getStatus()) && msg.getSourceUserId() == UserInstance.getInstance().getmUserIdLong()) {
                    if (msg.getType() == TYPE_MESSAGE) {
                        getActivity().getMenuInflater().inflate(R.menu.pm_send_copy, menu);
                    } else if (msg.getType() == TYPE_VEEM) {
                        getActivity().getMenuInflater().inflate(R.menu.pm_send_veem, menu);
                    } else if (msg.getType() == TYPE_PHOTO) {
                        getActivity().getMenuInflater().inflate(R.menu.pm_send_photo, menu);
                    }
                }
            } else {
                if (msg.getType() == TYPE_MESSAGE) {
                    getActivity().getMenuInflater().inflate(R.menu.pm_copy_report, menu);
                } else {
                    if (msg.getType() == TYPE_PHOTO || msg.getType() == TYPE_VEEM || msg.getType() == 3) {
                        getActivity().getMenuInflater().inflate(R.menu.pm_delete_report, menu);
                    }
                }
            }
        }
    }

    /**
     * Acts on the message at the position saved when the menu opened. Every path that gets past
     * the -1 guard resets the position to -1 afterwards.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String sourseUserID;
        String genericID;

        if (contextMenuPostion == -1) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.pm_copy:
                try {
                    // Prefixing "" turns null content into the text "null" instead of failing.
                    String msgText = "" + privateMessageAdapter.getImArrayList().get(contextMenuPostion).getContent();
                    if (copyToClipboard(msgText)) {

                        Toast.makeText(mActivity, "Text copied", Toast.LENGTH_SHORT).show();
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.pm_send_message:
                try {
                    sendMessageAgain(contextMenuPostion);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.pm_delete:
                getMessagesAdapter().deleteMessage(contextMenuPostion);
                break;

            // A resend starts only when the matching upload manager is idle. When it is busy, the
            // toast is shown and the switch exits without resending.
            case R.id.pm_send_veem:
                int msgType = privateMessageAdapter.getImArrayList().get(contextMenuPostion).getType();
                if (msgType == TYPE_VEEM) {
                    if (EllariaApplication.getInstance().getPrivateVeemUploadManager().isWorking()) {
                        Toast.makeText(mActivity, "Upload Already in process", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    sendPrivateVeemAgain(contextMenuPostion);

                } else if (msgType == TYPE_PHOTO) {
                    if (EllariaApplication.getInstance().getPictureUploadManager().isWorking()) {
                        Toast.makeText(mActivity, "Upload Already in process", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    sendPhotoAgain(contextMenuPostion);
                }
                break;

            // The report sends the message's generic id, the sender's id and this conversation's
            // userId as the room id, and confirms at once without waiting for the request.
            case R.id.pm_report:
                PrivateMessage msg = privateMessageAdapter.getImArrayList().get(contextMenuPostion);
                sourseUserID = String.valueOf(msg.getSourceUserId());
                genericID = String.valueOf(msg.getGenericMessageID());
                MessageRequests requests = new MessageRequests(EllariaApplication.getAppContext(), mActivity);

                requests.reportRequest(genericID, sourseUserID, String.valueOf(userId));
                Utils.Log("Message", "msgId: " + genericID + " userId: " + sourseUserID + " roomId " + String.valueOf(userId));
                Toast.makeText(mActivity, "Your report was sent", Toast.LENGTH_SHORT).show();
                break;
        }

        contextMenuPostion = -1;
        return super.onContextItemSelected(item);
    }

    /**
     * Restores the sticker icon, hides the shelf and drops focus from the text field; it does not
     * raise the keyboard.
     */
    public void closeStickerShelf(){
        btnSticker.setImageResource(R.drawable.ic_sticker_grey);
        stickersLayout.setVisibility(View.GONE);
        userTextField.clearFocus();
    }

    /**
     * An open camera is closed first, because openChatCamera toggles it. The child fragment is
     * recreated if onStop removed it. Opening hides the keyboard but marks it open, since the
     * shelf now fills that space, and shows the shelf after 400 ms so the keyboard can animate
     * away first. Closing raises the keyboard and hides the shelf. Either way the list scrolls to
     * its last item.
     */
    public void openStickersShelf(View v) {

        if (mCamera != null) {
            openChatCamera(null);
        }
        if(stickersFragment == null){
            stickersFragment();
        }
        if (stickersLayout.getVisibility() == View.GONE) {
            btnSticker.setImageResource(R.drawable.ic_keyboard);
            hideKeyboard();
            setKeyboardOpen(true);
            userTextField.clearFocus();
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stickersLayout.setVisibility(View.VISIBLE);
                    refreshAutoReplyFragment();
                }
            }, 400);

        } else {
            btnSticker.setImageResource(R.drawable.ic_sticker_grey);
            userTextField.requestFocus();
            InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(userTextField, 0);
            stickersLayout.setVisibility(View.GONE);
        }
        recyclerView.scrollToPosition(getMessagesAdapter().getItemCount()-1);
    }

    /**
     * Precedence: the shelf closes only for a hardware back key. Otherwise an open camera either
     * cancels its recording or closes and re-checks the empty-chat tip. With neither, the
     * activity's moveBack runs. The keyboard is hidden first in every case.
     */
    public void onBackPress(boolean fromKey) {
        hideKeyboard();
        if (fromKey && stickersLayout.getVisibility() == View.VISIBLE) {
            closeStickerShelf();
        } else if (mCamera != null){
            if(isTakingVeem) {
                // The pending 4100 ms stop is removed before cancelling, so it cannot later run
                // against the released recorder.
                handler.removeCallbacks(stopRecording);
                handler.post(cancelRecording);
            } else {
                closeCamera();
                setupEmptyList();
            }
        } else {
            mActivity.moveBack();
        }
    }

    /**
     * Replaces the shelf's content with a new StickersFragment. commitAllowingStateLoss does not
     * throw when called after the activity's state has been saved.
     */
    public void stickersFragment() {
        stickersFragment = new StickersFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.stickers_container, stickersFragment).commitAllowingStateLoss();
        btnSticker.setImageResource(R.drawable.ic_sticker_grey);
    }

    /**
     * Send does nothing when offline. With text, the trimmed text is matched against the "/team
     * ..." commands, which open screens instead of sending, and any other text is sent and
     * cleared. With an empty field, send opens the camera.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action:
                if (Utils.isOnline(mActivity)) {
                    AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
                    Bundle params = new Bundle();
                    params.putString("TYPE", "HI_CHAT_ROOM");
                    logger.logEvent("SENT_MESSAGE", params);
                    sendUserMessage("Hi");
                }
                break;
            case R.id.toolbar_subtitle:
            case R.id.toolbar_profile_photo:
                hideKeyboard();
                openProfile(v);
                break;
            case R.id.btn_send:
                if (Utils.isOnline(mActivity)) {
                    if(isTyping) {
                        String message = userTextField.getText().toString().trim();

                        switch (message){
                            case "/team intro":
                                Utils.saveBooleanToSettings(getContext(),"showIntro",true);
                                userTextField.setText("");
                                Intent intro = new Intent(getActivity(), IntroActivit.class);
                                getActivity().startActivity(intro);
                                break;
                            case "/team sms":
                                if(Utils.hasReadContactsPermission(getActivity())){
                                    Intent intent = new Intent(EllariaApplication.getInstance().getApplicationContext(), SmsActivity.class);
                                    startActivity(intent);
                                }
                                break;
                            case "/team camera":
                                startActivity(new Intent(mActivity, NewCameraActivity.class));
                                break;
                            case "/team search":
                                startActivity(new Intent(mActivity, SearchActivity.class));
                                break;
                            default:
                                // Passes the untrimmed text; sendUserMessage trims it itself.
                                sendUserMessage(userTextField.getText().toString());
                                userTextField.setText("");
                                AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
                                Bundle params = new Bundle();

                                // threadType 1 logs PRIVATE and 2 logs CHAT; any other type logs
                                // the event without a TYPE parameter.
                                if (threadType == 1) {
                                    params.putString("TYPE", "PRIVATE");
                                } else if (threadType == 2) {
                                    params.putString("TYPE", "CHAT");
                                }
                                logger.logEvent("SENT_MESSAGE",params);
                        }
                    } else {
                        openChatCamera(v);
                        setupEmptyList();
                    }
                }
                break;
            case R.id.chat_load_history:
                privateMessageAdapter.loadHistory();
                break;
            case R.id.btn_stickers:
                openStickersShelf(v);
                break;
        }
    }

    /**
     * Plays the click sound in every case but acts only when online. For threadType 3 the share
     * and promote items show a notice instead.
     */
    public void onMenuItemSelected(int itemID) {
        Utils.playClick(getActivity());
        if (Utils.isOnline(mActivity)) {

        switch (itemID) {
            case R.id.menu_pm_open_profile:
                hideKeyboard();
                openProfile(null);
                break;

            case R.id.menu_pm_fb_share:

                if (threadType == 3) {
                    EllariaApplication.getInstance().notifyTopMessage("You can't share Anonymous profile");
                    break;
                }
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("chatapp.example/mychat?id=" + getUserId()))
                        .build();
                ShareDialog.show(mActivity,content);
                if (threadType == 2){
                    MixpanelEllaria.with(mActivity).publicChatSharedOnFb();
                }else{
                    MixpanelEllaria.with(mActivity).track("Clicked Share Profile On FB");
                }

                break;
            case R.id.menu_pm_promote:
                if (threadType == 3) {
                    EllariaApplication.getInstance().notifyTopMessage("You can't introduse Anonymous profile");
                    break;
                }
                FbEvents.eventWithoutParams("INTRODUCE");
                // The profile is promoted on the thread pool, and the confirmation below is shown
                // right away, not after the task finishes.
                new AsyncPromoteProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userId));

                EllariaApplication.getInstance().notifyMessage("You introduced @" + userName + " to your followers");
                if (threadType == 2){
                    MixpanelEllaria.with(mActivity).publicChatSharedOnEllaria();
                }
                break;
            }
        }
    }

    /**
     * Opens ChatRoomActivity when this conversation's userId matches the user's chat room.
     * Otherwise it opens the profile, flagged isAnonymous for threadType 3 and isChat for
     * threadType 2. Offline, nothing happens.
     */
    public void openProfile(View v) {
        if (Utils.isOnline(mActivity)) {

            if (UserInstance.getInstance().getChatRoom() != null && userId == UserInstance.getInstance().getChatRoom().getId()) {
                Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), NewProfileActivity.class);
                intent.putExtra("userID", userId);
                intent.putExtra("userName", userName);
                if (threadType == 3)
                    intent.putExtra("isAnonymous", true);
                if (threadType == 2)
                    intent.putExtra("isChat", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Null and whitespace-only messages are ignored. Analytics run inside their own catch so a
     * NullPointerException there does not stop the send. A reply is counted when the newest listed
     * message came from this conversation's user.
     */
    public void sendUserMessage(String message) {
        Utils.playClick(mActivity);

        if (message != null) {
            String cleanMsg = message.trim();
            if (!cleanMsg.equals("")) {
                // Analytics (Mixpanel)
                try {
                    MixpanelEllaria.with(mActivity).sentPrivateMessage("text", null);
                    if (privateMessageAdapter.getImArrayList().size() > 0 && userId == privateMessageAdapter.getImArrayList().get(privateMessageAdapter.getImArrayList().size() - 1).getSourceUserId()) {
                        MixpanelEllaria.with(mActivity).sentPrivateMessageResponse();
                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
                try {
                    // Encoding and then decoding the same UTF-8 bytes gives back the same
                    // characters for ordinary text, so the adapter receives the trimmed message as
                    // type TYPE_MESSAGE with status 0.
                    byte[] utf8Bytes = cleanMsg.getBytes("UTF-8");
                    String encodedStr = new String(utf8Bytes, "UTF-8");
                    privateMessageAdapter.sendUserMessage(encodedStr, TYPE_MESSAGE, true, 0);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds what onPause and onStop took down: the stickers fragment, the receiver and the
     * layout listener. It also sets the window to resize for the keyboard, which keyBoardListener
     * needs to measure the gap. Then it stops message notifications for this user and reloads
     * history, with the second flag true only on the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (stickersFragment == null)
            stickersFragment();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        hideKeyboard();
        IntentFilter filter = new IntentFilter();
        filter.addAction("in.ellaria.NEW_MESSAGES_ARRIVED");
        filter.addAction("in.ellaria.MESSAGE_ADDED_TO_DB");
        filter.addAction("in.ellaria.MESSAGE_STATUS_UPDATED");
        filter.addAction("in.ellaria.OUTER_OPEN");
        // Registered with a permission, so only senders holding
        // ApplicationProperties.BROADCAST_PERMISSION reach this receiver.
        mActivity.registerReceiver(receiver, filter, ApplicationProperties.BROADCAST_PERMISSION, null);

        Intent msgIntent = new Intent();
        msgIntent.setAction("in.ellaria.STOP_SERVICE");
        msgIntent.putExtra("userId", userId);
        try {
            // Broadcasts "in.ellaria.STOP_SERVICE" with this conversation's userId through a
            // PendingIntent.
            PendingIntent.getBroadcast(mActivity, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        GcmIntentService.cancelNotification(getActivity(), GcmIntentService.MESSAGES_NOTIFICATION_ID);
        getView().getViewTreeObserver().addOnGlobalLayoutListener(keyBoardListener);
        if (getMessagesAdapter() != null) {
            if(firstLoad){
                getMessagesAdapter().loadMessagesHistory(0, true, false);
            }else
                getMessagesAdapter().loadMessagesHistory(0, false, false);
            firstLoad = false;
        }

        // The hint at the send button shows on each resume until the "pm_tip" setting becomes
        // true.
        if(!Utils.readBooleanFromSettings("pm_tip",false)) {
            TipsHelper.showHintWithText(4,mActivity,sendMessage,
                    "Chat in the moment","Private messages are automatically deleted after 24 hours.",
                    (AnimatedRelativeLayout)rootView.findViewById(R.id.rl_root));
        }
    }

    /**
     * Undoes onResume's listener and receiver registrations and marks this user's messages read in
     * the background. The camera is closed unless audio is recording, in which case it stays open
     * until the recording stops.
     */
    @Override
    public void onPause() {
        super.onPause();
        removeOnGlobalLayoutListener(getView(), keyBoardListener);
        new DB_UpdateStatusRead(getActivity()).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userId));
        if (mCamera != null && !isTakingVeem) {
            closeCamera();
        }
        mActivity.unregisterReceiver(receiver);
    }

    /**
     * Removes a pending send re-enable, then removes the stickers child and sets it to null so
     * onResume or openStickersShelf builds a new one.
     */
    @Override
    public void onStop() {
        handler.removeCallbacks(enableCameraButton);
        if (stickersFragment != null)
            getChildFragmentManager().beginTransaction().remove(stickersFragment).commitAllowingStateLoss();
        stickersFragment = null;
        super.onStop();
    }

    /**
     * Below API 16 only the older method name removeGlobalOnLayoutListener exists.
     */
    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public RecyclerView getListView() {
        return recyclerView;
    }

    public PrivateMessageAdapter getMessagesAdapter() {
        return privateMessageAdapter;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Adds the SENDING bit while keeping the other status bits, then resends on the serial
     * executor so resends run one at a time in order. notifyDataSetChanged redraws the row's new
     * status.
     */
    private void sendMessageAgain(int contextMenuPostion) {

        int status = privateMessageAdapter.getImArrayList().get(contextMenuPostion).getStatus();
        status |= Status.SENDING.flag;
        privateMessageAdapter.getImArrayList().get(contextMenuPostion).setStatus(status);
        AsyncSendMessage asyncSendMessage = new AsyncSendMessage(privateMessageAdapter,mActivity);
        asyncSendMessage.executeOnExecutor(android.os.AsyncTask.SERIAL_EXECUTOR, privateMessageAdapter.getImArrayList().get(contextMenuPostion));
        privateMessageAdapter.notifyDataSetChanged();

    }

    /**
     * Content starting with "_sticker" is resent as a sticker. Otherwise the content is the file
     * id, and the .jpg and .wav paths are rebuilt from it in the storage directories. The upload
     * manager is then run in this order: set the veem, insert when ready, temp upload, audio,
     * last-row record, photo.
     */
    private void sendPrivateVeemAgain(int contextPosition) {
        PrivateMessage msg = privateMessageAdapter.getImArrayList().get(contextPosition);
        if(msg.getContent().startsWith("_sticker")) {
            new AsyncSendSticker(privateMessageAdapter, getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, msg);
        } else {
            // private Ellaria
            Veem veem = new Veem();
            veem.setPrivateMessage(msg);

            String fileID = privateMessageAdapter.getImArrayList().get(contextPosition).getContent();
            String mImagePath = Utils.getImageStorgeDir(getActivity()).getPath() + File.separator + fileID + ".jpg";
            String mAudioPath = Utils.getAudioStorgeDir(getActivity()).getPath() + File.separator + fileID + ".wav";
            veem.setFileID(fileID);
            veem.setDateTaken(new Date());
            veem.setAudioPath(mAudioPath);
            veem.setImagePath(mImagePath);
            veem.setmParentActivity(getActivity());

            EllariaApplication.getInstance().getPrivateVeemUploadManager().setVeem(veem);
            EllariaApplication.getInstance().getPrivateVeemUploadManager().insertUploadedPhotoWhenReady();
            EllariaApplication.getInstance().getPrivateVeemUploadManager().uploadToTemp();
            EllariaApplication.getInstance().getPrivateVeemUploadManager().uploadAudio();
            EllariaApplication.getInstance().setLastMessageRow(privateMessageAdapter.getImArrayList().get(contextPosition));
            EllariaApplication.getInstance().getPrivateVeemUploadManager().uploadPhoto();
        }
    }

    /**
     * Same as the veem resend but with a Picture and no audio: the .jpg path is rebuilt from the
     * file id and the picture upload manager runs its steps in order.
     */
    private void sendPhotoAgain(int contextPosition) {

        PrivateMessage msg = privateMessageAdapter.getImArrayList().get(contextPosition);

        Picture picture = new Picture();
        picture.setPrivateMessage(msg);
        String fileID = privateMessageAdapter.getImArrayList().get(contextPosition).getContent();
        String mImagePath = Utils.getImageStorgeDir(getActivity()).getPath() + File.separator + fileID + ".jpg";
        picture.setFileID(fileID);
        picture.setDateTaken(new Date());
        picture.setImagePath(mImagePath);
        picture.setmParentActivity(getActivity());

        EllariaApplication.getInstance().getPictureUploadManager().setPicture(picture);
        EllariaApplication.getInstance().getPictureUploadManager().insertUploadedPhotoWhenReady();
        EllariaApplication.getInstance().getPictureUploadManager().uploadToTemp();
        EllariaApplication.getInstance().setLastMessageRow(privateMessageAdapter.getImArrayList().get(contextPosition));
        EllariaApplication.getInstance().getPictureUploadManager().uploadPhoto();
    }

    /**
     * Below API 11 uses the text ClipboardManager; newer versions put a plain-text ClipData with
     * an empty label. Any exception gives false, and the caller shows its toast only on true.
     */
    @SuppressLint("NewApi")
    public boolean copyToClipboard(String text) {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT < 11) {
                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", text);
                clipboard.setPrimaryClip(clip);
            }
            result = true;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Needs the veem permissions. It disables send for 450 ms against double taps, with
     * enableCameraButton re-enabling it. It toggles: an open camera is cancelled or closed; a
     * camera row already last in the list is removed; otherwise a placeholder row is appended.
     */
    public void openChatCamera(View v) {
        if (Utils.hasVeemPermissions(mActivity)) {
            sendMessage.setEnabled(false);
            handler.postDelayed(enableCameraButton, 450);

            if (mCamera != null) {
                if (isTakingVeem) {
                    handler.removeCallbacks(stopRecording);
                    handler.post(cancelRecording);
                } else {
                    closeCamera();
                }
            } else {
                // A last row with VIEW_TYPE 2 is a camera placeholder whose camera is not open;
                // closeCamera removes that row.
                if (getMessagesAdapter().getItemCount() > 0 && getMessagesAdapter().getImArrayList().get(getMessagesAdapter().getItemCount() - 1).getVIEW_TYPE() == 2) {
                    closeCamera();
                } else {
                    if (stickersLayout.getVisibility() == View.VISIBLE) {
                        closeStickerShelf();
                    }

                    hideKeyboard();
                    // Text input stays disabled while the camera row is shown; closeCamera and
                    // releaseCamera enable it again.
                    userTextField.setEnabled(false);
                    userTextField.setHint("");
                    // placeholder row that hosts the in-chat camera view
                    PrivateMessage msg = new PrivateMessage(1L, 1L, 1L, "", 3, 0, false, "", "", cameraRetry);
                    // VIEW_TYPE 2 is the marker that openChatCamera checks on the last row.
                    msg.setVIEW_TYPE(2);
                    privateMessageAdapter.getImArrayList().add(msg);
                    privateMessageAdapter.notifyDataSetChanged();
                    getListView().smoothScrollToPosition(privateMessageAdapter.getImArrayList().size() - 1);
                    recyclerView.setOnTouchListener(onTouchListener);
                    cameraRetry++;
                }
            }
        }
    }

    /**
     * Without restart, checkCameraHardware picks the camera id and the method returns when there
     * is none. With restart the check is skipped, so the current cameraId is kept and a camera
     * opens even if one is already held. Devices with one camera always open id 0. On any failure
     * closeCamera removes the row.
     */
    public void openCamera(boolean restart, FrameLayout frameLayout, int width , int height) {
        // do we have a camera?
        if (!restart)
            if (!checkCameraHardware(mActivity)) {
                return;
            }
        // Create an instance of Camera

        if (mCamera == null || restart) {
            try {
                Utils.Log("", "onResume, num of cameras=" + Camera.getNumberOfCameras() + " cameraID: " + cameraId);
                if(Camera.getNumberOfCameras()>1) {
                    mCamera = Camera.open(cameraId);
                } else {
                    mCamera = Camera.open(0);
                }
                // Must run after mCamera is assigned, because it calls setDisplayOrientation on
                // it.
                determineDisplayOrientation();
                cameraPreview = new CameraChatSurfaceView(mActivity, mCamera, width, height, cameraId);
                frameLayout.addView(cameraPreview);
                frameLayout.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                Log.e("", "Can't open camera with id " + cameraId, e);
                closeCamera();
            }
        }
    }

    /**
     * Releases the camera, then removes the last list entry, which is expected to be the camera
     * row, and re-enables input. IllegalStateException from getString while detached is caught.
     * With an empty list it returns right after the release.
     */
    public void closeCamera() {
        releaseCamera();

        try {
            if (privateMessageAdapter.getImArrayList().size() <= 0)
                return;

            privateMessageAdapter.getImArrayList().remove(privateMessageAdapter.getImArrayList().size() - 1);

            privateMessageAdapter.notifyDataSetChanged();

            if (privateMessageAdapter.getImArrayList().size() > 0)
                getListView().smoothScrollToPosition(privateMessageAdapter.getImArrayList().size() - 1);

            userTextField.setEnabled(true);
            userTextField.setHint(getString(R.string.message_hint));
            sendMessage.setEnabled(true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        recyclerView.setOnTouchListener(null);
    }

    /**
     * Does nothing when no camera is held. Otherwise it stops the preview, detaches the surface,
     * releases the camera and nulls it, so isCameraRuning returns false and the receiver's reloads
     * resume.
     */
    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            if (cameraPreviewLayout != null)
                cameraPreviewLayout.removeView(cameraPreview);
            cameraPreview = null;
            mCamera.release();
            mCamera = null;
            userTextField.setEnabled(true);
            userTextField.setHint(getString(R.string.message_hint));
            sendMessage.setEnabled(true);
        }
    }

    /**
     * Computes the preview rotation from the sensor orientation and the screen rotation. Back
     * camera, orientation 90 at rotation 0: (90 - 0 + 360) % 360 = 90. Front camera, orientation
     * 270 at rotation 0: (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90, which undoes the
     * mirror. Both values are kept for pictureTaken.
     */
    public void determineDisplayOrientation() {
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);

            // Clockwise rotation needed to align the window display to the natural position
            int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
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

            // CameraInfo.Orientation is the angle relative to the natural position of the device
            // in clockwise rotation (angle that is rotated clockwise from the natural position)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Orientation is angle of rotation when facing the camera for
                // the camera image to match the natural orientation of the device
                displayOrientation = (cameraInfo.orientation + degrees) % 360;
                displayOrientation = (360 - displayOrientation) % 360;
            } else {
                displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
            }
            this.displayOrientation = displayOrientation;
            this.layoutOrientation = degrees;

            mCamera.setDisplayOrientation(displayOrientation);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if this device has a camera
     */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            cameraId = 1;
            return true;
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            cameraId = 0;
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Only changes cameraId when at least two cameras exist; the camera already open is unaffected
     * until openCamera runs again.
     */
    public void switchCameras() {
        if(Camera.getNumberOfCameras()>=2)
            cameraId = cameraId==0 ? 1: 0;
    }

    /**
     * A fresh Veem is registered with the upload manager before capture, so onPictureTaken and
     * onScanCompleted fill in that same object. If takePicture throws a RuntimeException, the
     * camera is closed.
     */
    public void takePicture(ImageView photoTakenPreview) {
        this.photoTakenPreview = photoTakenPreview;
        veem = new Veem();
        veem.setmParentActivity(getActivity());
        EllariaApplication.getInstance().getPrivateVeemUploadManager().setVeem(veem);
        try {
            mCamera.takePicture(shutterCallback, null, pictureTaken);
        } catch (RuntimeException e) {
            closeCamera();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 75 under a new name and recycles it, then starts a
     * media scan whose callback uploads the photo. It derives the matching .wav path, starts the
     * progress animation and recording, and schedules stopRecording after 4100 ms. If writing
     * fails, it returns before recording starts.
     */
    private void onPictureTaken(Bitmap bitmap) {
        mPhotoName = Utils.generateImageName();
        File mediaFile = new File(imageStorageDir.getPath()
                + File.separator + mPhotoName + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(mediaFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);

            bitmap.recycle();

            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        veem.setImagePath(mediaFile.getPath());
        veem.setFileID(mPhotoName);
        veem.setDateTaken(new Date());

        // Completion reaches onScanCompleted with this file's path.
        MediaScannerConnection.scanFile(mActivity, new String[]{mediaFile.toString()},
                new String[]{"image/jpeg"},
                privateMessagesFragment);

        mImagePath = imageStorageDir.getPath()
                + File.separator + mPhotoName + ".jpg";
        mAudioPath = audioStorageDir.getPath() + File.separator + mPhotoName + ".wav";

        // start recording for 4sec
        recordingProgressBar.bringToFront();

        if(animationDrawable != null) {
            animationDrawable.stop();
            animationDrawable.selectDrawable(0);
        }

        recordingProgressBar.setImageResource(android.R.color.transparent);
        recordingProgressBar.setVisibility(View.VISIBLE);
        recordingProgressBar.bringToFront();
        // stopRecording clears animationDrawable, so it is fetched again from the progress view's
        // background. That view must have been supplied again through setRecordingProgressBar,
        // because stopRecording also nulls it.
        if (animationDrawable == null) {
            animationDrawable = (AnimationDrawable) recordingProgressBar.getBackground();
        }
        animationDrawable.selectDrawable(0);
        animationDrawable.setOneShot(true);
        animationDrawable.start();

        startRecording();
        handler.postDelayed(stopRecording, 4100);
    }

    /**
     * Sets isTakingVeem before starting, so onPause and the back or camera toggles treat the
     * camera as recording. The recorder is reset, given its output path, prepared and started in
     * that order.
     */
    private void startRecording() {
        isTakingVeem = true;
        extAudioRecorder = ExtAudioRecorder.getInstanse(true);
        extAudioRecorder.reset();

        extAudioRecorder.setOutputFile(mAudioPath);
        extAudioRecorder.prepare();
        extAudioRecorder.start();
    }

    /**
     * Audio files larger than 500 * 1024 = 512000 bytes are deleted and never uploaded; a 600000
     * byte file, for example, is dropped. Smaller files are scanned, and the scan callback uploads
     * them. The method then clears the recording state and the progress view and closes the
     * camera.
     */
    private void stopRecording() {
        extAudioRecorder.stop();
        extAudioRecorder.release();
        File audio = new File(mAudioPath);
        if (audio.length() > 500 * 1024) {
            audio.delete();
        } else {
            /* Scan the file; onScanCompleted then uploads it. */
            MediaScannerConnection.scanFile(mActivity, new String[]{audio.toString()}, null, this);
        }
        isTakingVeem = false;
        animationDrawable.stop();
        animationDrawable.selectDrawable(0);
        recordingProgressBar.setVisibility(View.INVISIBLE);
        recordingProgressBar = null;
        animationDrawable = null;
        closeCamera();
    }

    /**
     * Paths containing "Pictures" are treated as the photo and uploaded to temp and as a photo.
     * Any other path is treated as the audio: it is uploaded, and a type 2 message carrying the
     * veem's file id is sent with only the SENDING status bit set.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        Utils.isOnline(mActivity);

        if (path.contains("Pictures")) {
            EllariaApplication.getInstance().getPrivateVeemUploadManager().setVeem(veem);
            EllariaApplication.getInstance().getPrivateVeemUploadManager().uploadToTemp();
            EllariaApplication.getInstance().getPrivateVeemUploadManager().uploadPhoto();
        } else {
            veem.setAudioPath(path);
            EllariaApplication.getInstance().getPrivateVeemUploadManager().setVeem(veem);
            EllariaApplication.getInstance().getPrivateVeemUploadManager().uploadAudio();
            int status = 0;
            status |= Status.SENDING.flag;
            veem.setmParentActivity(getActivity());
            EllariaApplication.getInstance().sendUserMessage(veem.getFileID(), 2, true, status, this.userName, this.userId, false);

            // Analytics Purpose(Mixpanel) *************************************************************)
            MixpanelEllaria.with(mActivity).sentPrivateVeem(false, "camera", null);
            MixpanelEllaria.with(mActivity).sentPrivateMessage("veem", null);
            if (privateMessageAdapter.getImArrayList().size() > 0 && userId == privateMessageAdapter.getImArrayList().get(privateMessageAdapter.getImArrayList().size() - 1).getSourceUserId()) {
                MixpanelEllaria.with(mActivity).sentPrivateMessageResponse();
            }
        }
    }

    /**
     * Runs in onActivityCreated, so both directories are set before onPictureTaken builds its
     * paths.
     */
    public void createStorageDirs() {
        imageStorageDir = Utils.getImageStorgeDir(getActivity());
        audioStorageDir = Utils.getAudioStorgeDir(getActivity());
    }

    /**
     * Loads the recording animation as the view's background and rests it on frame 0. If loading
     * runs out of memory the error is caught, and animationDrawable may stay unset.
     */
    public void setRecordingProgressBar(ImageView recordingProgressBar) {
        try {
            this.recordingProgressBar = recordingProgressBar;
            this.recordingProgressBar.bringToFront();
            recordingProgressBar.setBackgroundResource(R.drawable.record_anim_set);
            animationDrawable = (AnimationDrawable) recordingProgressBar.getBackground();
            animationDrawable.stop();
            animationDrawable.selectDrawable(0);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    public void setCameraPreviewLayout(FrameLayout cameraPreviewLayout) {
        this.cameraPreviewLayout = cameraPreviewLayout;
    }

    /**
     * Auto-play needs both the saved setting and a device that is not muted.
     */
    public boolean isAutoPlayEllaria() {
        return !Utils.isDeviceOnMute(getActivity()) && autoPlayEllaria;
    }

    public boolean isFlagAutoPlayEllariaOn() {
        return autoPlayEllaria;
    }

    /**
     * True exactly while a Camera object is held.
     */
    public boolean isCameraRuning() {
        return !(mCamera == null);
    }

    /**
     * Posted 4100 ms after a capture; the back and camera toggles remove it before cancelling.
     */
    Runnable stopRecording = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    /**
     * Stops the recorder and deletes the audio file without scanning or uploading it, then closes
     * the camera. The photo scan already started in onPictureTaken is not affected.
     */
    Runnable cancelRecording =new Runnable() {
        @Override
        public void run() {
            extAudioRecorder.stop();
            extAudioRecorder.release();
            File audio = new File(mAudioPath);
            audio.delete();
            isTakingVeem = false;
            closeCamera();
        }
    };

    /**
     * Shows the tip and a "Say hi" button only when the list is empty and no quote was given. The
     * button routes to onClick, which sends "Hi" when online. A NullPointerException is caught in
     * case the views are not yet set.
     */
    public void setupEmptyList() {
        try{
            if (this.privateMessageAdapter.getImArrayList().isEmpty() && quote.equals("")){
                tvTip.setVisibility(View.VISIBLE);
                btnAction.setVisibility(View.VISIBLE);

                tvTip.bringToFront();
                btnAction.bringToFront();
                btnAction.setText(" Say hi ");
                btnAction.setOnClickListener(this);

                tvTip.setText("This is a private chat between you and " + userName);

            } else {
                tvTip.setVisibility(View.GONE);
                btnAction.setVisibility(View.GONE);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while the stickers fragment is null, which is the case between onStop and its
     * recreation.
     */
    public void showAutoReplyFragment(String userID) {
        if(stickersFragment != null)
            stickersFragment.setShowAutoReplay(true,userID);
    }

    public void hideAutoReplyFragment() {
        if(stickersFragment != null)
            if(stickersFragment.isShowAutoReplay()){
                stickersFragment.setShowAutoReplay(false,null);
            }
    }

    /**
     * Rebuilds the auto-reply view only when it is shown; openStickersShelf calls this once the
     * shelf becomes visible.
     */
    public void refreshAutoReplyFragment() {
        if(stickersFragment != null){
            if(stickersFragment.isShowAutoReplay()){
                stickersFragment.reCreateAutoReply();
            }
        }
    }

    public EditText getUserTextField() {
        return userTextField;
    }

    public ImageButton getStickersBtn() {
        return btnSticker;
    }

    public ImageButton getSendMessage() {
        return sendMessage;
    }

    public PrivateMessageAdapter getPrivateMessageAdapter() {
        return privateMessageAdapter;
    }

    /**
     * Kept by keyBoardListener, hideKeyboard and openStickersShelf; an open shelf also counts as
     * open.
     */
    public boolean isKeyboardOpen() {
        return isKeyboardOpen;
    }

    public void setKeyboardOpen(boolean open) {
        this.isKeyboardOpen = open;
    }

    /**
     * Re-enables send 450 ms after openChatCamera; onStop removes it when still pending.
     */
    Runnable enableCameraButton = new Runnable() {
        @Override
        public void run() {
            sendMessage.setEnabled(true);
        }
    };
    /**
     * Assigned in initChatActionButtons along with the other action buttons.
     */
    private ImageButton btnGallery;
}

/*
 * Shows a captured photo, records a fixed-length voice clip for it into a WAV file named after the
 * photo id, and lets the user replay the clip before handing the Veem to CreatorActivity. The
 * paths come from a Veem passed in through setVeem, or from the saved bundle when the fields are
 * empty. A record or retake tap sets isRecording and starts the tip fade in views_set_speak_now.
 * The fade-in's start callback runs startRecording and initRecordAnimation, which stops recording
 * after 4300 ms and calls views_set_ready. The next button then routes by isSoundRecorded.
 */
package in.ellaria.creator;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import in.ellaria.R;
import in.ellaria.network.upload.Veem;
import in.ellaria.utils.ExtAudioRecorder;
import in.ellaria.utils.Utils;

import java.io.File;

/**
 * Handles clicks for the record, retake and next buttons itself; the back button and the photo get
 * their own anonymous listeners.
 */
public class VoiceRecordFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "VoiceRecordFragment";
    public static final String AUDIO_PATH = "audioPath";
    public static final String IMAGE_PATH = "imagePath";
    public static final String VEEM_ID = "mPhotoName";
    private View actionBar;
    private AnimationDrawable animationDrawable;
    // Shown in the action bar
    private View next, back;
    private TextView tip_text, tip_title, retake_voice;
    private LinearLayout tips;
    private ImageView cameraShootButton, image;
    /**
     * Set only in views_set_ready, and it decides which CreatorActivity method the next button
     * calls.
     */
    private boolean isSoundRecorded;
    private CreatorActivity creatorActivity;
    /**
     * Replaced with a fresh player on every playback in startPlaying, which releases the previous
     * one first.
     */
    private MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Cleared by the completion listener or when playback throws; while true it blocks both
     * recording and another playback.
     */
    private boolean isPlaying = false;
    private String mAudioPath, imagePath;
    String mPhotoName;
    /**
     * Set in onClick before the fade even starts and cleared only in stopRecording, so it covers
     * the whole 4300 ms window plus the fade.
     */
    private boolean isRecording = false;
    private ExtAudioRecorder extAudioRecorder;
    /**
     * Assigned through setVeem before the view is created so onCreateView can read its paths;
     * otherwise an empty one is created.
     */
    Veem veem;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The cast requires the host activity to be a CreatorActivity and throws otherwise.
        creatorActivity = (CreatorActivity) getActivity();
        View v = inflater.inflate(R.layout.z_revoice_veem_fragment, container, false);

        if (veem != null) {
            imagePath = veem.getImagePath();
            mPhotoName = veem.getFileID();
            mAudioPath = veem.getAudioPath();
        } else {
            veem = new Veem();
        }

        // Create the audio folder if it is not there yet
        File folder = new File(Utils.getAudioStorgeDir(getActivity()).getPath());
        // Retaining the instance keeps these fields across configuration changes, so the bundle
        // restore below only matters when the fields were lost.
        setRetainInstance(true);

        // Starts as true so that an already existing folder counts as success; only a failed mkdir
        // closes the activity.
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }

        if (!success) {
            Log.e(TAG, "FALIED FAILED FAILED");
            getActivity().finish();
        } else {

            // Restores from the bundle only when a path or id is missing and a bundle exists, as
            // after the process was recreated.
            if ((imagePath == null || mPhotoName == null) && savedInstanceState != null) {
                // If the activity was killed restore the state as we recreate it

                mPhotoName = savedInstanceState.getString(VEEM_ID);
                imagePath = savedInstanceState.getString(IMAGE_PATH);
                // "ready" is written by onSaveInstanceState and is true when the Veem already held
                // an audio path; then both the audio and the image file must still exist.
                boolean ready = savedInstanceState.getBoolean("ready", false);
                if (ready) {
                    mAudioPath = savedInstanceState.getString(AUDIO_PATH, mAudioPath);
                    File audio = new File(mAudioPath);
                    File image = new File(imagePath);
                    // finish() only asks the activity to close, so the statements below still run
                    // and the Veem is still filled.
                    if (!audio.exists() || !image.exists()) {
                        getActivity().finish();
                    }
                    veem.setAudioPath(mAudioPath);
                } else {
                    File image = new File(imagePath);
                    if (!image.exists()) {
                        getActivity().finish();
                    }
                }
                veem.setImagePath(imagePath);
                veem.setFileID(mPhotoName);
            }
            // If the bundle is not revived then the path should exist
            init_views(v);

            // Default target is the audio folder plus the photo id, e.g. id "abc" gives <audio
            // dir>/abc.wav; every take is written to this same path.
            if (mAudioPath == null) {
                mAudioPath = Utils.getAudioStorgeDir(getActivity()).getPath() + File.separator + mPhotoName + ".wav";
            }
            // A Veem that already carries audio goes straight to the ready state, enabling replay,
            // retake and next.
            if (veem.getAudioPath() != null) {
                views_set_ready();
            }
        }

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // Making the root focusable and requesting focus is what lets the key listener below
            // receive the back key.
            getView().setFocusableInTouchMode(true);
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        }
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The condition reduces to: key up, back key, and not recording; e.g. back
                // released mid-recording does nothing. Returning true consumes every key event, so
                // the system back behaviour never runs here.
                if ((event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK || !isRecording) && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    creatorActivity.showEditTextFragment(true, veem.getAudioPath());
                }
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the views, shows the photo and sizes the photo and action bar from the screen size.
     */
    private void init_views(View view) {
        image = (ImageView) view.findViewById(R.id.camera_returned_image);
        back = view.findViewById(R.id.z_button_back_actionbar);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creatorActivity.showEditTextFragment(true, veem.getAudioPath());
            }
        });
        cameraShootButton = (ImageView) view.findViewById(R.id.z_revoice_button_start);
        next = view.findViewById(R.id.z_button_next_actionbar);
        actionBar = view.findViewById(R.id.z_actionBar);
        tip_text = (TextView) view.findViewById(R.id.z_tip_text);
        tip_title = (TextView) view.findViewById(R.id.z_tip_title);
        retake_voice = (TextView) view.findViewById(R.id.z_retake_voice);

        try {
            // A NullPointerException here, such as from a null imagePath, is ignored and leaves
            // the view without an image.
            image.setImageURI(Uri.parse(imagePath));
        } catch (NullPointerException e) {

        }

        // Setting the animation-list as background is what makes the cast on the next line
        // succeed.
        cameraShootButton.setBackgroundResource(R.drawable.record_anim_set);
        animationDrawable = (AnimationDrawable) cameraShootButton.getBackground();
        tips = (LinearLayout) view.findViewById(R.id.z_tips);
        // Size the image and the action bar to fit the screen

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int mScreenWidth = displayMetrics.widthPixels;
        // Usable height excludes the status bar, e.g. 1920 minus 72 gives 1848.
        int mScreenHeight = displayMetrics.heightPixels - getStatusBarHeight();

        // Example at 1080 by 1848: side 972, buttons need 540, and 1848 - 972 = 876 leaves room,
        // so the else branch computes (1848 - 540 - 972) / 2 = 168 and only grows the action bar
        // if that beats its current height. At height 1400, 428 < 540, so the side shrinks to 1400
        // - 540 - action bar height.
        int imageViewSide = (int) (mScreenWidth * 0.9);

        int neededButtonsSpace = mScreenWidth / 2;

        if (mScreenHeight - imageViewSide < neededButtonsSpace) {
            imageViewSide = mScreenHeight - neededButtonsSpace - actionBar.getLayoutParams().height;
        } else {
            int actionBarHeightNew = (mScreenHeight - neededButtonsSpace - imageViewSide) / 2;
            if (actionBarHeightNew > actionBar.getLayoutParams().height) {
                actionBar.getLayoutParams().height = actionBarHeightNew;
            }
        }
        image.getLayoutParams().width = imageViewSide;
        image.getLayoutParams().height = imageViewSide;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here because the views only exist once onCreateView has run;
        // tapping the photo replays the clip.
        image.setClickable(true);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlaying();
            }
        });

        cameraShootButton.setOnClickListener(this);
        retake_voice.setOnClickListener(this);
        next.setOnClickListener(this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys feed the restore block in onCreateView.
        outState.putString(VEEM_ID, mPhotoName);
        outState.putString(IMAGE_PATH, imagePath);
        outState.putString(AUDIO_PATH, mAudioPath);
        outState.putBoolean("ready", (veem != null && veem.getAudioPath() != null));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.z_button_next_actionbar:
                // With a recorded clip the Veem goes to onAudioRecorded; without one only the
                // picture is shared.
                if (isSoundRecorded) {
                    creatorActivity.onAudioRecorded(veem);
                } else {
                    creatorActivity.sharePictureOnly(veem);
                }
                break;
            case R.id.z_revoice_button_start:
            case R.id.z_retake_voice:
                // If we are not playing set it and start recording
                if (!isRecording && !isPlaying) {
                    // the text change
                    isRecording = true;
                    views_set_speak_now();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fades the tips out over 500 ms, swaps the text, then fades them back in; recording starts
     * from the fade-in's start callback, so it depends on that animation actually running.
     */
    private void views_set_speak_now() {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tip_text.setText("Speak now");
                tip_title.setText("Recording");
                Animation anim2 = new AlphaAnimation(0.0f, 1.0f);
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Start recording when the text changes
                        startRecording();
                        initRecordAnimation();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                anim2.setDuration(500);
                tips.setAnimation(anim2);
                tips.animate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        tips.startAnimation(anim);
    }

    /**
     * Runs at startup when audio already exists and after every finished take; it restores the
     * back, retake and next buttons hidden during recording.
     */
    private void views_set_ready() {
        retake_voice.setVisibility(View.VISIBLE);
        retake_voice.bringToFront();
        next.setVisibility(View.VISIBLE);
        isSoundRecorded = true;
        back.setVisibility(View.VISIBLE);
        tip_text.setText("You can hear the photo by touching it");
        tip_title.setText("Ready");
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        tips.setAnimation(anim);
        tips.animate();
    }

    private void startPlaying() {
        try {
            // Playback needs an audio path on the Veem, which stopRecording or the restore step
            // sets, but the player reads mAudioPath; both hold the same path after a take.
            if (!isPlaying && !isRecording && veem.getAudioPath() != null) {
                if (mPlayer != null) {
                    // The old player is released before being replaced so that only one player
                    // holds audio resources.
                    mPlayer.release();
                }
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(mAudioPath);
                mPlayer.prepare();
                mPlayer.start();
                isPlaying = true;
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isPlaying = false;
                    }
                });
                // A 450 ms pulse on the photo marks that playback started.
                YoYo.with(Techniques.Pulse)
                        .duration(450)
                        .playOn(image);
            }
        } catch (Exception e) {
            Log.e("TAG", "startPlaying() failed" + e.getMessage());
            isPlaying = false;
        }
    }

    private void startRecording() {

        // The order reset, set output, prepare, start is kept on the shared recorder instance, and
        // output always goes to mAudioPath.
        extAudioRecorder = ExtAudioRecorder.getInstanse(true);
        extAudioRecorder.reset();
        extAudioRecorder.setOutputFile(mAudioPath);
        extAudioRecorder.prepare();
        extAudioRecorder.start();
        // Back stays hidden until views_set_ready shows it again, so leaving mid-take is not
        // offered.
        back.setVisibility(View.INVISIBLE);

    }

    /**
     * Runs from the 4300 ms timer; storing the path on the Veem is what marks the take as ready
     * for playback and for onSaveInstanceState.
     */
    private void stopRecording() {
        extAudioRecorder.stop();
        extAudioRecorder.release();
        isRecording = false;
        this.veem.setAudioPath(mAudioPath);

    }

    private void initRecordAnimation() {

        // Posted to the button's queue so the view changes run on the UI thread; the one-shot
        // frame animation restarts from frame 0 each take.
        cameraShootButton.post(new Runnable() {
            @Override
            public void run() {
                cameraShootButton.setImageResource(android.R.color.transparent);
                cameraShootButton.setVisibility(View.VISIBLE);
                retake_voice.setVisibility(View.INVISIBLE);
                next.setVisibility(View.INVISIBLE);
                cameraShootButton.setAlpha(1.0f);
                cameraShootButton.bringToFront();
                if (animationDrawable == null) {
                    animationDrawable = (AnimationDrawable) cameraShootButton.getBackground();
                }
                animationDrawable.selectDrawable(0);
                animationDrawable.setOneShot(true);
                animationDrawable.start();
            }
        });

        // Stop recording after a fixed time and reset the animation
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animationDrawable.stop();
                animationDrawable.selectDrawable(0);
                stopRecording();
                views_set_ready();
            }
        }, 4300);

    }

    /**
     * Reads the platform's "status_bar_height" dimension and returns 0 when the lookup finds no
     * resource; init_views subtracts it from the screen height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Must be called before the view is created for the passed paths to be used by onCreateView.
     */
    public void setVeem(Veem veem) {
        this.veem = veem;
    }

}

/*
 * Shows a captured image full-screen through a GPU filter view, lets the user cycle through eight
 * filters by swiping sideways, and offers a bar of share buttons that slides in and out. onCreate
 * builds the screen, wires the swipe listener and buttons, then handleIntent loads the image path
 * from the extras and, if the file exists, schedules the bar to appear. Swipes go through
 * setFilter, which maps a wrapping counter to a filter and passes it to switchFilterTo, which
 * applies it and sets its strength. A button click first saves the filtered image; the share
 * intent is built only in the save callback, so savedImageUri is filled by then.
 */
package in.ellaria.activitys.camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nineoldandroids.animation.Animator;

import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.upload.Picture;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.OnSwipeTouchListener;
import in.ellaria.utils.Utils;

import java.io.File;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFalseColorFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLaplacianFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class ComicShareEditActivity extends BaseActivity implements View.OnClickListener {

    private final String pnWhatsapp = "com.whatsapp";
    private final String pnFacebook = "com.facebook.katana";
    private final String pnInstagram = "com.instagram.android";


    /**
     * Display names passed to shareIntent and shareImageChooser, where they appear in the
     * not-installed toast and in the share event.
     */
    private String anWhatsapp = "Whatsapp";
    private String anFacebook = "Facebook";
    private String anInstagram = "Instagram";
    private String anOther = "Other";

    /**
     * Created in onCreate and used to delay the slide-in of the share bar; onDestroy clears its
     * queue so a pending slide-in cannot run after the screen is gone.
     */
    private Handler handler;

    /**
     * Set to 4 by handleIntent when the extras mark the content as an image.
     */
    private int contentType;
    /**
     * Read from the "id" extra (default empty) and used as the saved file name, fileId + ".png".
     */
    private String fileId;
    private Picture picture;
    private String imagePath;
    /**
     * Filled by the save callback in onClick; both share paths prefer it and fall back to a file
     * URI built from imagePath.
     */
    private Uri savedImageUri;
    private GPUImageView imagePreview;

    private SimpleDraweeView btnFirst, btnSecond, btnThird, btnShare;
    private LinearLayout shareButtons;
    /**
     * Set false at once when the bar starts sliding out, but set true only after the 800 ms delay
     * in showShareButtons, so a tap within that delay still sees false.
     */
    private boolean isShareButtonsShowed = false;

    private GPUImageFilter filter;
    private GPUImageFilterTools.FilterAdjuster filterAdjuster;
    /**
     * Index of the current filter in setFilter's switch, kept within 0 to 7; 0 is the plain
     * pass-through filter.
     */
    private int filterCounter = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.out_stay);

        // Any exception during setup is printed and the activity finishes instead of staying open
        // half-built.
        try {

            setContentView(R.layout.activity_comic_edit_share);

            handler = new Handler();

            // Puts the window in full-screen mode before the layout's views are looked up.
            hide();

            imagePreview = (GPUImageView) findViewById(R.id.image_preview);
            imagePreview.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

            // Both branches give the same values; on a 1920 px tall screen the listener gets 960
            // and 192.
            int swipeDownHeight;
            int swipeMinDistance;
            if (getScreenHeightPx() < 1000) {
                swipeDownHeight = getScreenHeightPx() / 2;
                swipeMinDistance = getScreenHeightPx() / 10;
            } else {
                swipeDownHeight = getScreenHeightPx() / 2;
                swipeMinDistance = getScreenHeightPx() / 10;
            }
            imagePreview.setOnTouchListener(new OnSwipeTouchListener(this, swipeDownHeight, swipeMinDistance) {
                @Override
                public void onSwipeRight() {
                    Utils.Log("editShare", "right");
                    // A right swipe steps the filter list backward and a left swipe steps it
                    // forward.
                    setFilter(false);


                }

                @Override
                public void onSwipeLeft() {
                    Utils.Log("editShare", "left " + filterCounter);
                    setFilter(true);
                }

                @Override
                public void onSwipeBottom() {
                    Utils.Log("editShare", "bottom");

                }

                @Override
                public void onSwipeTop() {
                    Utils.Log("editShare", "top");

                }

                @Override
                public void singleTap() {
                    Utils.Log("editShare", "singleTap");
                    // A single tap toggles the share bar based on the flag, not on the bar's
                    // actual visibility.
                    if (isShareButtonsShowed) {
                        hideShareButtons(false);
                    } else {
                        // Raises the bar above the preview so it draws on top of the image.
                        shareButtons.bringToFront();
                        showShareButtons();
                    }
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch event goes to the listener's gesture detector, and its result
                    // decides whether the preview consumes the event.
                    return gestureDetector.onTouchEvent(event);
                }
            });
            // The bar starts hidden; it becomes visible only when a slide-in animation starts.
            shareButtons = (LinearLayout) findViewById(R.id.ll_share_buttons);
            shareButtons.setVisibility(View.GONE);
            btnFirst = (SimpleDraweeView) findViewById(R.id.btn_first);
            btnSecond = (SimpleDraweeView) findViewById(R.id.btn_second);
            btnThird = (SimpleDraweeView) findViewById(R.id.btn_third);
            btnShare = (SimpleDraweeView) findViewById(R.id.btn_share);

            // Each button is sized and given its icon before click handling is wired.
            setupButton(btnFirst, R.drawable.ic_white_ellaria);
            setupButton(btnSecond, R.drawable.ic_white_instagram);
            setupButton(btnThird, R.drawable.ic_white_fb);
            setupButton(btnShare, R.drawable.share);

            btnFirst.setOnClickListener(this);
            btnSecond.setOnClickListener(this);
            btnThird.setOnClickListener(this);
            btnShare.setOnClickListener(this);

            // Runs after the buttons and handler exist, because it may call showShareButtons,
            // which uses both.
            handleIntent();
            EllariaApplication.getInstance().notifyTopMessage("Swipe left or right to change filter");
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        shareButtons.performClick();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Removing all callbacks with a null token drops the delayed slide-in if it has not
            // run yet.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onBackPressed() {
        // Back is not passed to the superclass; the bar slides out and only when that animation
        // ends is the camera screen started and this one finished.
        hideShareButtons(true);
    }


    private void switchFilterTo(final GPUImageFilter gpuFilter) {

        // The filter is replaced only when the new one is of a different class, so an instance of
        // the same class leaves the current filter and its strength in place.
        if (filter == null
                || (filter != null && !filter.getClass().equals(gpuFilter.getClass()))) {
            filter = gpuFilter;
            imagePreview.setFilter(filter);
            // A fresh adjuster is built before setFilterAdjuster runs, since that method adjusts
            // only through a non-null adjuster.
            filterAdjuster = new GPUImageFilterTools.FilterAdjuster(filter);
            setFilterAdjuster(filter);
            imagePreview.requestRender();
        }
    }


    public void setFilter(boolean left) {

        // The counter wraps at both ends: a left swipe at 7 goes to 0, and a right swipe at 0 goes
        // to 7.
        if (left) {
            filterCounter++;
            if (filterCounter > 7) {
                filterCounter = 0;
            }
        } else {
            filterCounter--;
            if (filterCounter < 0) {
                filterCounter = 7;
            }
        }

        // The counter is always in 0 to 7 after wrapping, so each value picks one of the eight
        // cases below.
        GPUImageFilter gpuFilter = new GPUImageFilter();
        switch (filterCounter) {
            case 0:
                gpuFilter = new GPUImageFilter();
                break;
            case 1:
                gpuFilter = new GPUImageToonFilter();
                break;
            case 2:
                gpuFilter = new GPUImageSketchFilter();
                break;
            case 3:
                gpuFilter = new GPUImageSobelEdgeDetection();
                break;
            case 4:
                gpuFilter = new GPUImageEmbossFilter();
                break;
            case 5:
                gpuFilter = new GPUImageBulgeDistortionFilter();
                break;
            case 6:
                gpuFilter = new GPUImageLaplacianFilter();
                break;
            case 7:
                gpuFilter = new GPUImageFalseColorFilter();
                break;
            default:
                break;
        }

        switchFilterTo(gpuFilter);
        // Rendering is requested again even when switchFilterTo kept the old filter.
        imagePreview.requestRender();
    }


    public void setFilterAdjuster(GPUImageFilter imageFilter) {
        if (filterAdjuster != null) {
            // Chooses a strength by the filter's simple class name; the sketch and false-colour
            // filters get no adjust call and keep their defaults, and the plain filter matches no
            // case.
            switch (imageFilter.getClass().getSimpleName()) {
                case "GPUImageSketchFilter":
                    Log.d("editShare", imageFilter.getClass().getSimpleName() + " 1");
                    break;
                case "GPUImageToonFilter":
                    Log.d("editShare", imageFilter.getClass().getSimpleName() + " 2");
                    filterAdjuster.adjust(16);
                    break;
                case "GPUImageSobelEdgeDetection":
                    Log.d("editShare", imageFilter.getClass().getSimpleName() + " 3");
                    filterAdjuster.adjust(100);
                    break;
                case "GPUImageEmbossFilter":
                    Log.d("editShare", imageFilter.getClass().getSimpleName() + " 4");
                    filterAdjuster.adjust(80);
                    break;
                case "GPUImageBulgeDistortionFilter":
                    Log.d("editShare", imageFilter.getClass().getSimpleName() + " 5");
                    filterAdjuster.adjust(60);
                    break;
                case "GPUImageLaplacianFilter":
                    Log.d("editShare", imageFilter.getClass().getSimpleName() + " 6");
                    filterAdjuster.adjust(85);
                    break;
                case "GPUImageFalseColorFilter":
                    Log.d("editShare", imageFilter.getClass().getSimpleName() + " 6");

                    break;


            }
        }
    }


    private void setupButton(SimpleDraweeView view, int res) {
        // Both branches give the same size, 13% of screen width: on a 1080 px wide screen, 140 px
        // square.
        if (view.getId() == R.id.btn_share) {
            view.getLayoutParams().width = (int) (getScreenWidthPx() * 0.13);
            view.getLayoutParams().height = (int) (getScreenWidthPx() * 0.13);
        } else {
            view.getLayoutParams().width = (int) (getScreenWidthPx() * 0.13);
            view.getLayoutParams().height = (int) (getScreenWidthPx() * 0.13);
        }

        // The ripple background is used from API 21 up; older versions get a transparent
        // background.
        if (Build.VERSION.SDK_INT > 20) {
            view.setBackgroundResource(R.drawable.bg_ripple);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        Uri uri = Uri.parse("res:///" + res);
        ImageLoadHelper.loadUriImageWithResize(view, uri, (int) (getScreenWidthPx() * 0.05), (int) (getScreenWidthPx() * 0.05));
    }

    private void hide() {
        // Below API 16 only the window's full-screen flag is set; newer versions use sticky
        // immersive flags that hide both the status and navigation bars.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // The action bar is hidden on every API level.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void hideShareButtons(final boolean backToCamera) {

        // The bar slides out over 800 ms and is set to GONE only at the end, so it stays drawn
        // while moving.
        YoYo.with(Techniques.SlideOutLeft).duration(800).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                shareButtons.setVisibility(View.GONE);
                // On back, the camera screen is opened only after the slide-out has finished.
                if (backToCamera) {
                    Intent comicCamera = new Intent(ComicShareEditActivity.this, NewCameraActivity.class);
                    startActivity(comicCamera);
                    ComicShareEditActivity.this.finish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(shareButtons);
        // Cleared before the animation completes, so a tap during the slide-out schedules a new
        // slide-in.
        isShareButtonsShowed = false;
    }

    private void showShareButtons() {
        // The 800 ms wait matches the slide-out duration, so a tap right after hiding lets the
        // slide-out end before the bar slides in again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                YoYo.with(Techniques.SlideInLeft).duration(800).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Visibility is restored as the slide-in starts, since hideShareButtons
                        // left the bar GONE.
                        shareButtons.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(shareButtons);
                // The flag turns true only when the delayed task runs, not when the show is
                // requested.
                isShareButtonsShowed = true;
            }
        }, 800);
    }


    private void handleIntent() {
        if (getIntent() != null && getIntent().getExtras() != null) {


            // Only extras with isImage set to true load an image; other extras leave the preview
            // empty.
            if (getIntent().getExtras().getBoolean("isImage", false)) {

                contentType = 4;
                fileId = getIntent().getExtras().getString("id", "");
                imagePath = getIntent().getExtras().getString("image_path", "");

                Utils.Log("comicShare", fileId + " " + imagePath);

                picture = new Picture();
                picture.setFileID(fileId);
                picture.setImagePath(imagePath);
                // The picture record takes the current time as its date taken.
                picture.setDateTaken(new Date());


                File mediaFile = new File(imagePath);
                // If the file is missing, the preview stays empty and the share bar is not
                // scheduled.
                if (mediaFile.exists()) {
                    imagePreview.setImage(Uri.fromFile(mediaFile));
                    showShareButtons();

                }

            }
        } else {

            imagePath = "";

            File mediaFile = new File(imagePath);
            if (mediaFile.exists()) {
                imagePath = mediaFile.getAbsolutePath();
                imagePreview.setImage(Uri.fromFile(mediaFile));
                showShareButtons();

            }
        }
    }

    @Override
    public void onClick(final View view) {


        // Every button first saves the currently filtered image at 612 by 1024 into the pictures
        // folder named after the app, as fileId + ".png"; the chosen share starts only in the save
        // callback.
        imagePreview.saveToPictures(getString(R.string.app_name), fileId + ".png", 612, 1024, new GPUImageView.OnPictureSavedListener() {

            @Override
            public void onPictureSaved(Uri uri) {
                savedImageUri = uri;

                // The first three buttons target one app each by package name; the share button
                // opens the system chooser.
                switch (view.getId()) {
                    case R.id.btn_first:

                        shareIntent("in.ellaria", "Ellaria");

                        break;

                    case R.id.btn_second:
                        shareIntent("com.instagram.android", anInstagram);
                        break;

                    case R.id.btn_third:
                        shareIntent("com.facebook.katana", anFacebook);
                        break;

                    case R.id.btn_share:
                        shareImageChooser();
                        break;
                }
            }
        });

    }

    private void shareIntent(String packageName, String appName) {

        // Create the new Intent using the 'Send' action.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Restricting the intent to one package makes startActivity throw
        // ActivityNotFoundException when that app is not installed, which the catch below handles.
        shareIntent.setPackage(packageName);

        // Add the text and the image URI to the Intent.
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Ellaria comic");

        // Uses the saved filtered image when there is one, otherwise the unfiltered file at
        // imagePath.
        shareIntent.putExtra(Intent.EXTRA_STREAM, savedImageUri != null ? savedImageUri : Uri.fromFile(new File(imagePath)));
        shareIntent.setType("image/*");
        // Lets the receiving app read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(shareIntent);
            // The share event is logged only after the target app started without an exception.
            FbEvents.comicShare(appName);
        } catch (ActivityNotFoundException ex) {
            // Falls back to the chooser, so a failed targeted share is logged under the "Other"
            // name rather than the app's.
            Toast.makeText(getApplicationContext(), appName + "  isn't installed. Choose another app.", Toast.LENGTH_LONG).show();
            shareImageChooser();
        }
    }

    private void shareImageChooser() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        // Same URI choice as shareIntent: the saved image first, then the original file.
        share.putExtra(Intent.EXTRA_STREAM, savedImageUri != null ? savedImageUri : Uri.fromFile(new File(imagePath)));
        startActivity(Intent.createChooser(share, "Share comic with:"));

        // Logged as soon as the chooser starts, whether or not the user picks an app.
        FbEvents.comicShare(anOther);
    }

}

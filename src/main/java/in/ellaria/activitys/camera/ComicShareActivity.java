/*
 * Shows a saved comic image full screen and lets the user share it. onCreate builds four round
 * icon buttons and calls handleIntent, which reads the image path from the launching intent, shows
 * the file and slides the share bar in 800 ms later. Each app button sends the file through
 * ACTION_SEND to one package and falls back to the system chooser when that app is missing; the
 * plain share button always opens the chooser. Share starts are reported through
 * FbEvents.comicShare. Back slides the bar out, returns to NewCameraActivity and finishes this
 * screen.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nineoldandroids.animation.Animator;

import in.ellaria.R;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.upload.Picture;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.Utils;

import java.io.File;
import java.util.Date;

public class ComicShareActivity extends BaseActivity implements View.OnClickListener {

    private SimpleDraweeView imagePreview;
    private SimpleDraweeView btnFirst;
    private SimpleDraweeView btnSecond;
    private SimpleDraweeView btnThird;
    private SimpleDraweeView btnShare;
    private LinearLayout shareButtons;
    /**
     * Read from the "id" extra and stored on picture.
     */
    private String fileId;
    /**
     * File path from the "image_path" extra; both share methods build their stream Uri from it.
     */
    private String imagePath;
    private Picture picture;
    private int contentType;

    /**
     * Share
     */
    private final String pnWhatsapp = "com.whatsapp";
    /**
     * Passed to Intent.setPackage so that ACTION_SEND goes to that one app.
     */
    private final String pnFacebook = "com.facebook.katana";
    private final String pnInstagram = "com.instagram.android";
    /**
     * Shown in the not-installed toast and sent to FbEvents.comicShare as the share target.
     */
    private String anWhatsapp = "Whatsapp";
    private String anFacebook = "Facebook";
    private String anInstagram = "Instagram";
    private String anOther = "Other";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plays the entering slide from the right while the screen underneath stays in place.
        overridePendingTransition(R.anim.slide_in_right, R.anim.out_stay);
        // Any failure while inflating, finding views or reading the intent is logged and closes
        // the screen rather than leaving it half built.
        try {
            setContentView(R.layout.activity_comic_share);
            hide();
            imagePreview = (SimpleDraweeView) findViewById(R.id.image_preview);
            shareButtons = (LinearLayout) findViewById(R.id.ll_share_buttons);
            // Stays hidden until handleIntent's delayed slide-in makes it visible when the
            // animation starts, so the bar never shows before the preview.
            shareButtons.setVisibility(View.GONE);
            btnFirst = (SimpleDraweeView) findViewById(R.id.btn_first);
            btnSecond = (SimpleDraweeView) findViewById(R.id.btn_second);
            btnThird = (SimpleDraweeView) findViewById(R.id.btn_third);
            btnShare = (SimpleDraweeView) findViewById(R.id.btn_share);
            setupButton(btnFirst, R.drawable.ic_white_ellaria);
            setupButton(btnSecond, R.drawable.ic_white_instagram);
            setupButton(btnThird, R.drawable.ic_white_fb);
            setupButton(btnShare, R.drawable.share);
            btnFirst.setOnClickListener(this);
            btnSecond.setOnClickListener(this);
            btnThird.setOnClickListener(this);
            btnShare.setOnClickListener(this);
            // Runs last because it uses imagePreview and shareButtons, which are found above.
            handleIntent();
        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onBackPressed() {
        // The bar slides out over 800 ms. The camera screen is started and this one finished only
        // once that animation ends.
        YoYo.with(Techniques.SlideOutLeft)
                .duration(800)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        shareButtons.setVisibility(View.GONE);
                        Intent comicCamera = new Intent(ComicShareActivity.this, NewCameraActivity.class);
                        startActivity(comicCamera);
                        ComicShareActivity.this.finish();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(shareButtons);
    }

    private void setupButton(SimpleDraweeView v, int drawableID) {
        if (v.getId() == R.id.btn_share) {
            v.getLayoutParams().width = (int) (getScreenWidthPx() * 0.13);
            v.getLayoutParams().height = (int) (getScreenWidthPx() * 0.13);
        } else {
            v.getLayoutParams().width = (int) (getScreenWidthPx() * 0.13);
            v.getLayoutParams().height = (int) (getScreenWidthPx() * 0.13);
        }
        // Ripple backgrounds need API 21, so older devices get a transparent background instead.
        if (android.os.Build.VERSION.SDK_INT > 20) {
            v.setBackgroundResource(R.drawable.bg_ripple);
        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
        }
        Uri imageUri = Uri.parse("res:///" + drawableID);
        ImageLoadHelper.loadUriImageWithResize(v, imageUri, (int) (getScreenWidthPx() * 0.05), (int) (getScreenWidthPx() * 0.05));
    }

    /**
     * Goes full screen: below API 16 through the window flag, from 16 on through
     * SYSTEM_UI_FLAG_FULLSCREEN on the decor view. Also hides the action bar if the theme provides
     * one.
     */
    private void hide() {
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();

            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void handleIntent() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            // Only an intent whose "isImage" extra is true loads a preview; an intent with no
            // extras takes the else branch.
            boolean isImage = getIntent().getExtras().getBoolean("isImage", false);
            if (isImage) {
                contentType = 4;
                fileId = getIntent().getExtras().getString("id", "");
                imagePath = getIntent().getExtras().getString("image_path", "");
                Utils.Log("comicShare", fileId + " " + imagePath);
                picture = new Picture();
                picture.setFileID(fileId);
                picture.setImagePath(imagePath);
                // The date taken is set to the current time, not the file's own time.
                picture.setDateTaken(new Date());
                File mediaFile = new File(imagePath);
                // If the file is missing, the preview stays empty and the share bar never becomes
                // visible.
                if (mediaFile.exists()) {
                    imagePreview.setImageURI(Uri.fromFile(mediaFile));
                    Handler h = new Handler();
                    // The 800 ms delay lets the preview appear first, then the bar slides in over
                    // another 800 ms. It is made visible when the animation starts because it was
                    // set to GONE in onCreate.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            YoYo.with(Techniques.SlideInLeft)
                                    .duration(800)
                                    .withListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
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
                                    })
                                    .playOn(shareButtons);
                        }
                    }, 800);
                }
            }
        } else {
            imagePath = "";
            File mediaFile = new File(imagePath);
            if (mediaFile.exists()) {
                imagePath = mediaFile.getAbsolutePath();
                imagePreview.setImageURI(Uri.fromFile(mediaFile));
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        YoYo.with(Techniques.SlideInLeft)
                                .duration(800)
                                .withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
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
                                })
                                .playOn(shareButtons);
                    }
                }, 800);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_first:
                // This button targets the app's own package.
                shareIntent("in.ellaria", "Ellaria");
                break;
            case R.id.btn_second:
                shareIntent(pnInstagram, anInstagram);
                break;
            case R.id.btn_third:
                shareIntent(pnFacebook, anFacebook);
                break;
            case R.id.btn_share:
                shareImageChooser();
                break;
        }
    }

    /**
     * Sends the image to one named package with a caption and the read-permission flag on the file
     * Uri. If nothing in that package handles ACTION_SEND, startActivity throws
     * ActivityNotFoundException. The user then sees a toast and the chooser opens instead, and the
     * event is logged as "Other" rather than for the missing app.
     */
    private void shareIntent(String packageName, String appName) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setPackage(packageName);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Ellaria comic");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(shareIntent);
            FbEvents.comicShare(appName);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), appName + "  isn't installed. Choose another app.", Toast.LENGTH_LONG).show();
            shareImageChooser();
        }


    }

    /**
     * Opens the system chooser for any app that accepts images. The event is logged as "Other" as
     * soon as the chooser starts, before the user picks an app or cancels.
     */
    private void shareImageChooser() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        startActivity(Intent.createChooser(share, "Share comic with:"));
        FbEvents.comicShare(anOther);
    }
}

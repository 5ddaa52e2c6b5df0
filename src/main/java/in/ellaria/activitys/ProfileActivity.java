/*
 * Shows one user's profile (a large photo, nickname, line, score, level and follower count) and
 * lets the viewer edit their own nickname, line and photo, or follow, block and open a chat with
 * someone else. onCreate reads the user from the intent extras and loads the photo. onResume
 * starts AsyncGetNewProfile, and its result arrives in onProfileLoded, which fills the views, sets
 * isMe and refreshes the options menu. The follow, line-edit and menu handlers read mProfile, and
 * their listeners or menu items only appear once onProfileLoded has stored it. A photo change runs
 * pick, copy, crop, re-encode and upload in that order through onActivityResult; text edits go
 * through UserProfileRequests, and both show a progress dialog that updateProfileDone dismisses
 * before purging the cached photo and reloading the profile.
 */
package in.ellaria.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import eu.janmuller.android.simplecropimage.CropImage;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.customviews.EditTextBackEvent;
import in.ellaria.im.AsyncBlockUser;
import in.ellaria.im.AsyncIsBlocked;
import in.ellaria.model.HandShake;
import in.ellaria.model.UserExtendedProfile;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.network.asyncTaskRequests.AsyncGetNewProfile;
import in.ellaria.network.asyncTaskRequests.AsyncUpdateProfilePhoto;
import in.ellaria.network.volleyRequests.UserProfileRequests;
import in.ellaria.utils.AsyncResponse;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.DropDownAnim;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity is the click listener for every clickable view it owns, and the AsyncResponse whose
 * processFinish(boolean) carries the block state into the options menu.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener,
        AsyncResponse {
    /**
     * Request codes given to startActivityForResult; onActivityResult switches on them to tell the
     * gallery pick apart from the cropper's result.
     */
    public static final int PICK_FROM_FILE = 33;
    public static final int REQUEST_CODE_CROP_IMAGE = 31;
    private static final String TAG = "ProfileActivity";
    private TextView mRankTv, mfollowersTv, mLevelTv, mLineTv, mUserNameTv;
    private SimpleDraweeView mUserImage, mRankImage;
    private EditTextBackEvent mNickName, mLineEdiText;
    private ImageView ellariaCastImage, editLine, editNickname, editPhoto;
    private Button editProfile, followButton;
    private View profileRankParent;
    private String userName;
    /**
     * Kept so that onResume can cancel a load still in flight before starting a new one.
     */
    private AsyncGetNewProfile loadProfile;
    /**
     * Comes from the extras. When it is -2, every load also sends userName, and onProfileLoded
     * replaces it with the id from the returned profile.
     */
    private long userID;
    private ImageView mToolbarBack;
    private TextView mToolbarTitle, mToolbarSubtitle;
    private SimpleDraweeView mToolbarUserPhoto;
    private Toolbar mToolbar;
    private CircularProgressView mProgressBar;
    /**
     * Null until the first successful load; every handler that reads it is reachable only after
     * onProfileLoded stored it.
     */
    private UserExtendedProfile mProfile;
    private ProgressDialog progressDialog;
    private ProfileActivity mActivity;
    private boolean isMe;
    private boolean isUserBlocked;
    /**
     * Set to true on any load result, success or not, and checked by onCreateOptionsMenu.
     */
    private boolean profileLoaded;
    private boolean isAnonymous;
    private boolean isChat;
    /**
     * Stays -1 until a follower count parses, and is passed unchanged to FollowersActivity.
     */
    private int followersCount;
    /**
     * Height left after the status bar and action bar are taken off; every proportional size in
     * initViews and onClick is derived from it.
     */
    private int mScreenHeight;
    private int mScreenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides this screen in from the right; moveBack plays the matching exit animation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.out_stay);
        setContentView(R.layout.profile_activity);
        isMe = false;
        isUserBlocked = false;
        mActivity = this;
        // Pan mode moves the window up for the keyboard instead of resizing it, so the photo sized
        // in initViews keeps its height while a field is edited.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // initial userFollowers count
        followersCount = -1;

        // The net height has to be known before initViews, which sizes the photo, rank image and
        // name margin from it.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenHeight = getNetoScreenHeight(displayMetrics.heightPixels);
        mScreenWidth = displayMetrics.widthPixels;

        // toolbar init
        mToolbar = (Toolbar) findViewById(R.id.toolbar_ellaria_activity);
        setSupportActionBar(mToolbar);
        try {
            // A missing support action bar or support class is caught and only logged, so the
            // toolbar still gets set up below.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
        mToolbar.setContentInsetsAbsolute(0, 0);
        mToolbarBack = (ImageView) findViewById(R.id.toolbar_back);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mToolbarSubtitle = (TextView) findViewById(R.id.toolbar_subtitle);
        mToolbarSubtitle.setTypeface(ApplicationProperties.fontRobotoMedium);
        mToolbarUserPhoto = (SimpleDraweeView) findViewById(R.id.toolbar_profile_photo);
        mToolbar.bringToFront();
        // toolbar click listeners
        mToolbarBack.setOnClickListener(this);
        mToolbarUserPhoto.setOnClickListener(this);
        mToolbarSubtitle.setOnClickListener(this);

        // Views must exist before the extras are read, because the branches below set the image on
        // mUserImage.
        initViews();
        MixpanelEllaria.with(this.getApplicationContext()).track("Entered New Profile Window");
        if (getIntent() != null) {
            try {
                // A missing key gives "Veemer"; null extras throw NullPointerException, which is
                // caught and gives the same value.
                userName = getIntent().getExtras().getString("userName", "Veemer");
            } catch (NullPointerException e) {
                userName = "Veemer";
            }
            try {
                // A missing key yields 1. Null extras throw here as well, and since userName is
                // then always "Veemer", the activity finishes.
                userID = getIntent().getExtras().getLong("userID", 1);
            } catch (NullPointerException e) {
                if (userName.equals("Veemer")) {
                    this.finish();
                }
            }
            try {
                // getBoolean returns false for a missing key; only null extras reach the catch,
                // which leaves the field false.
                isAnonymous = getIntent().getExtras().getBoolean("isAnonymous");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                isChat = getIntent().getExtras().getBoolean("isChat");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Focus point (0.5, 0.0) anchors the crop at the top centre, so when the photo is
            // shorter than the image, the top of the picture stays in view.
            mUserImage.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.0f));
            // for anonymous
            if (isAnonymous) {
                Uri uri = Uri.parse(HandShake.getInstance().getAnonymousPhotoUrl());
                mUserImage.setImageURI(uri);
            } else if (Utils.shouldUpdateProfilePhoto(this, userID)) {
                final ImagePipeline imagePipeline = Fresco.getImagePipeline();

                Uri uri;
                if (isChat) {
                    uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + userID);
                } else {
                    uri = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userID);
                }
                // Evicting the URI from both caches makes the following setImageURI fetch the
                // photo again instead of showing the stored copy.
                imagePipeline.evictFromCache(uri);
                mUserImage.setImageURI(uri);
                Utils.saveUpdateProfilePhotoDate(this, userID, new Date().getTime());
            } else {
                Uri uri;
                if (isChat) {
                    uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + userID);
                } else {
                    uri = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userID);
                }

                mUserImage.setImageURI(uri);
            }
            mUserNameTv.setText(userName);
        } else {
            this.finish();
        }
        // Both editable fields get the same Done, keyboard-back and focus listeners.
        editProfileData(mNickName);
        editProfileData(mLineEdiText);
        // Tapping the photo toggles it between its normal height and a square the width of the
        // screen (see onClick).
        mUserImage.setOnClickListener(this);
    }

    /**
     * Calls this class's onBackPressed, which already finishes through moveBack, and then the base
     * back handling once more.
     */
    public void backToEditProfile(View v) {
        onBackPressed();
        super.onBackPressed();
    }

    /**
     * Plays the click sound and finishes; the exit transition is set after finish so it applies to
     * this closing activity.
     */
    private void moveBack() {
        Utils.playClick(this);
        this.finish();
        this.overridePendingTransition(R.anim.out_stay, R.anim.slide_in_right_exit);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        moveBack();
    }

    /**
     * Sizes the views from mScreenHeight and hides everything that depends on profile data until
     * onProfileLoded shows it. With a net height of 1680 px, the photo becomes 756 px tall and the
     * rank image 252 px square with a 16 px bottom margin.
     */
    private void initViews() {

        mUserImage = (SimpleDraweeView) findViewById(R.id.profile_user_photo);
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mUserImage.getLayoutParams();
        imageParams.height = (int) (mScreenHeight * 0.45);
        mUserImage.setLayoutParams(imageParams);
        mRankImage = (SimpleDraweeView) findViewById(R.id.profile_rank_img);

        RelativeLayout.LayoutParams rankParams = (RelativeLayout.LayoutParams) mRankImage.getLayoutParams();
        rankParams.width = (int) (mScreenHeight * 0.15);
        rankParams.height = (int) (mScreenHeight * 0.15);
        rankParams.bottomMargin = (int) (mScreenHeight * 0.01);
        mRankImage.setLayoutParams(rankParams);
        profileRankParent = findViewById(R.id.profile_rank_parent);
        mRankTv = (TextView) findViewById(R.id.profile_rank_text);
        mLevelTv = (TextView) findViewById(R.id.profile_level_text);
        mfollowersTv = (TextView) findViewById(R.id.profile_followers);
        editLine = (ImageView) findViewById(R.id.edit_profile_line);
        editNickname = (ImageView) findViewById(R.id.edit_profile_username);
        editPhoto = (ImageView) findViewById(R.id.edit_profile_photo);
        followButton = (Button) findViewById(R.id.profile_follow_button);
        // Stays gone for the viewer's own profile; onProfileLoded shows it only for others whose
        // profile allows following.
        followButton.setVisibility(View.GONE);


        // userName textview
        mUserNameTv = (TextView) findViewById(R.id.profile_username);
        // place the user name by its top margin
        RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) mUserNameTv.getLayoutParams();
        nameParams.topMargin = (int) (mScreenHeight * 0.04);
        mUserNameTv.setLayoutParams(nameParams);
        mUserNameTv.setTypeface(ApplicationProperties.fontRobotoLight);

        ellariaCastImage = (ImageView) findViewById(R.id.profile_veemscast);
        mNickName = (EditTextBackEvent) findViewById(R.id.profile_nick);
        mLineTv = (TextView) findViewById(R.id.profile_line_tv);
        mNickName.setTypeface(ApplicationProperties.fontRobotoLight);
        editProfile = (Button) findViewById(R.id.profile_edit);

        mLineEdiText = (EditTextBackEvent) findViewById(R.id.profile_line);
        mLineTv.setTypeface(ApplicationProperties.fontRobotoLight);
        mLineEdiText.setTypeface(ApplicationProperties.fontRobotoLight);

        mRankTv.setTypeface(ApplicationProperties.fontRobotoLight);
        mLevelTv.setTypeface(ApplicationProperties.fontRobotoLight);
        mfollowersTv.setTypeface(ApplicationProperties.fontRobotoLight);

        // Hidden rather than gone where layout space must be kept, so the screen does not jump
        // when the data arrives.
        ellariaCastImage.setVisibility(View.INVISIBLE);
        editProfile.setVisibility(View.INVISIBLE);
        mNickName.setVisibility(View.INVISIBLE);
        mRankImage.setVisibility(View.INVISIBLE);
        mLevelTv.setVisibility(View.INVISIBLE);
        mRankTv.setVisibility(View.INVISIBLE);
        mLineEdiText.setVisibility(View.GONE);
        profileRankParent.setVisibility(View.INVISIBLE);
        mLineTv.setVisibility(View.INVISIBLE);
        mfollowersTv.setVisibility(View.INVISIBLE);

        mProgressBar = (CircularProgressView) findViewById(R.id.profile_progress_bar);
        // Brought to the front so the spinner draws above the photo while a load runs.
        mProgressBar.bringToFront();
    }

    /**
     * Looks up the platform status_bar_height dimension and returns 0 when the resource is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = this.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Result 1 fills the screen from the profile. Result 2 shows "User does not exist" and
     * finishes, and any other result finishes silently. profileLoaded is set before the check, so
     * it is true even after a failed load.
     */
    public void onProfileLoded(int result, UserExtendedProfile profile) {
        profileLoaded = true;
        if (result == 1) {
            // With -2 the real id is only known now, so the photo could not be loaded in onCreate;
            // it is loaded here with the same cache rule, using the new id.
            if (userID == -2) {
                userID = profile.getUserID();
                mUserImage.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.0f));

                if (Utils.shouldUpdateProfilePhoto(this, userID)) {
                    final ImagePipeline imagePipeline = Fresco.getImagePipeline();

                    Uri uri;
                    if (isChat) {
                        uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + userID);
                    } else {
                        uri = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userID);
                    }
                    imagePipeline.evictFromCache(uri);
                    mUserImage.setImageURI(uri);
                    Utils.saveUpdateProfilePhotoDate(this, userID, new Date().getTime());
                } else {
                    Uri uri;
                    if (isChat) {
                        uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + userID);
                    } else {
                        uri = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userID);
                    }

                    mUserImage.setImageURI(uri);
                }

            }
            // refresh the options menu now that the profile is loaded
            this.invalidateOptionsMenu();

            // Stored before the ownership test below, because the click handlers for follow and
            // edit read it.
            this.mProfile = profile;
            mProgressBar.setVisibility(View.INVISIBLE);
            // set line
            mLineTv.setVisibility(View.VISIBLE);
            mLineEdiText.setText(mProfile.getLine());
            mLineTv.setText(mProfile.getLine());

            // The viewer owns this profile when the id, as a string, equals the logged-in user id.
            // Only then do the three edit icons get listeners and become visible.
            if (String.valueOf(userID).equals(UserInstance.getInstance().getmUserId())) {
                isMe = true;
                editLine.setOnClickListener(this);
                editNickname.setOnClickListener(this);
                editPhoto.setOnClickListener(this);
                editLine.setVisibility(View.VISIBLE);
                editNickname.setVisibility(View.VISIBLE);
                editPhoto.setVisibility(View.VISIBLE);
            } else {
                isMe = false;
                editLine.setVisibility(View.GONE);
                editNickname.setVisibility(View.GONE);
                editPhoto.setVisibility(View.GONE);

                // check is blocked
                new AsyncIsBlocked(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.getInstance().getmUserId(), String.valueOf(profile.getUserID()));
                // The button text follows isFollowedByMe, and its listener is attached only here,
                // so onClick never sees a follow tap before mProfile is set.
                if (mProfile.shouldShowFollowButton()) {
                    followButton.setVisibility(View.VISIBLE);

                    if (mProfile.isFollowedByMe()) {
                        followButton.setText("Following");
                    } else {
                        followButton.setText("Follow");
                    }
                    followButton.setOnClickListener(this);
                }
            }

            // An empty score photo link hides the rank image; the link must not be null, because
            // equals is called on it.
            if (!mProfile.getmScorePhotoLink().equals("")) {
                mRankImage.setVisibility(View.VISIBLE);
                Uri uri = Uri.parse(mProfile.getmScorePhotoLink());
                mRankImage.setImageURI(uri);
            } else {
                mRankImage.setVisibility(View.INVISIBLE);
            }

            // score vlaue
            mRankTv.setText("Score: #" + mProfile.getScoreCount());
            // level text
            mLevelTv.setText(""+mProfile.getmScoreText());
            mRankTv.setVisibility(View.VISIBLE);
            mLevelTv.setVisibility(View.VISIBLE);
            // profileRankParentLayout
            profileRankParent.setVisibility(View.VISIBLE);

            // The cast badge is only ever shown here, never hidden again, and it is raised above
            // the photo.
            if (mProfile.isOneToMany()) {
                ellariaCastImage.setVisibility(View.VISIBLE);
                ellariaCastImage.bringToFront();
            }

            Utils.Log("Profile", "ProAct " + profile.getIsUserAnon());
            // A null or empty count leaves the followers label hidden, and followersCount keeps
            // its earlier value.
            if (mProfile.getFollowersCount() != null && mProfile.getFollowersCount().length() > 0) {

                // "0" gets its own text; the parse below then finds 0, shows nothing else and
                // leaves the label without a click listener.
                if (mProfile.getFollowersCount().equals("0")) {
                    mfollowersTv.setText("No followers yet");
                    mfollowersTv.setVisibility(View.VISIBLE);
                }

                try {
                    // The parsed value is stored in the field so that the followers screen
                    // receives the same count that is shown.
                    int followersCount = Integer.parseInt(mProfile.getFollowersCount());
                    this.followersCount = followersCount;
                    if (followersCount > 0) {
                        mfollowersTv.setText(mProfile.getFollowersCount() + " followers");
                        mfollowersTv.setVisibility(View.VISIBLE);
                        // The followers list opens only when getIsUserAnon is not 1.
                        if (mProfile.getIsUserAnon() != 1) {
                            mfollowersTv.setOnClickListener(this);
                        }
                    }

                    // Counts from 1000 up are shown in thousands with one decimal. For 12345:
                    // 12345/100 = 123, and 123%10 = 3, so the label is "12.3K followers". For
                    // 20000: 200%10 = 0, so it reads "20K followers".
                    if (followersCount >= 1000) {
                        followersCount = followersCount / 100;
                        if (followersCount % 10 >= 1) {
                            mfollowersTv.setText(followersCount / 10 + "." + followersCount % 10 + "K followers");
                        } else {
                            mfollowersTv.setText(followersCount / 10 + "K followers");
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
            // A non-empty name is shown to everyone. With no name, only the owner sees the empty
            // field, ready to be filled in; other viewers see nothing.
            if (mProfile.getName() != null && !mProfile.getName().equals("")) {
                mNickName.setVisibility(View.VISIBLE);
                mNickName.setText("" + mProfile.getName());
            } else {
                mNickName.setVisibility(View.VISIBLE);
                if (this.isMe()) {
                    mNickName.setText("");
                } else {
                    mNickName.setVisibility(View.INVISIBLE);
                }
            }
            mUserNameTv.setText("" + mProfile.getUserName());
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
            if (result == 2) {
                Toast.makeText(this.getApplicationContext(), "User does not exist", Toast.LENGTH_SHORT).show();
            }
            this.finish();
        }

    }

    /**
     * Copies the picked file to cropImage.jpg in the app's image folder and opens the cropper on
     * that copy, asking for a scaled 3:3 (square) crop of 400 x 400 px. The result returns with
     * REQUEST_CODE_CROP_IMAGE. If the copy reports false, nothing happens. A null filePath makes
     * new File throw NullPointerException, which the RuntimeException catch absorbs.
     */
    public void loadImageCroper(String filePath) {
        try {
            File mediaFile = new File(Utils.getImageStorgeDir(mActivity).getPath()
                    + File.separator + "cropImage.jpg");
            File selectedImage = new File(filePath);
            if (Utils.copy(selectedImage, mediaFile)) {
                Intent intent = new Intent(mActivity, CropImage.class);
                intent.putExtra(CropImage.IMAGE_PATH, mediaFile.getPath());
                intent.putExtra(CropImage.SCALE, true);

                intent.putExtra(CropImage.ASPECT_X, 3);
                intent.putExtra(CropImage.ASPECT_Y, 3);
                intent.putExtra(CropImage.OUTPUT_X, 400);
                intent.putExtra(CropImage.OUTPUT_Y, 400);

                mActivity.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);

            }
        } catch (RuntimeException re) {
        }
    }

    @Override
    public void onClick(View v) {
        // Every case is a view this activity registered itself on; views without a case are
        // ignored.
        switch (v.getId()) {

            case R.id.toolbar_back:
                onBackPressed();
                break;
            case R.id.profile_user_photo:
                // Height equal to the screen width means the photo is expanded, so it animates
                // back to 45% of the net height. For example, with a width of 1080 and a net
                // height of 1680, it toggles between 1080 and 756 px over 400 ms.
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mUserImage.getLayoutParams();
                if (imageParams.height == mScreenWidth) {
                    DropDownAnim dropDownAnim = new DropDownAnim(mUserImage, (int) (mScreenHeight * 0.45), false);
                    dropDownAnim.setDuration(400);
                    mUserImage.startAnimation(dropDownAnim);
                } else {
                    DropDownAnim dropDownAnim = new DropDownAnim(mUserImage, mScreenWidth, true);
                    dropDownAnim.setDuration(400);
                    mUserImage.startAnimation(dropDownAnim);
                }
                break;
            case R.id.edit_profile_photo:
                openDeviceImages(v);
                break;
            case R.id.profile_follow_button:
                // A room id other than -1 is followed instead of the user id. "1" is sent when the
                // profile is already followed (logged as unfollow) and "2" otherwise. The button
                // text and the local flag flip at once, without waiting for the request.
                if (mProfile.isFollowedByMe()) {
                    if (mProfile.getmRoomId() != -1) {
                        new AsyncFollow(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                String.valueOf(mProfile.getmRoomId()), "1");
                        Utils.Log("unfollow", "room " + String.valueOf(mProfile.getmRoomId()));
                    } else {
                        new AsyncFollow(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                String.valueOf(mProfile.getUserID()), "1");
                        Utils.Log("unfollow", "user " + String.valueOf(mProfile.getUserID()));
                    }


                    followButton.setText("Follow");
                    mProfile.setFollowedByMe(false);
                } else {

                    if (mProfile.getmRoomId() != -1) {
                        new AsyncFollow(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                String.valueOf(mProfile.getmRoomId()), "2");
                        Utils.Log("follow", "room " + String.valueOf(mProfile.getmRoomId()));
                    } else {
                        new AsyncFollow(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                String.valueOf(mProfile.getUserID()), "2");
                        Utils.Log("follow", "user " + String.valueOf(mProfile.getUserID()));
                    }

                    followButton.setText("Following");
                    mProfile.setFollowedByMe(true);
                }
                break;
            case R.id.edit_profile_username:

                // The field is disabled when it loses focus, so it has to be re-enabled before
                // focus and the keyboard are requested. The caret is then placed after the
                // existing text.
                mNickName.setEnabled(true);
                mNickName.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mNickName, InputMethodManager.SHOW_IMPLICIT);

                int position = mNickName.getText().length();
                mNickName.setSelection(position);
                break;
            case R.id.edit_profile_line:

                // The line swaps between the read-only TextView and the EditText. A second tap
                // hides the editor without sending anything, and the text typed so far is left in
                // the EditText.
                if (mLineEdiText.getVisibility() == View.GONE) {
                    mLineEdiText.setVisibility(View.VISIBLE);
                    mLineTv.setVisibility(View.GONE);
                    mLineEdiText.setText(mProfile.getLine());

                    mLineEdiText.setEnabled(true);
                    mLineEdiText.requestFocus();
                    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mLineEdiText, InputMethodManager.SHOW_IMPLICIT);

                    position = mLineEdiText.getText().length();
                    mLineEdiText.setSelection(position);
                } else {
                    mLineEdiText.setVisibility(View.GONE);
                    mLineEdiText.setEnabled(false);
                    mLineTv.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.profile_followers:
                // The count sent may be -1 when no follower count has parsed.
                Intent intent = new Intent(this, FollowersActivity.class);
                intent.putExtra("show_subscribers", true);
                intent.putExtra("userID", userID);
                intent.putExtra("followersCount", followersCount);
                mActivity.startActivity(intent);
                break;
        }
    }

    /**
     * Installs the listeners that end an edit. Done sends both fields; keyboard-back or loss of
     * focus only closes editing.
     */
    private void editProfileData(final EditTextBackEvent editText) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // On Done both fields end editing, whichever one was active, and the nickname and
                // line are sent together in one editRequest, even if only one changed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    handled = true;
                    mLineEdiText.clearFocus();
                    mNickName.clearFocus();
                    mLineEdiText.setEnabled(false);
                    mNickName.setEnabled(false);
                    mLineEdiText.setVisibility(View.GONE);
                    mLineTv.setVisibility(View.VISIBLE);
                    UserProfileRequests request = new UserProfileRequests(EllariaApplication.getAppContext(),
                            ProfileActivity.this);
                    // The progress dialog opened next stays up until updateProfileDone dismisses
                    // it.
                    request.editRequest(mNickName.getText().toString(), mLineEdiText.getText().toString());
                    showProgressDialog();
                }
                return handled;
            }
        });

        editText.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {

            // Hiding the keyboard with back cancels the edit: both fields lose focus and are
            // disabled, and the line returns to its TextView with no request sent.
            @Override
            public void onImeBack(EditTextBackEvent ctrl,
                                  String text) {
                mLineEdiText.clearFocus();
                mNickName.clearFocus();
                mLineEdiText.setEnabled(false);
                mNickName.setEnabled(false);
                mLineEdiText.setVisibility(View.GONE);
                mLineTv.setVisibility(View.VISIBLE);
            }
        });


        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus disables the field, which keeps it read-only until its edit icon is
                // tapped again.
                if (!hasFocus) {
                    v.setEnabled(false);
                }
            }
        });
    }


    /**
     * The dialog cannot be cancelled by the user; each call replaces the stored reference with a
     * new dialog.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.update_profile));
        progressDialog.show();
    }

    /**
     * Dismisses the edit dialog. On success it clears the photo from the disk cache, the memory
     * cache and the pipeline, then loads it with a "&refresh=" plus current-millis suffix so the
     * URI differs from any cached entry. Finally it reloads the profile, sending userName too when
     * userID is -2, as onResume does.
     */
    public void updateProfileDone(boolean success) {
        try {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if (success) {
                Uri uri;
                if (isChat) {
                    uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + userID);

                } else {
                    uri = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userID);
                }
                Fresco.getImagePipelineFactory().getMainDiskStorageCache().remove(new SimpleCacheKey(uri.toString()));
                Fresco.getImagePipelineFactory().getImagePipeline().evictFromMemoryCache(uri);

                final ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.evictFromCache(uri);
                Uri pic;
                if (isChat) {
                    pic = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + userID + "&refresh="
                            + Calendar.getInstance().getTime().getTime());
                } else {
                    pic = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userID + "&refresh="
                            + Calendar.getInstance().getTime().getTime());
                }
                mUserImage.setImageURI(pic);
                loadProfile = new AsyncGetNewProfile(mActivity, new Handler(), this);
                if (userID == -2) {
                    loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userID), userName);
                } else {
                    loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userID));
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a chooser over apps offering image content only when
     * Utils.hasExternalMemoryPermissions returns true; the pick returns as PICK_FROM_FILE.
     */
    public void openDeviceImages(View v) {
        if (Utils.hasExternalMemoryPermissions(this, 1)) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            mActivity.startActivityForResult(Intent.createChooser(intent,
                    "Select Picture"), PICK_FROM_FILE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled pick or crop leaves the photo unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CROP_IMAGE:
                    if (data != null) {
                        String path = data.getStringExtra(CropImage.IMAGE_PATH);
                        if (path != null) {
                            // The cropped file is decoded and re-encoded rather than uploaded
                            // directly; the JPEG written below is the file sent.
                            Bitmap mDeviceImageBitmap = BitmapFactory.decodeFile(path);
                            File imageFile = new File(path);
                            if (imageFile.exists()) {
                                String mPhotoName = Utils.generateImageName();
                                Log.w(TAG, "copying taken picture");

                                // Saves into the app-named folder under the public Pictures
                                // directory. If the folder cannot be made, opening the stream
                                // fails with an IOException and the break skips the upload.
                                File imageStorageDir = new File(
                                        Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_PICTURES),
                                        getString(R.string.app_name));
                                if (!imageStorageDir.exists()) {
                                    if (!imageStorageDir.mkdirs()) {
                                    }
                                }

                                File mediaFile = new File(imageStorageDir.getPath() + File.separator
                                        + mPhotoName + ".jpg");
                                try {
                                    FileOutputStream stream = new FileOutputStream(mediaFile);
                                    // Written as JPEG at quality 90 under a name from
                                    // Utils.generateImageName.
                                    mDeviceImageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                                    stream.close();
                                } catch (IOException exception) {
                                    Log.w(TAG, "IOException during saving bitmap", exception);
                                    break;
                                }

                                // The bitmap is recycled only after compress has finished, since
                                // it is not used again.
                                mDeviceImageBitmap.recycle();
                                showProgressDialog();
                                // Uploads with the user id, the bare file name and the full path;
                                // the name is everything after the last "/", so
                                // ".../Pictures/App/abc.jpg" gives "abc.jpg". The dialog shown
                                // first stays up until updateProfileDone.
                                new AsyncUpdateProfilePhoto(this)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.
                                                        getInstance().getmUserId(),
                                                mediaFile.getPath().substring
                                                        (mediaFile.getPath().lastIndexOf("/") + 1,
                                                                mediaFile.getPath().length()), mediaFile.getPath());
                            }
                        }
                    }
                    break;
                case PICK_FROM_FILE:
                    if (data != null) {
                        Uri mImageCaptureUri = data.getData();
                        // The content Uri is resolved to a file path, which loadImageCroper then
                        // copies before cropping.
                        String filePath = Utils.getPath(this, mImageCaptureUri);
                        loadImageCroper(filePath);
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No items are shown until a profile has loaded, and never on the viewer's own profile.
        // The block or unblock menu is chosen from isUserBlocked, and returning true still lets
        // the empty menu be displayed.
        if (isProfileLoaded() && !isMe()) {
            if (isUserBlocked()) {
                getMenuInflater().inflate(R.menu.profile_menu_unblock, menu);
            } else {
                getMenuInflater().inflate(R.menu.profile_menu_block, menu);
            }
        }
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Block and unblock share one handler that acts on the current flag: "1" is sent to block
        // and "0" to unblock. processFinish then redraws the menu at once, without waiting for the
        // request.
        switch (item.getItemId()) {
            case R.id.profile_menu_block:
            case R.id.profile_menu_unblock:
                if (!isMe) {
                    if (!isUserBlocked) {
                        new AsyncBlockUser().execute(UserInstance.getInstance().getmUserId(), String.valueOf(mProfile.getUserID()), "1");
                        isUserBlocked = true;
                    } else { // unblock
                        new AsyncBlockUser().execute(UserInstance.getInstance().getmUserId(), String.valueOf(mProfile.getUserID()), "0");
                        isUserBlocked = false;
                    }
                    this.processFinish(isUserBlocked);
                }
                break;
            case R.id.profile_menu_open_chat:
                Intent intent = new Intent(this.getApplicationContext(), PrivateMessageActivity.class);

                // A room id other than -1 is opened instead of the user id. threadType is 3 for
                // anonymous users, 2 for chat photos and left out otherwise; this screen then
                // finishes.
                if (mProfile.getmRoomId() != -1) {
                    intent.putExtra("userID", mProfile.getmRoomId());
                    Utils.Log("openChat", "room " + String.valueOf(mProfile.getmRoomId()));
                } else {
                    intent.putExtra("userID", userID);
                    Utils.Log("openChat", "user " + String.valueOf(mProfile.getmRoomId()));
                }

                intent.putExtra("userName", userName);
                if (isAnonymous) {
                    intent.putExtra("threadType", 3);
                } else {
                    if (isChat) {
                        intent.putExtra("threadType", 2);
                    }
                }
                this.startActivity(intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The profile is reloaded on every resume, not only the first one, and any load still
        // running is cancelled first. When offline, the spinner is hidden and the current views
        // are kept.
        if (Utils.isOnline(this)) {
            mProgressBar.setVisibility(View.VISIBLE);
            if (loadProfile != null) {
                loadProfile.cancel(true);
            }
            loadProfile = new AsyncGetNewProfile(this, new Handler(), this);

            if (userID == -2) {
                loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userID), userName);
            } else {
                loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userID));
            }

        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        // The toolbar is reset to show the back arrow and the user name as subtitle, hiding the
        // title and the toolbar photo.
        mToolbar.setContentInsetsAbsolute(0, 0);

        mToolbarBack.setVisibility(View.VISIBLE);
        mToolbarTitle.setVisibility(View.GONE);
        mToolbarSubtitle.setVisibility(View.VISIBLE);
        mToolbarSubtitle.setText(userName);
        mToolbarUserPhoto.setVisibility(View.GONE);
    }

    @Override
    public void processFinish(boolean isBlocked) {
        isUserBlocked = isBlocked;
        this.invalidateOptionsMenu();
    }

    public boolean isUserBlocked() {
        return isUserBlocked;
    }

    public boolean isProfileLoaded() {
        return profileLoaded;
    }

    public boolean isMe() {
        return isMe;
    }

    @Override
    public int getNetoScreenHeight(int height) {
        int result = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = this.getResources().getDimensionPixelSize(resourceId);
        TypedValue typedValue = new TypedValue();
        if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            int mActionbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            result += mActionbarHeight;
        }

        return height - result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ApplicationProperties.MEMORY_PERMISSIONS_REQUEST:

                boolean permissionsGranted = true;
                // Every entry must be granted; an empty result array counts as a refusal and shows
                // the same message.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionsGranted = false;
                        }
                    }

                    if (permissionsGranted) {
                        Toast.makeText(this, "Thank you. Ellaria is restarting", Toast.LENGTH_LONG).show();
                        // The restart waits 1200 ms, during which the toast is on screen.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                restart();
                            }
                        }, 1200);
                    } else {
                        Toast.makeText(this, "You cannot edit your photos without approving those permissions", Toast
                                .LENGTH_LONG)
                                .show();

                    }


                } else {
                    Toast.makeText(this, "You cannot edit your photos without approving those permissions", Toast
                            .LENGTH_LONG)
                            .show();
                }

                break;
        }
    }

    /**
     * Starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, replaces this activity's intent with an
     * empty one, then kills the process.
     */
    public void restart() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.setIntent(new Intent());
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void processFinish(boolean finished, Bundle result) {

    }
}

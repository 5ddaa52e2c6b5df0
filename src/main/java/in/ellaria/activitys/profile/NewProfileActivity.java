/*
 * Shows one user's profile screen: a collapsing header with a blurred and a round photo, name,
 * follower and following counters, follow and message buttons and, for profiles that are not
 * anonymous, four tabs. onCreate builds the views and reads the intent. onResume then starts an
 * AsyncGetNewProfile load, and its result arrives in onProfileLoaded, which fills the header,
 * decides whether the viewer owns the profile and enables the buttons. Until then profile is null
 * and the buttons stay disabled, since the click handlers read it. The options menu is rebuilt
 * through invalidateOptionsMenu whenever ownership or block state changes, and scrolling the app
 * bar recolours the up arrow and menu icons.
 */
package in.ellaria.activitys.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.activitys.ZoomableActivity;
import in.ellaria.activitys.editProfile.EditProfileActivity2;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.profile.fragments.FollowersProfileFragment;
import in.ellaria.activitys.profile.fragments.FollowingProfileFragment;
import in.ellaria.activitys.profile.fragments.InfoProfileFragment;
import in.ellaria.activitys.profile.fragments.PostsProfileFragment;
import in.ellaria.adapters.TabsPagerAdapter;
import in.ellaria.im.AsyncBlockUser;
import in.ellaria.im.AsyncIsBlocked;
import in.ellaria.model.HandShake;
import in.ellaria.model.UserExtendedProfile;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.network.asyncTaskRequests.AsyncGetNewProfile;
import in.ellaria.utils.AsyncResponse;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 *
 * The activity handles the work with profile data.
 */
public class NewProfileActivity extends BaseActivity implements View.OnClickListener, AsyncResponse, AppBarLayout.OnOffsetChangedListener {

    private static final String TAG = "NewProfileActivity";

    // User instance.
    private UserExtendedProfile profile = null;
    /**
     * Set as soon as any load result arrives, whether or not it succeeded; while it is false
     * onCreateOptionsMenu inflates nothing, so no menu appears before the profile is known.
     */
    private boolean profileLoaded = false;
    // Profile ids and names to loading from server and checking.
    public long userId;
    /**
     * Read from the "userName" extra and falls back to "Veemer"; when userId is -2 it is passed to
     * AsyncGetNewProfile together with the id.
     */
    public String userName;
    // Check is it user, or not, is it loading from sockets chat.
    private boolean isMe = false, isAnonymous = false, isChat = false;
    //check if user is blocked
    private boolean isUserBlocked;

    // Widget.
    private Toolbar toolbar;
    /**
     * Last menu inflated by onCreateOptionsMenu. It stays null until the profile has loaded, which
     * makes onOffsetChanged skip icon recolouring.
     */
    private Menu menu;
    private CollapsingToolbarLayout collapsingToolbarLayout;

    // TabLayout.
    private TabsPagerAdapter tabsPagerAdapter;
    /**
     * Looked up only in setupViewPagerWithTabs, so for a profile opened by name it stays null
     * until onProfileLoaded, and the counter click handlers check for that; tabsPagerAdapter above
     * is also left null for anonymous profiles.
     */
    private ViewPager viewPager;
    /**
     * Found and given the offset listener only when the collapsing layout exists and
     * displayTitle() returns true; otherwise onOffsetChanged is never called.
     */
    private AppBarLayout appBarLayout;

    // Views.
    private SimpleDraweeView ivHeaderUserPhoto;
    /**
     * Round small photo; getHeaderImages gives it the click listener that opens the zoom screen.
     */
    private SimpleDraweeView ivHeaderUserSmallPhoto;
    private Button btnFollow, btnMessage;
    /**
     * Hidden during setup and hidden again in both branches of onProfileLoaded, but
     * setEnabledButtons still toggles it.
     */
    private ImageView btnEdit;
    private TextView tvUsername, followersCounter, followingCounter, tvFollowersTitle, tvFollowingTitle;

    // Sizes of screen for building collapsing toolbar.
    public int screenHeight;
    /**
     * Pixel sizes taken from the display metrics in initView; most view sizes on this screen are
     * fractions of screenWidth.
     */
    public int screenWidth;

    /**
     * Gates the collapsing toolbar styling and the offset listener in setupCollapsingToolbar; here
     * it returns true.
     */
    protected boolean displayTitle() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.out_stay);

        setContentView(R.layout.activity_new_profile);
        initView();
        // Must run before the tab setup below, which depends on the userId and isAnonymous values
        // read here.
        intentHandle();
        // A profile opened by name (-2) gets its tabs once its id is known (onProfileLoaded).
        if (userId != -2)
            setupViewPagerWithTabs();
        // The pager exists only now, so the posts tab is chosen here.
        if (getIntent().getBooleanExtra("posts", false) && tabsPagerAdapter != null)
            viewPager.setCurrentItem(1);

    }

    /**
     * Init the views from layout.
     */
    private void initView() {
        // The screen is measured first because setupToolbar and setupCollapsingToolbar below size
        // their views from screenWidth.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = ViewUtils.getNetoScreenHeight(metrics.heightPixels);
        screenWidth = metrics.widthPixels;

        setupToolbar();
        setupCollapsingToolbar();
        setupUiView();

        LinearLayout llFollowers = (LinearLayout) findViewById(R.id.ll_followers);
        LinearLayout llFollowing = (LinearLayout) findViewById(R.id.ll_following);

        // Moves the counter blocks and the separator to the top of their parent's drawing order,
        // so they draw above overlapping siblings.
        llFollowers.bringToFront();
        llFollowing.bringToFront();
        View sep1 = findViewById(R.id.sep1);
        sep1.bringToFront();

        followersCounter = (TextView) findViewById(R.id.tv_followers);
        followingCounter = (TextView) findViewById(R.id.tv_following);
        followersCounter.setTypeface(ApplicationProperties.fontRobotoLight);
        followingCounter.setTypeface(ApplicationProperties.fontRobotoLight);

        tvFollowersTitle = (TextView) findViewById(R.id.title_followers);
        tvFollowingTitle = (TextView) findViewById(R.id.title_following);
        tvFollowersTitle.setTypeface(ApplicationProperties.fontRobotoLight);
        tvFollowingTitle.setTypeface(ApplicationProperties.fontRobotoLight);

        followersCounter.setOnClickListener(this);
        followingCounter.setOnClickListener(this);
        tvFollowersTitle.setOnClickListener(this);
        tvFollowingTitle.setOnClickListener(this);

        btnFollow = (Button) findViewById(R.id.btn_follow);
        btnMessage = (Button) findViewById(R.id.btn_message);
        // Each action button takes 43% of the screen width; on a 1080 px screen that is (int)
        // 464.4 = 464 px.
        btnFollow.getLayoutParams().width = (int) (screenWidth * 0.43);
        btnMessage.getLayoutParams().width = (int) (screenWidth * 0.43);
        btnFollow.setTypeface(ApplicationProperties.fontRobotoLight);
        btnMessage.setTypeface(ApplicationProperties.fontRobotoLight);
        btnFollow.setOnClickListener(this);
        btnMessage.setOnClickListener(this);


        tvUsername = (TextView) findViewById(R.id.tv_username);
        tvUsername.setTypeface(ApplicationProperties.fontRobotoLight);

        // Buttons stay disabled until onProfileLoaded because their click branches dereference
        // profile, which is null before then.
        setEnabledButtons(false);
    }

    /**
     * Init toolbar and the hidden edit button.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        setSupportActionBar(toolbar);
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Removes the toolbar's start and end content insets so its content reaches the edges.
        toolbar.setContentInsetsAbsolute(0, 0);
        // The navigation icon goes through onBackPressed, so the up arrow is recoloured exactly as
        // on a hardware back press.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnEdit = (ImageView) findViewById(R.id.iv_edit);
        btnEdit.setVisibility(View.GONE);
        // The edit icon is a square 6% of the screen width, for example (int) 64.8 = 64 px on a
        // 1080 px screen.
        btnEdit.getLayoutParams().width = (int) (screenWidth * 0.06);
        btnEdit.getLayoutParams().height = (int) (screenWidth * 0.06);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


    }

    /**
     * Setup collapsing toolbar, adding offset listeners to it to put animation on toolbar, which depends on appBar position.
     */
    private void setupCollapsingToolbar() {
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.profile_collapsing_app_bar);
        if (collapsingToolbarLayout != null && displayTitle()) {
            collapsingToolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.accent));
            collapsingToolbarLayout.setCollapsedTitleTypeface(ApplicationProperties.fontRobotoLight);
            collapsingToolbarLayout.setExpandedTitleTypeface(ApplicationProperties.fontRobotoLight);
            collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar);
            collapsingToolbarLayout.setExpandedTitleGravity(Gravity.CENTER);
            collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.CollapsedAppBar);
            collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.white));
            // The expanded title sits screenWidth / 30 from the top, which is 36 px on a 1080 px
            // screen.
            collapsingToolbarLayout.setExpandedTitleMarginTop(screenWidth / 30);
            // Shown until onProfileLoaded replaces it, which happens only when the profile name is
            // non-empty.
            collapsingToolbarLayout.setTitle("Veemer");
            appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
            appBarLayout.addOnOffsetChangedListener(this);
        }
    }

    /**
     * Recolors the up arrow and the menu icons depending on the app bar position.
     *
     * @param appBarLayout .
     * @param verticalOffset .
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
        // collapses. This branch covers the first 250 px of collapse and uses the primary colour,
        // and further collapse uses the accent colour; for example an offset of -100 lands here
        // and -300 lands in the else branch.
        if (verticalOffset >= -250) {
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_back_material_svg);
            upArrow.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);

            if (menu != null) {
                // For the owner, item 0 is the edit icon. Its drawable is mutated first so the
                // colour filter does not carry over to other users of the same shared drawable
                // state.
                if (isMe) {
                    MenuItem item = menu.getItem(0);
                    Drawable drawable = item.getIcon();
                    drawable.mutate();
                    drawable.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
                } else if (menu.getItem(0) instanceof MenuItem) {
                    setOverflowButtonColor(this, ContextCompat.getColor(this, R.color.primary));
                    invalidateOptionsMenu();
                }
            }

        } else {
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material_svg);
            upArrow.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);

            if (menu != null) {
                if (isMe) {
                    MenuItem item = menu.getItem(0);
                    Drawable drawable = item.getIcon();
                    drawable.mutate();
                    drawable.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
                } else if (menu.getItem(0) instanceof MenuItem) {
                    setOverflowButtonColor(this, getResources().getColor(R.color.accent));
                    invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Tints the toolbar's overflow button, which has no direct handle, by waiting for a global
     * layout and then searching the window for a view whose content description equals the support
     * library's overflow description. The listener runs on each layout until such a view exists,
     * then casts the first match to AppCompatImageView, tints it and removes itself. Each call
     * registers a new listener.
     */
    public static void setOverflowButtonColor(final Activity activity, final int color) {
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) return;
                AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                overflow.setColorFilter(color);
                removeOnGlobalLayoutListener(decorView, this);
            }
        });
    }

    /**
     * removeOnGlobalLayoutListener exists only from API 16 on; older devices need the earlier,
     * differently named method.
     */
    private static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }


    /**
     * THe method is for setuping tabLayout with viewPager and adding pages in adapter.
     */
    private void setupViewPagerWithTabs() {
        // Called from onCreate for an id-based profile, or from onProfileLoaded once the id of a
        // name-based profile is known.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            // Anonymous profiles get no adapter, so the pager stays empty while the tab strip
            // below is still attached to it.
            if (!isAnonymous) {
                tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
                // Other code relies on this page order: onProfileLoaded notifies index 0, the
                // "posts" extra selects 1, and the follower and following counters open 2 and 3.
                tabsPagerAdapter.addFragment(new InfoProfileFragment(), "About");
                tabsPagerAdapter.addFragment(new PostsProfileFragment(), "Posts");
                tabsPagerAdapter.addFragment(new FollowersProfileFragment(), "Followers");
                tabsPagerAdapter.addFragment(new FollowingProfileFragment(), "Following");
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        switch (position) {
                            case 3:
                                break;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                viewPager.setAdapter(tabsPagerAdapter);
            }
            TabLayout tabLayout = (TabLayout) findViewById(R.id.profile_tabs);

            if (tabLayout != null) {
                Utils.changeTabsFont(tabLayout);
                tabLayout.setupWithViewPager(viewPager);
            }

        }
    }

    /**
     * Init the header photo views.
     */
    private void setupUiView() {
        ivHeaderUserPhoto = (SimpleDraweeView) findViewById(R.id.header_big_photo);
        ivHeaderUserSmallPhoto = (SimpleDraweeView) findViewById(R.id.header_small_photo);
    }

    /**
     * Reads the user name, user id and display flags from the intent.
     */
    private void intentHandle() {
        // With no extras, getExtras() returns null. The first catch then sets userName to
        // "Veemer", so the second catch calls finish(). finish() only schedules closing, so
        // onCreate goes on with userId still at its default of 0.
        if (getIntent() != null) {
            try {
                userName = getIntent().getExtras().getString("userName", "Veemer");
            } catch (NullPointerException e) {
                userName = "Veemer";
            }
            try {
                // When extras exist but have no "userID", the id defaults to 1.
                userId = getIntent().getExtras().getLong("userID", 1);
                Utils.Log(TAG, "new tab user id intent");
            } catch (NullPointerException e) {
                if (userName.equals("Veemer")) {
                    finish();
                }
            }
            try {
                // A missing flag reads as false, which is Bundle.getBoolean's default.
                isAnonymous = getIntent().getExtras().getBoolean("isAnonymous");
                isChat = getIntent().getExtras().getBoolean("isChat");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    /**
     * The method is for loading of user default photo in view from server.
     */
    private void getHeaderImages(long smallImageNum, String link) {

        // Anonymous profiles show the shared anonymous photo from HandShake instead of the given
        // link.
        Uri imageBigUri;
        if (isAnonymous)
            imageBigUri = Uri.parse(HandShake.getInstance().getAnonymousPhotoUrl());
        else
            imageBigUri = Uri.parse(link);

        // The blurred background fills the width and half the screen height; the small photo is a
        // square 22% of the width, for example 237 px on a 1080 px screen.
        ImageLoadHelper.loadBlurBigImage(ivHeaderUserPhoto, imageBigUri, screenWidth, (int) (screenHeight * 0.5));
        ImageLoadHelper.loadUriImageWithResize(ivHeaderUserSmallPhoto, imageBigUri, (int) (screenWidth * 0.22), (int) (screenWidth * 0.22));
        // Makes the toolbar transparent so the header photo shows behind it.
        toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
        ivHeaderUserSmallPhoto.bringToFront();
        // The small photo only becomes clickable here, after a successful load has set the images.
        ivHeaderUserSmallPhoto.setOnClickListener(this);
    }


    /**
     * Starts a new profile request on every resume, so the screen refreshes when the user returns
     * from another activity, and cancels any request still running first. Nothing is requested
     * while offline, so the buttons then stay disabled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Utils.isOnline(this)) {
            if (loadProfile != null) {
                loadProfile.cancel(true);
            }
            loadProfile = new AsyncGetNewProfile(this, new Handler(), this);
            // After a name-based load, onProfileLoaded replaces -2 with the real id, so later
            // resumes request by id only.
            if (userId == -2)
                loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userId), userName);
            else
                loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userId));
        }
    }

    /**
     * The method contains click listeners for all views in activity.
     *
     * @param v Views, which listened.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_small_photo:
                // Uses the anonymous photo URL for anonymous profiles; nothing opens when the link
                // is null or empty.
                Intent intent1 = new Intent(getApplicationContext(), ZoomableActivity.class);
                String photoLink;
                if (isAnonymous)
                    photoLink = HandShake.getInstance().getAnonymousPhotoUrl();
                else
                    photoLink = profile.getPhotoLink();

                if (photoLink != null && !photoLink.equals("")) {
                    intent1.putExtra("imageLink", photoLink);
                    startActivity(intent1);
                }
                break;

            case R.id.btn_follow:
                // The request sends "1" to unfollow and "2" to follow. The local flag flips right
                // away without waiting for the result, and setupFollowButton relabels the button
                // from that flag.
                if (profile.isFollowedByMe()) {

                    new AsyncFollow(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(profile.getUserID()), "" + 1);
                    Utils.Log("unfollow", "user " + String.valueOf(profile.getUserID()));
                    profile.setFollowedByMe(false);
                } else {

                    new AsyncFollow(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(profile.getUserID()), "" + 2);
                    Utils.Log("follow", "user " + String.valueOf(profile.getUserID()));
                    profile.setFollowedByMe(true);
                }
                setupFollowButton();
                break;

            case R.id.btn_message:
                Intent intent = new Intent(getApplicationContext(), PrivateMessageActivity.class);
                intent.putExtra("userID", profile.getUserID());
                intent.putExtra("userName", profile.getUserName());

                // Anonymous takes precedence over chat, and a plain profile sends no threadType at
                // all.
                if (isAnonymous) {
                    intent.putExtra("threadType", 3);
                } else if (isChat) {
                    // A chat room's profile opens the room's thread, type 2.
                    intent.putExtra("threadType", 2);
                }
                startActivity(intent);

                FbEvents.openChat("PROFILE");
                break;



            // The counters and their titles jump to tab 2 (followers) or tab 3 (following);
            // viewPager is null until the tabs exist.
            case R.id.tv_followers:
                if (viewPager != null) viewPager.setCurrentItem(2);
                break;
            case R.id.title_followers:
                if (viewPager != null) viewPager.setCurrentItem(2);
                break;

            case R.id.tv_following:
                if (viewPager != null) viewPager.setCurrentItem(3);
                break;
            case R.id.title_following:
                if (viewPager != null) viewPager.setCurrentItem(3);
                break;
        }
    }

    /**
     * Method, which contains logic for view options menu
     * Show edit option if profile of user is a user who open the activity
     * otherwise show block or unblock option
     *
     * @param menu callback menu
     * @return always true
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Until some load result has arrived, nothing is inflated and the menu field stays null.
        // After that, the owner gets the edit menu and everyone else gets the block or unblock
        // menu, chosen by isUserBlocked.
        if (profileLoaded) {
            if (isMe()) {
                getMenuInflater().inflate(R.menu.new_profile_edit, menu);
            } else {
                if (isUserBlocked()) {
                    getMenuInflater().inflate(R.menu.new_profile_unblock, menu);

                } else {
                    getMenuInflater().inflate(R.menu.new_profile_block, menu);

                }
            }
            // Kept so onOffsetChanged can recolour item 0 of whichever menu was inflated last.
            this.menu = menu;
        }
        return true;
    }

    /**
     * Click listener, which catch click on edit, block and unblock menu items in activity.
     *
     * @param item Selected menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Both items share one handler, which toggles from the current flag rather than from
            // the tapped item: "1" blocks and "0" unblocks. The flag flips locally, and
            // processFinish then rebuilds the menu so block and unblock swap.
            case R.id.profile_menu_block:
            case R.id.profile_menu_unblock:
                if (!isMe) {
                    if (!isUserBlocked) {
                        new AsyncBlockUser().execute(UserInstance.getInstance().getmUserId(), String.valueOf(profile.getUserID()), "1");
                        isUserBlocked = true;
                    } else {
                        new AsyncBlockUser().execute(UserInstance.getInstance().getmUserId(), String.valueOf(profile.getUserID()), "0");
                        isUserBlocked = false;
                    }
                    processFinish(isUserBlocked);
                }
                break;
            case R.id.profile_menu_edit:
                openEditActivity();
                FbEvents.eventWithoutParams("EDIT_PROFILE");
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Open activity edit profile, sending to it old user data.
     */
    public void openEditActivity() {
        // Sends the current profile fields as extras. profile is non-null here because the edit
        // item only exists once a load has succeeded and marked the viewer as owner.
        Intent in1 = new Intent(this, EditProfileActivity2.class);
        in1.putExtra("userId", profile.getUserID());
        in1.putExtra("userName", profile.getUserName());
        in1.putExtra("anonName", profile.getAnonNickName());
        in1.putExtra("name", profile.getName());
        in1.putExtra("aboutMe", profile.getLine());
        in1.putExtra("photoLink", profile.getPhotoLink());
        in1.putExtra("hashtags", profile.getHashtags());
        startActivity(in1);
    }

    /**
     * Method, which called when profile got from server.
     *
     * @param result  state of loading profile.
     * @param profile loaded profile if loading was successfull.
     */
    public void onProfileLoaded(int result, UserExtendedProfile profile) {
        // Set before any branch so later menu rebuilds inflate a menu. A result of 1 means
        // success, 2 shows a not-found toast, and any other value just closes the screen.
        profileLoaded = true;
        if (result == 1) {
            this.profile = profile;

            RelativeLayout navHeader = (RelativeLayout) findViewById(R.id.nav_header_bottom);
            navHeader.setBackgroundColor(Color.parseColor("#96000000"));

            getHeaderImages(profile.getUserID(), profile.getPhotoLink());

            if (profile.getName() != null && !profile.getName().equals(""))
                collapsingToolbarLayout.setTitle(profile.getName());

            if (profile.getUserName() != null && !profile.getUserName().equals("")) {
                tvUsername.setText("@" + profile.getUserName());
            }

            try {
                // Only the info tab at index 0 is notified directly. tabsPagerAdapter is null at
                // this point for anonymous profiles and for name-based profiles, whose tabs are
                // built further down.
                if (tabsPagerAdapter != null && tabsPagerAdapter.getItem(0) instanceof InfoProfileFragment) {
                    ((InfoProfileFragment) tabsPagerAdapter.getItem(0)).onProfileLoaded();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Anonymous profiles show zero counts instead of the values from the server.
            if (isAnonymous) {
                followersCounter.setText("0");
                followingCounter.setText("0");
            } else {
                setCounter(profile.getFollowingCounter(), followingCounter);
                setCounter(profile.getFollowersCount(), followersCounter);
            }


            if (userId == -2) {
                userId = profile.getUserID();
                setupViewPagerWithTabs();
                // Crops the big header image around its top centre (x 0.5, y 0.0).
                ivHeaderUserPhoto.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.0f));
                // Utils decides this per user id. Both branches set the big photo from the chat or
                // profile base URL plus the id, replacing the blurred image set by getHeaderImages
                // above. The saved date records the reload for this id.
                if (Utils.shouldUpdateProfilePhoto(this, userId)) {

                    ImagePipeline imagePipeline = Fresco.getImagePipeline();

                    // Reload the profile photo, dropping the cached copy.
                    Uri uri;
                    if (isChat)
                        uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + userId);
                    else
                        uri = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userId);

                    imagePipeline.evictFromCache(uri);
                    ivHeaderUserPhoto.setImageURI(uri);

                    Utils.saveUpdateProfilePhotoDate(this, userId, new Date().getTime());
                } else {

                    Uri uri;
                    if (isChat)
                        uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + userId);
                    else
                        uri = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userId);
                    ivHeaderUserPhoto.setImageURI(uri);

                }
            }
            // Ownership is decided by comparing the loaded id with the signed-in UserInstance. The
            // owner's menu is rebuilt at once, since profileLoaded is now true.
            if (profile.getUserID() == UserInstance.getInstance().getmUserIdLong()) {
                isMe = true;
                invalidateOptionsMenu();
                btnEdit.setVisibility(View.GONE);
                btnFollow.setVisibility(View.GONE);
                btnMessage.setVisibility(View.GONE);
                tvUsername.setPadding(0, 0, 0, 50);
                FbEvents.openProfile("MY_PROFILE");
            } else {
                isMe = false;
                btnEdit.setVisibility(View.GONE);

                // Follow shows only for profiles that are not anonymous and whose profile allows
                // it; message shows for every other user.
                if (!isAnonymous && profile.shouldShowFollowButton()) btnFollow.setVisibility(View.VISIBLE);
                else btnFollow.setVisibility(View.GONE);
                btnMessage.setVisibility(View.VISIBLE);

                // The block check below is started with this activity as its AsyncResponse.
                // isUserBlocked drives onCreateOptionsMenu, and processFinish rebuilds the menu.
                FbEvents.openProfile("ANOTHER_USER_PROFILE");
                //need fo menu edit update
                new AsyncIsBlocked(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.getInstance().getmUserId(), String.valueOf(profile.getUserID()));

                // The label is only set when the button may show; the visibility test repeats the
                // rule applied above.
                if (profile.shouldShowFollowButton()) {
                    if (!isAnonymous) btnFollow.setVisibility(View.VISIBLE);
                    setupFollowButton();
                }
            }
            // Buttons are enabled only on success; on failure the activity closes instead.
            setEnabledButtons(true);
        } else {
            if (result == 2)
                Toast.makeText(getApplicationContext(), "User does not exist", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Init type of button follow (show user follows by me or not)
     */
    private void setupFollowButton() {
        // Only relabels the button; the click handler has already flipped the flag before calling
        // this.
        if (profile.isFollowedByMe()) {
            btnFollow.setText("FOLLOWING");
        } else {
            btnFollow.setText("FOLLOW");
        }
    }

    /**
     * Parses the count. Zero, negative or non-numeric values leave the view's text and visibility
     * as they were. A positive value is shown as is, and the view becomes clickable unless
     * getIsUserAnon() returns 1. From 1000 up, the value is shortened to thousands with one
     * truncated decimal: "1234" becomes 12 hundreds and shows "1.2K", "12345" shows "12.3K",
     * "2000" gives 20 with 20 % 10 = 0 and so shows "2K", and "999" stays "999".
     */
    public void setCounter(String counterStr, TextView counterView) {
        int counter;
        try {
            counter = Integer.parseInt(counterStr);
            if (counter > 0) {
                counterView.setText("" + counterStr);
                counterView.setVisibility(View.VISIBLE);
                if (profile.getIsUserAnon() != 1)
                    counterView.setOnClickListener(this);
            }
            if (counter >= 1000) {
                counter = counter / 100;
                if (counter % 10 >= 1) {
                    counterView.setText((counter / 10) + "." + counter % 10 + "K");
                } else {
                    counterView.setText((counter / 10) + "K");
                }
            }
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Stores the block state, which comes both from the menu toggle in onOptionsItemSelected and
     * through the AsyncResponse interface; the menu rebuild then swaps between block and unblock.
     */
    @Override
    public void processFinish(boolean isUserBlocked) {
        this.isUserBlocked = isUserBlocked;
        invalidateOptionsMenu(); // will trigger onCreateOptionsMenu() called again
    }

    @Override
    public void processFinish(boolean finished, Bundle result) {

    }

    /**
     * The counter number views are not toggled here; their clicks only switch tabs and do not read
     * profile.
     */
    private void setEnabledButtons(boolean isEnabled) {
        btnEdit.setEnabled(isEnabled);
        btnFollow.setEnabled(isEnabled);
        btnMessage.setEnabled(isEnabled);
        tvFollowersTitle.setEnabled(isEnabled);
        tvFollowingTitle.setEnabled(isEnabled);
        ivHeaderUserSmallPhoto.setEnabled(isEnabled);
    }

    /**
     * Resets the up arrow to the accent colour before the normal back handling; a missing action
     * bar is caught.
     */
    @Override
    public void onBackPressed() {
        try {
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material_svg);
            upArrow.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Applies the same reset as onBackPressed, but catches any RuntimeException instead of only
     * null pointers.
     */
    @Override
    protected void onStop() {
        try {
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material_svg);
            upArrow.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }


        super.onStop();
    }

    public boolean isUserBlocked() {
        return isUserBlocked;
    }

    public boolean isMe() {
        return isMe;
    }

    /**
     * Returns the current userId, which is still -2 until a name-based profile has loaded.
     */
    public long getUserId_2() {
        return userId;
    }

    /**
     * Null until the first successful load, so callers must handle null.
     */
    public UserExtendedProfile getProfile() {
        return profile;
    }

    /**
     * The current profile request, kept so onResume can cancel it before starting another.
     */
    private AsyncGetNewProfile loadProfile;
}

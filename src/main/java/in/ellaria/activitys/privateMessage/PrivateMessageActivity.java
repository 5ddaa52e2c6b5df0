package in.ellaria.activitys.privateMessage;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.model.Game;
import in.ellaria.model.HandShake;
import in.ellaria.model.UserExtendedProfile;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.asyncTaskRequests.AsyncGetNewProfile;
import in.ellaria.network.volleyRequests.GameRequests;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

/**
 * The chat screen. It hosts PrivateMessageFragment with the extras it was started with (userID,
 * userName, threadID, threadType, quote), owns the toolbar with the peer's name and photo, and
 * loads the peer's profile for the room admin name.
 */
public class PrivateMessageActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = "privateMessageFragment";

    /**
     * Read by the fragment while it builds its views, so it is set before the fragment is added.
     */
    public int mScreenWidth;

    private PrivateMessageFragment mFragment;
    private CoordinatorLayout mCoordinatorLayout;
    private Toolbar mToolbar;
    private TextView mToolbarSubtitle;
    private SimpleDraweeView mToolbarUserPhoto;
    private long userId;
    private String userName;
    private int threadType;
    private String roomAdminName = "";
    private AsyncGetNewProfile loadProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.out_stay);
        setContentView(R.layout.activity_private_message);

        mScreenWidth = getScreenWidthPx();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getLong("userID", 1);
            userName = extras.getString("userName", "Veemer");
            threadType = extras.getInt("threadType", -1);
        } else {
            userId = 1;
            userName = "Veemer";
            threadType = -1;
        }

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            mToolbar.setContentInsetsAbsolute(0, 0);
        } catch (NullPointerException | NoClassDefFoundError e) {
            e.printStackTrace();
        }

        mToolbarSubtitle = (TextView) findViewById(R.id.toolbar_subtitle);
        mToolbarSubtitle.setTypeface(ApplicationProperties.fontRobotoMedium);
        mToolbarUserPhoto = (SimpleDraweeView) findViewById(R.id.toolbar_profile_photo);
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment != null)
                    mFragment.onBackPress(false);
                else
                    moveBack();
            }
        });

        if (threadType == 3)
            setUserName("Anonymous");
        else
            setUserName(userName);
        setToolbarPhoto();

        if (savedInstanceState == null) {
            mFragment = new PrivateMessageFragment();
            mFragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragments_container, mFragment, FRAGMENT_TAG)
                    .commit();
            // Play on a game's invite: the peer made the game, this user joins it.
            if (getIntent().getBooleanExtra("startGame", false)) {
                Game game = (Game) getIntent().getSerializableExtra("game");
                new GameRequests(this, true).startGameRequest(String.valueOf(userId), "0", game.getGameId(), game.getGameName());
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (fragment instanceof PrivateMessageFragment)
                mFragment = (PrivateMessageFragment) fragment;
        }

        // The fragment handles taps on the peer's name and photo (it opens the profile).
        if (mFragment != null) {
            mToolbarSubtitle.setOnClickListener(mFragment);
            mToolbarUserPhoto.setOnClickListener(mFragment);
        }

        // The peer's profile gives the room admin name that the message adapter highlights.
        if (Utils.isOnline(this)) {
            loadProfile = new AsyncGetNewProfile(this, new Handler(), this);
            loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userId));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // EllariaService opens no floating window for the chat that is on screen.
        Utils.saveLongToSettings(this, ApplicationProperties.CURRENT_OPEN_CHAT, userId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.saveLongToSettings(this, ApplicationProperties.CURRENT_OPEN_CHAT, -1);
    }

    @Override
    protected void onDestroy() {
        if (loadProfile != null)
            loadProfile.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_private_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_pm_open_profile:
            case R.id.menu_pm_fb_share:
            case R.id.menu_pm_promote:
                if (mFragment != null)
                    mFragment.onMenuItemSelected(item.getItemId());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The fragment decides what back closes first: the sticker shelf, the camera, then the
        // screen.
        if (mFragment != null)
            mFragment.onBackPress(true);
        else
            moveBack();
    }

    /**
     * Closes the chat with the slide-out animation.
     */
    public void moveBack() {
        isBackPressed = true;
        finish();
        overridePendingTransition(R.anim.slide_in_left_exit, R.anim.slide_in_right_exit);
    }

    public void setUserName(String name) {
        if (name == null)
            return;
        mToolbarSubtitle.setText(name);
    }

    public void setThreadType(int type) {
        if (threadType != type) {
            threadType = type;
            setToolbarPhoto();
        }
    }

    public String getRoomAdminName() {
        return roomAdminName;
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return mCoordinatorLayout;
    }

    /**
     * Hides the peer's name and photo while the fragment takes a shareable screenshot, and brings
     * them back afterwards.
     */
    public void preScreenShot(boolean hideIdentity) {
        if (hideIdentity) {
            mToolbarSubtitle.setVisibility(View.INVISIBLE);
            mToolbarUserPhoto.setVisibility(View.INVISIBLE);
        } else {
            mToolbarSubtitle.setVisibility(View.VISIBLE);
            mToolbarUserPhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by AsyncGetNewProfile with the peer's profile (result 1 means loaded).
     */
    public void onProfileLoded(int result, UserExtendedProfile profile) {
        if (result == AsyncGetNewProfile.PROFILE_LOADED && profile != null && profile.getRoomAdminName() != null) {
            roomAdminName = profile.getRoomAdminName();
        }
    }

    private void setToolbarPhoto() {
        Uri uri;
        if (threadType == 3) {
            // The anonymous photo link comes with the handshake; before it the placeholder shows.
            String anonymousPhotoUrl = HandShake.getInstance().getAnonymousPhotoUrl();
            uri = anonymousPhotoUrl != null ? Uri.parse(anonymousPhotoUrl) : null;
        } else if (threadType == 2) {
            uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + userId);
        } else {
            uri = Uri.parse(Utils.readPhotoLink(String.valueOf(userId), ApplicationProperties.ProfilePhotoUrlHQ + userId));
        }
        mToolbarUserPhoto.setImageURI(uri);
    }
}

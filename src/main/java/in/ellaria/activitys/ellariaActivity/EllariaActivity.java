/*
 * Runs the app's main screen. It shows a tabbed feed pager and a side drawer with the user's
 * profile header and private message threads, and it acts on extras and shared content that arrive
 * by intent. onCreate builds the views, starts EllariaService and loads threads. Each onResume
 * first checks crash and exit flags, then consumes one-shot intent extras, binds the service,
 * registers a permission-guarded receiver and starts a once-a-minute message poll; onPause drops
 * the receiver and the binding. Thread loads run on a database executor and return through
 * usersThreadsLoaded, which refills pms, toggles the empty-list tip and updates the unread marker
 * on the navigation icon. Shared text, shared images and gallery picks are handed to
 * SendContentActivity.
 */
package in.ellaria.activitys.ellariaActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.ab.ABTest;
import in.ellaria.ab.ABTestCallback;
import in.ellaria.GcmIntentService;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.activitys.CameraActivity;
import in.ellaria.activitys.LoginActivity;
import in.ellaria.activitys.MainActivity;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.activitys.SettingsActivity;
import in.ellaria.activitys.SmsActivity;
import in.ellaria.activitys.activityies.ActivitiesActivity;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.activitys.ellariaActivity.fragments.MainFeedFragment;
import in.ellaria.activitys.ellariaActivity.privateMessageAdapter.PrivateMessageAdapter;
import in.ellaria.adapters.EllariaSectionsPagerAdapter;
import in.ellaria.database.DB_DeleteOldMessges;
import in.ellaria.database.DB_LoadUserThreads;
import in.ellaria.database.DatabaseManager;
import in.ellaria.database.LoadUserThreadsCallback;
import in.ellaria.model.Game;
import in.ellaria.model.HandShake;
import in.ellaria.model.UserThread;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.VolleySingelton;
import in.ellaria.network.asyncTaskRequests.AsyncUpdateUserInfo;
import in.ellaria.network.volleyRequests.AskRequests;
import in.ellaria.services.EllariaService;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.RateMeMaybe;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;
import in.ellaria.utils.tips.TipsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Main screen: a tabbed pager, a drawer listing private message threads, and a connection to
 * EllariaService bound while resumed.
 */
public class EllariaActivity extends BaseActivity implements ServiceConnection, LoadUserThreadsCallback {

    /**
     * Request code for CameraActivity, started from onResume when the openTakePicture extra is set
     * and the camera permissions are held.
     */
    public static final int VEEM_CREATOR = 113;
    public static final int EXPLORE = 115;
    /**
     * Request code whose RESULT_OK reply carries a content Uri in data.getData(); onActivityResult
     * re-encodes that picture as a JPEG and hands it to SendContentActivity with fromAnotherApp
     * false.
     */
    public static final int PICK_FROM_FILE = 33;

    @SuppressLint("StaticFieldLeak")
    public static EllariaActivity instance;
    /**
     * Set true at the start of onResume and false in onPause and onDestroy, so it reads true only
     * while this screen is resumed.
     */
    public static boolean onForeground = false;
    static final String TAG = "EllariaActivity";
    public ProgressDialog dialog;
    public EllariaSectionsPagerAdapter mSectionsPagerAdapter;
    public ViewPager viewPager;
    public CallbackManager mFacebookCallback;
    public TextView tvTip;
    public Button btnAction;
    /**
     * Starts at 0 and follows every page change reported through onPageSelected.
     */
    public int currentTab;
    /**
     * Drawer thread list, replaced as a whole by usersThreadsLoaded; setupEmptyList reads it to
     * decide whether the empty-state tip shows.
     */
    public List<UserThread> pms;
    /**
     * Created once in onCreate, then registered on each full onResume and unregistered in onPause,
     * so broadcasts reach it only while the screen is resumed.
     */
    private BroadcastReceiver receiver;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private PrivateMessageAdapter adapter;
    /**
     * Set by startSignUp; once true, the minute poll keeps rescheduling itself but stops asking
     * for messages.
     */
    private boolean isSignup;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Both are filled by onServiceConnected and cleared on disconnect; service is also nulled in
     * onPause, after which message fetches fall back to the application object.
     */
    private EllariaService.LocalBinder binder;
    private EllariaService service;
    /**
     * Counts back presses made on page 0 with the drawer closed; onBackPressed exits once the
     * count passes 1.
     */
    private int backPressCounter;
    /**
     * Main-thread handler shared by the poll, the back-press reset, the delayed shares and the
     * delayed restarts, so onDestroy can clear all of them at once.
     */
    private Handler mHandler;
    private SimpleDraweeView navUserCircle, navUserBg;
    private TextView navUserName;
    private TextView navUserLine;
    /**
     * Limits FbEvents.deviceInfo to the first full onResume of each activity instance.
     */
    private boolean deviceInfoSent = false;
    /**
     * Posted four seconds after each counted back press, so two presses more than four seconds
     * apart are each treated as a first press.
     */
    Runnable backPress = new Runnable() {
        @Override
        public void run() {
            backPressCounter = 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ellaria_material);

        // Stores the display height minus the status bar and action bar, as computed by
        // getNetoScreenHeight, for later sizing through getScreenHeightPx.
        setScreenHeightPx(getNetoScreenHeight(displayMetrics.heightPixels));

        Utils.Log(TAG, "onCreate");

        // Toolbar, pager and tabs must exist before the rest of setup, because setupEmptyList,
        // onBackPressed and onResume all read viewPager and tabLayout.
        setupViews();

        mHandler = new Handler();
        // Started with startService as well as bound later, so the service keeps running when
        // onPause unbinds it.
        final Intent i = new Intent(getApplicationContext(), EllariaService.class);
        getApplicationContext().startService(i);

        // The start-tab test, asked once (its value is kept): leaving or a first chat then reports it.
        ABTest.with().TestWithInt("START_APP_TAB_VER_4340", 0, true, new ABTestCallback.IntegerResult() {
            @Override
            public void result(boolean isSuccessful, Error e, int result) {
                // The callback ignores isSuccessful and the error: it stores whatever result it
                // receives and always marks AB_IS_ACTIVATED_TAB true.
                Utils.saveIntToSettings(ApplicationProperties.AB_START_TAB, result);
                Utils.saveBooleanToSettings(ApplicationProperties.AB_IS_ACTIVATED_TAB, true);
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        tvTip = (TextView) findViewById(R.id.tv_tip);
        tvTip.setTypeface(ApplicationProperties.fontRobotoLight);

        btnAction = (Button) findViewById(R.id.btn_action);
        btnAction.setTypeface(ApplicationProperties.fontRobotoMedium);


        View navHeader = navigationView.inflateHeaderView(R.layout.material_nav_header);
        navUserBg = (SimpleDraweeView) navHeader.findViewById(R.id.nav_header_user_image_bg);
        navUserCircle = (SimpleDraweeView) navHeader.findViewById(R.id.nav_header_avatar);
        navUserName = (TextView) navHeader.findViewById(R.id.nav_header_name);
        navUserLine = (TextView) navHeader.findViewById(R.id.nav_header_line);
        navUserName.setTypeface(ApplicationProperties.fontRobotoLight);
        navUserLine.setTypeface(ApplicationProperties.fontRobotoLight);
        LinearLayout llfilter = (LinearLayout) navHeader.findViewById(R.id.ll_filter);
        final ImageView btnSettings = (ImageView) navHeader.findViewById(R.id.iv_settings);
        Button btnSms = (Button) navHeader.findViewById(R.id.btn_sms);
        // The handshake decides whether the drawer header offers the anonymous SMS button; when
        // the button is hidden it gets no click listener.
        if (HandShake.getInstance().showAnonymousSMS()) {
            btnSms.setVisibility(View.VISIBLE);
            btnSms.setTypeface(ApplicationProperties.fontRobotoMedium);
            btnSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAnonymousSMSActivity();
                }
            });
        } else {
            btnSms.setVisibility(View.GONE);
        }


        // Raises these header children in z-order above the blurred background image that shares
        // the header.
        llfilter.bringToFront();
        navUserCircle.bringToFront();
        navHeader.findViewById(R.id.nav_header_text).bringToFront();
        btnSettings.bringToFront();
        TextView tvPmTitle = (TextView) findViewById(R.id.tv_pm_title);
        tvPmTitle.setTypeface(ApplicationProperties.fontRobotoLight);


        // The settings icon side is 7.5 percent of the screen width, truncated to int; a 1080 px
        // wide screen gives 81 px.
        btnSettings.getLayoutParams().height = (int) (getScreenWidthPx() * 0.075);
        btnSettings.getLayoutParams().width = (int) (getScreenWidthPx() * 0.075);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settings = new Intent(EllariaActivity.this, SettingsActivity.class);
                startActivity(settings);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // pms starts empty so setupEmptyList and usersThreadsLoaded can work on it before the
        // first database load returns.
        pms = new ArrayList<>();

        recyclerView.setLayoutManager(new LinearLayoutManager(EllariaApplication.getAppContext()));
        adapter = new PrivateMessageAdapter(recyclerView, EllariaActivity.this);

        RelativeLayout rlMessages = (RelativeLayout) findViewById(R.id.rl_messages);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rlMessages.getLayoutParams();
        // The top margin equals the header image height, so the thread list in the drawer starts
        // just below the profile header instead of underneath it.
        params.setMargins(0, navUserBg.getLayoutParams().height, 0, 0);
        rlMessages.setLayoutParams(params);

        recyclerView.setAdapter(adapter);
        // Asynchronous: the threads appear only when usersThreadsLoaded runs, and onResume
        // requests them again.
        loadPrivateMessages();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each action is tested by its own if, not else-if; since every branch names a
                // different action, at most one matches a given broadcast.
                if (intent.getAction().equals("in.ellaria.PROFILE_LOADED")) {
                    supportInvalidateOptionsMenu();
                    setupNavHeader();
                    Utils.Log(TAG, "Ellaria profile loaded");
                }
                // Threads are reloaded only when the broadcast says private messages exist; a
                // missing extra counts as false and the list stays as it is.
                if (intent.getAction().equals("in.ellaria.NEW_MESSAGES_ARRIVED") && intent.hasExtra("privateExist")
                        && intent.getBooleanExtra("privateExist", false))
                    loadPrivateMessages();

                if (intent.getAction().equals("in.ellaria.updating_database_start")) {
                    // An indeterminate, non-cancelable dialog kept in the dialog field, so the
                    // ended and failed broadcasts can dismiss it.
                    dialog = ProgressDialog.show(EllariaActivity.this, "Ellaria is Upgrading",
                            "Please wait\nIt can take several minutes", true, false);
                }

                if (intent.getAction().equals("in.ellaria.updating_database_ended")) {
                    if (dialog != null)
                        dialog.dismiss();
                }

                if (intent.getAction().equals("in.ellaria.updating_database_failed")) {
                    if (dialog != null)
                        dialog.dismiss();
                    Toast.makeText(EllariaActivity.this, "Ellaria is restarting", Toast.LENGTH_LONG).show();
                    // Waits one second so the toast can appear before restart kills the process.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restart();
                        }
                    }, 1000);
                }

                // Rebuilding the options menu makes onCreateOptionsMenu read activity_notification
                // again and choose the activities icon.
                if (intent.getAction().equals("in.ellaria.NEW_ACTIVITY_NOTIF")) {
                    invalidateOptionsMenu();
                }
                if (intent.getAction().equals("in.ellaria.NEW_MESSAGE_NOTIF")) {
                    // Only the navigation icon depends on new_message_notification, so
                    // updateMenuIcon is enough here.
                    updateMenuIcon();
                }
            }
        };

        initRateMeDialog();
        updateUserInfo();

        // onActivityResult passes every result to this manager, so it must exist before any
        // Facebook dialog is opened, for example the invite popup in onResume.
        mFacebookCallback = CallbackManager.Factory.create();

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the drawer counts as seeing the new messages: the flag is cleared and
                // the navigation icon drops its unread marker.
                Utils.saveBooleanToSettings(EllariaActivity.this, "new_message_notification", false);
                EllariaActivity.this.updateMenuIcon();
                FbEvents.eventWithoutParams("OPEN_PM_SLIDER");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    private void setupViews(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A NullPointerException or NoClassDefFoundError from action bar setup is only logged; the
        // toolbar setup below still runs.
        try {
            setSupportActionBar(toolbar);

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayShowTitleEnabled(false);
                ab.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp_svg);
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }
        } catch (NullPointerException | NoClassDefFoundError e1) {
            e1.printStackTrace();
        }
        // Raw pixel values, not dp: a 16 px start inset and a 0 px end inset.
        toolbar.setContentInsetsAbsolute(16, 0);
        toolbar.setTitle("Ellaria");
        toolbar.setTitleTextColor(ContextCompat.getColor(EllariaActivity.this, R.color.accent));
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the toolbar jumps back to the first page; the catch covers a layout
                // without a pager.
                try {
                    viewPager.setCurrentItem(0);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);

        mSectionsPagerAdapter = new EllariaSectionsPagerAdapter(getSupportFragmentManager(), this);
        mSectionsPagerAdapter.notifyDataSetChanged();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            viewPager.setAdapter(mSectionsPagerAdapter);
            // Keeps up to three pages on each side of the current one alive, so switching tabs
            // does not recreate their fragments.
            viewPager.setOffscreenPageLimit(3);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Page 1 is resumed each time it is selected. Any other page stops it and
                    // cancels queued requests tagged getOnlineUsersRequest, so they do not keep
                    // loading off screen. Reaching page 0 also hides the keyboard.
                    viewPager.setCurrentItem(position);
                    currentTab = position;

                    if (position == 0) hideKeyboard();
                    if (position == 1) {
                        Utils.Log(TAG, "getUsersOnline: 1");
                        mSectionsPagerAdapter.getItem(1).onResume();
                    } else {
                        Utils.Log(TAG, "getUsersOnline: 0 or 2");
                        mSectionsPagerAdapter.getItem(1).onStop();
                        VolleySingelton.getInstance(EllariaApplication.getAppContext()).getRequestQueue().cancelAll("getOnlineUsersRequest");
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            viewPager.setCurrentItem(0);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs take their titles from the pager adapter and follow swipes; the font change comes
        // after, once the tab views exist.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(EllariaActivity.this, R.color.accent));
        Utils.changeTabsFont(tabLayout);
    }

    @SuppressLint("SetTextI18n")
    private void setupNavHeader(){
        // Any NullPointerException is logged and leaves the header as it was; PROFILE_LOADED
        // broadcasts and each full onResume call this method again.
        try {
            String url = UserInstance.getInstance().getPhotoLink();
            Uri uri = Uri.parse(url);
            // The blurred background is sized to the full screen width and half the stored usable
            // height. The avatar is a square 22 percent of the width, so 1080 px gives 237 px
            // after truncation.
            ImageLoadHelper.loadBlurBigImage(navUserBg, uri, getScreenWidthPx(), (int) (getScreenHeightPx() * 0.5));
            ImageLoadHelper.loadLinkImageWithResize(navUserCircle, url, (int) (getScreenWidthPx() * 0.22), (int) (getScreenWidthPx() * 0.22));
            navUserName.setText(UserInstance.getInstance().getPreferredName());
            navUserLine.setText("@" + UserInstance.getInstance().getmUsername());

            // One listener opens the user's own profile from the name, the username line or the
            // avatar.
            View.OnClickListener navListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionHelper.openProfile(EllariaActivity.this,
                            UserInstance.getInstance().getmUserIdLong(), UserInstance.getInstance().getmUsername());
                }
            };

            navUserName.setOnClickListener(navListener);
            navUserLine.setOnClickListener(navListener);
            navUserCircle.setOnClickListener(navListener);
        } catch (NullPointerException e){e.printStackTrace();}
    }

    public void loadPrivateMessages() {
        // The task runs on the serial database executor, so it waits behind other queued database
        // work. This activity is passed as the LoadUserThreadsCallback and receives the rows in
        // usersThreadsLoaded.
        DB_LoadUserThreads asyncLoadPMs = new DB_LoadUserThreads(this, EllariaActivity.this, true, 40, false);
        asyncLoadPMs.executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_fragment_menu, menu);
        // The highlighted activities icon shows while activity_notification is true; choosing the
        // activities item clears that flag.
        if (Utils.readBooleanFromSettings(this, "activity_notification", false))
            menu.findItem(R.id.main_menu_activities).setIcon(R.drawable.ic_activities_24dp_svg_on);
        else menu.findItem(R.id.main_menu_activities).setIcon(R.drawable.ic_activities_24dp_svg);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Utils.playClick(this);
        // A click sound plays for any item, and true is returned even for ids not matched below,
        // so no item reaches the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.main_menu_screenshot:
                // Nothing happens unless hasExternalMemoryPermissions passes. The explanatory
                // dialog keeps appearing until its button is pressed, because the flag is saved
                // only from that button.
                if (Utils.hasExternalMemoryPermissions(this, 2)) {
                    FbEvents.screenshot("FEED");
                    if (!Utils.readBooleanFromSettings("SCREENSHOT_DIALOG_FEED_SHOWED", false)) {
                        ViewUtils.getSimpleAlertDialog(EllariaActivity.this, "You just took a shareable screenshot of the feed.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Utils.saveBooleanToSettings("SCREENSHOT_DIALOG_FEED_SHOWED", true);
                                shareScreenshot();
                            }
                        }).show();
                    } else shareScreenshot();
                }
                break;
            case R.id.main_menu_search:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                FbEvents.eventWithoutParams("CLICKED_SEARCH");
                startActivity(searchIntent);

                Utils.Log(TAG, "local- H: " + HandShake.getInstance().getCountryIso());
                Utils.Log(TAG, "local- D: " + HandShake.getInstance().getDeviceIso());

                break;
            case R.id.main_menu_activities:
                // The flag is cleared before the screen opens; the icon itself changes on the next
                // menu rebuild.
                Utils.saveBooleanToSettings(this, "activity_notification", false);
                Intent introIntent = new Intent(this, ActivitiesActivity.class);
                FbEvents.eventWithoutParams("CLICKED_ACTIVITIES");
                startActivity(introIntent);
                break;
            default:
                break;
        }
        return true;
    }

    private void shareScreenshot() {
        // The share starts at once, and the keyboard hide runs 700 ms later on a separate handler,
        // not mHandler.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        }, 700);
        ViewUtils.screenShotWithShare(coordinatorLayout, this);
    }

    @Override
    public void onTrimMemory(int level) {
        // Asks the runtime for a garbage collection on every trim level.
        super.onTrimMemory(level);
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        super.onResume();

        onForeground = true;
        Utils.Log(TAG, "onResume");
        // If the crash flag is set, checkIsCrashed relaunches MainActivity and kills the process,
        // so nothing below runs.
        checkIsCrashed();

        // On the EXIT path both caches are emptied and the database is closed before IMDataBase is
        // deleted. MainActivity is then started, and the intent is replaced so a later resume
        // cannot repeat this.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            trimCache(this);

            DatabaseManager.getInstance(getApplicationContext()).close();
            getApplicationContext().deleteDatabase("IMDataBase");

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            setIntent(new Intent());
            finish();
            return;
        }
        // With finish set, the activity ends without binding the service or registering the
        // receiver; onPause then only logs the exceptions from unregistering and unbinding.
        if (getIntent().getBooleanExtra("finish", false)) {
            finish();
            setIntent(new Intent());
        } else {
            checkForVersionUpdates();

            // doLogin sends the user to LoginActivity and sets isSignup; otherwise the friend
            // lists are restored.
            if (getIntent().getBooleanExtra("doLogin", false)) {
                startSignUp();
            } else EllariaApplication.getInstance().restoreFriendsListAndFBFriends(false);

            Intent i = new Intent(getApplicationContext(), EllariaService.class);
            // Bound through the application context to match the unbind in onPause.
            // BIND_AUTO_CREATE creates the service if needed, and the binder arrives later in
            // onServiceConnected.
            getApplicationContext().bindService(i, this, Context.BIND_AUTO_CREATE);

            // showInviteFb is consumed by replacing the intent, so the popup shows once per
            // delivered intent.
            if (getIntent().getBooleanExtra("showInviteFb", false)) {
                Utils.inviteFriendsFbPopUp(this, mFacebookCallback);
                setIntent(new Intent());
            }

            // At most one of these branches runs per intent. A chat request defaults userId to 1
            // and roomType to -1 when they are missing, and the intent is cleared after the chat
            // opens.
            if (getIntent().getBooleanExtra("openChatRoom", false)) {
                String userName = getIntent().getStringExtra("userName");
                long userId = getIntent().getLongExtra("userId", 1);
                int type = getIntent().getExtras().getInt("roomType", -1);
                ActionHelper.openPrivateChatWithGame(this, userName, userId, -1, type,
                        getIntent().getBooleanExtra("startGame", false), (Game) getIntent().getSerializableExtra("game"));
                setIntent(new Intent());
            } else if (getIntent().getBooleanExtra("openTakePicture", false)) {
                // The snapshot camera, as the snapshot button opens it.
                if (Utils.hasVeemPermissions(this))
                    startActivityForResult(new Intent(this, CameraActivity.class), VEEM_CREATOR);
                // The intent is cleared even when permissions are missing and the camera does not
                // open.
                setIntent(new Intent());
            } else if (!Utils.isTestUser()) {
                checkIfIncomingContent();
            } else {
                setIntent(new Intent());
                startSignUp();
            }

            // The user is now looking at the app, so both notifications and the launcher badge are
            // cleared.
            GcmIntentService.cancelNotification(getApplicationContext(), GcmIntentService.MESSAGES_NOTIFICATION_ID);
            GcmIntentService.cancelNotification(getApplicationContext(), GcmIntentService.ACTIVITY_NOTIFICATION_ID);
            GcmIntentService.setBadgeToZero(this);
            // The first poll runs two seconds after the resume; each run then schedules the next
            // one a minute later.
            mHandler.postDelayed(checkForNewMessages(), 2000); // first run
            closeOuterWindow();

            if (mSectionsPagerAdapter == null) {
                mSectionsPagerAdapter = new EllariaSectionsPagerAdapter(getSupportFragmentManager(), this);
                viewPager.setAdapter(mSectionsPagerAdapter);
                mSectionsPagerAdapter.notifyDataSetChanged();
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("in.ellaria.HAND_SHAKE_FINISHED");
            filter.addAction("in.ellaria.PROFILE_LOADED");
            filter.addAction("in.ellaria.NEW_MESSAGES_ARRIVED");
            filter.addAction("in.ellaria.updating_database_start");
            filter.addAction("in.ellaria.updating_database_ended");
            filter.addAction("in.ellaria.updating_database_failed");
            filter.addAction("in.ellaria.NEW_ACTIVITY_NOTIF");
            filter.addAction("in.ellaria.NEW_MESSAGE_NOTIF");

            // Only senders holding BROADCAST_PERMISSION can reach the receiver; with a null
            // scheduler handler, onReceive runs on the main thread.
            registerReceiver(receiver, filter, ApplicationProperties.BROADCAST_PERMISSION, null);

            // Points an upload in progress at this instance, so it reports to the activity that is
            // currently alive.
            if (EllariaApplication.getInstance().getPrivateVeemUploadManager().getVeem() != null)
                EllariaApplication.getInstance().getPrivateVeemUploadManager().getVeem().setmParentActivity(this);

            setupNavHeader();
            loadPrivateMessages();
            // Saved as epoch milliseconds on every full resume.
            Utils.saveLongToSettings(this, "last_open_time", new Date().getTime());

            try {
                // Old-message cleanup runs on AsyncTask.SERIAL_EXECUTOR, separate from the
                // database executor that loads threads; a RuntimeException while starting it is
                // only logged.
                DB_DeleteOldMessges asyncDeleteMsgs = new DB_DeleteOldMessges(this);
                asyncDeleteMsgs.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
            // The TabLayout's first child holds one view per tab, so its children 0 and 1 are the
            // first two tabs, used here as hint anchors.
            View mainTab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
            View mainTabOnline = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
            // The feed hint is offered while feed_tip is unset and start_tab is 0; otherwise the
            // online hint is offered while online_tip is unset and start_tab is 1.
            if (!Utils.readBooleanFromSettings("feed_tip", false) && Utils.readIntegerFromSettings("start_tab", 0) == 0)
                TipsHelper.showHintWithText(2, this, mainTab, "Welcome to your feed!", "See posts in the past 24 hours from people you follow.", mDrawerLayout);
            else if (!Utils.readBooleanFromSettings("online_tip", false) && Utils.readIntegerFromSettings("start_tab", 0) == 1)
                TipsHelper.showHintWithText(6, this, mainTabOnline, "Welcome to Online!", "See who’s online from people you follow and suggestions based on your interests.", mDrawerLayout);

            try {
                // The search hint needs feed_tip and reply_tip stored true and search_tip stored
                // false; an unset search_tip reads as true, which keeps the hint off.
                if (Utils.readBooleanFromSettings("feed_tip", false) && Utils.readBooleanFromSettings("reply_tip", false) && !Utils.readBooleanFromSettings("search_tip", true)) {
                    Utils.saveBooleanToSettings("reply_tip", true);
                    TipsHelper.showHintWithText(5, this, findViewById(R.id.main_menu_search), null, "Tap to discover new friends", mDrawerLayout);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            updateMenuIcon();
            invalidateOptionsMenu();
            AskRequests requests = new AskRequests(this);
            requests.getStatusDareRequest();

            // Refreshes the content pager inside the feed fragment; a NullPointerException, for
            // example when the fragment's adapters do not exist yet, is only logged.
            try {
                ((MainFeedFragment) mSectionsPagerAdapter.getItem(0)).feedFragmentAdapter.createContentPagerAdapter.notifyDataSetChanged();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if(!deviceInfoSent){
                FbEvents.deviceInfo();
                deviceInfoSent = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        onForeground = false;
        Utils.Log(TAG, "onPause");

        try{
            // The receiver is registered only on a full onResume, so after the EXIT, finish or
            // crash paths this call throws and the exception is only logged.
            unregisterReceiver(receiver);
        } catch (RuntimeException e){
            e.printStackTrace();
        }

        GcmIntentService.setBadgeToZero(this);
        // Drops a pending counter reset; backPressCounter keeps its current value across the
        // pause.
        mHandler.removeCallbacks(backPress);
        try {
            // unbindService throws IllegalArgumentException when nothing is bound, as after those
            // early returns. Nulling service makes message fetches fall back to the application.
            getApplicationContext().unbindService(this);
            service = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onDestroy() {
        // each poll reposts a new runnable instance, so drop everything pending
        mHandler.removeCallbacksAndMessages(null);
        Utils.Log(TAG, "onDestroy");
        super.onDestroy();
        onForeground = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utils.Log(TAG, "onRestart");
    }

    /**
     * Returns a one-shot runnable. Unless sign-up has started, it asks for messages; it then posts
     * a brand-new runnable 60000 ms later, which keeps the poll going.
     */
    private Runnable checkForNewMessages() {
        return new Runnable() {
            @Override
            public void run() {
                if (!isSignup)
                {
                    // With no bound service, receiveMessageFromServer checks the service again
                    // and, still finding none, asks the application.
                    if (service != null)
                        service.receiveMessageFromServer();
                    else receiveMessageFromServer();
                }
                mHandler.postDelayed(checkForNewMessages(), 60 * 1000); // 1 min
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this and reads getIntent, so replacing the intent makes the new
        // extras take effect there.
        setIntent(intent);
    }

    // for sharing external services to veem
    private void checkIfIncomingContent() {
        // Only ACTION_SEND with a MIME type is handled: text/plain goes to handleSendText and any
        // image/ type to handleSendImage. Anything else is ignored and the intent is kept.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent);
            } else if (type.startsWith("image/")) {
                handleSendImage(intent);
            }
        }
    }

    void handleSendText(Intent intent) {
        final String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            MixpanelEllaria.with(getApplicationContext()).track("SHARED TEXT ON ELLARIA");
            // The 100 ms delay runs the share after the current main-thread work. The text is
            // already captured, so clearing the intent below does not affect it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only text whose UTF-8 form is under 10000 bytes is passed on. For
                        // example, 4000 two-byte characters (8000 bytes) pass, while 3000
                        // four-byte characters (12000 bytes) are dropped without notice. Decoding
                        // the same bytes gives back the same text.
                        byte[] utf8Bytes = sharedText.getBytes("UTF-8");
                        if (utf8Bytes.length < 10000) {
                            String encodedStr = new String(utf8Bytes, "UTF-8");
                            Utils.Log(TAG, "Text = " + encodedStr);
                            shareText(encodedStr, true);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }, 100);
        }
        // Cleared whether or not any text was present, so a later resume does not share it again.
        setIntent(new Intent());
    }

    void handleSendImage(Intent intent) {
        // A missing EXTRA_STREAM skips the share but still clears the intent.
        final Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            MixpanelEllaria.with(getApplicationContext()).track("SHARED IMAGE ON ELLARIA");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // shareImage re-encodes the shared image and marks it fromAnotherApp.
                    shareImage(imageUri, true);
                }
            }, 100);
        }
        setIntent(new Intent());
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open drawer closes first, then pages 1 and 2 return to page 0, and
        // only on page 0 do presses count toward leaving.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else if (viewPager != null && (viewPager.getCurrentItem() == 1 || viewPager.getCurrentItem() == 2)) {
            viewPager.setCurrentItem(0);
        } else {
            backPressCounter++;
            mHandler.postDelayed(backPress, 4000);
            // the first press arms the counter; a second press within 4 s exits
            if (backPressCounter > 1) {
                super.onBackPressed();
                backPressCounter = 0;
            }
        }
    }

    public static void trimCache(Context context) {
        // Empties the internal cache directory, then the external one; a null or non-directory
        // entry is skipped. Any exception is logged, and whatever was not yet reached stays
        // undone.
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
            dir = context.getExternalCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteDir(File dir) {
        // Works depth first: children are deleted before their parent, and the first child that
        // fails stops the walk with false. A plain file is deleted directly. The result is true
        // only if the given path itself is removed, so the cache directory goes too.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    private void checkIsCrashed() {
        // The flag is cleared before the restart so the next launch does not repeat it;
        // MainActivity is requested before the process is killed.
        boolean app_has_crashed = Utils.readBooleanFromSettings("app_has_crashed", false);
        if (app_has_crashed) {
            Utils.Log(TAG, "startin from main activity");
            Utils.saveBooleanToSettings("app_has_crashed", false);
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            setIntent(new Intent());
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void startSignUp() {
        // Once set, isSignup keeps the minute poll of this instance from fetching messages.
        isSignup = true;
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reaches the Facebook callback first, whatever its request code. Only a
        // RESULT_OK PICK_FROM_FILE result with a non-null Uri is handled below.
        if (mFacebookCallback != null) mFacebookCallback.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_FILE:
                    if (data != null) {
                        Uri mImageCaptureUri = data.getData();
                        if (mImageCaptureUri != null) {
                            shareImage(mImageCaptureUri, false);
                        }
                    }
                    break;
            }
        }
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        // With no focused view there is no window token to hide against, so nothing happens.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void checkForVersionUpdates(){
        // Shown when the handshake says an update is suggested or required. A required update gets
        // no Later button and a non-cancelable dialog, so back and outside taps cannot dismiss it.
        if (HandShake.getInstance().shouldUpdateVersion() || HandShake.getInstance().mustUpdateVersion()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(EllariaActivity.this);
            dialog.setIcon(R.drawable.icon)
                    .setTitle("New version is waiting for you")
                    .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                            try {
                                // The store app link is tried first; if no app can handle it,
                                // ActivityNotFoundException leads to the web store page instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    });
            if (!HandShake.getInstance().mustUpdateVersion()) {
                dialog.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.setCancelable(true);
            } else dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void initRateMeDialog() {
        // Set up with its prompt minimums, texts and a null negative button, then run right away
        // on every onCreate.
        RateMeMaybe rmm = new RateMeMaybe(this);
        rmm.setPromptMinimums(6, 3, 4, 2);
        rmm.setRunWithoutPlayStore(true);
        rmm.setDialogMessage("You really seem to like this app, It would be great if you took a moment to rate it.");
        rmm.setDialogTitle("Rate this app");
        rmm.setPositiveBtn("Rate us now!");
        rmm.setNegativeBtn(null);
        rmm.setNeutralBtn("Later");
        rmm.run();

    }

    public void receiveMessageFromServer() {
        // Uses the bound service when there is one; while unbound, as after onPause, the
        // application object fetches the messages.
        if (service != null) {
            service.receiveMessageFromServer();
        } else {
            EllariaApplication.getInstance().receiveMessagesFromServer();
        }
    }

    private void updateUserInfo() {
        Date now = new Date();
        // With no stored time, the default -1 puts lastTime one millisecond before the epoch, so
        // the gap is decades and the task runs. 2592000 seconds is 30 times 86400.
        Date lastTime = new Date(Utils.readLongFromSettings(this, "insertUserInfo", -1));
        long inSeconds = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - lastTime.getTime());
        if (inSeconds > 2592000) { // 30 days
            AsyncUpdateUserInfo task = new AsyncUpdateUserInfo();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for the service's own LocalBinder, which hands back the running
        // service instance.
        binder = (EllariaService.LocalBinder) service;
        this.service = binder.getInstance();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The binder is told about the disconnect before both references are dropped; later
        // message fetches then fall back to the application.
        binder.onDisconnect();
        this.service = null;
        binder = null;
    }

    public EllariaService getService() {
        return service;
    }

    @Override
    public int getNetoScreenHeight(int height) {
        // Subtracts the status bar height when the platform dimension exists, and the theme's
        // action bar height when it resolves. For example, 1920 px with a 72 px status bar and a
        // 168 px action bar gives 1680 px; if neither resolves, the height comes back unchanged.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        TypedValue tvalue = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tvalue, true)) {
            int mActionbarHeight = TypedValue.complexToDimensionPixelSize(
                    tvalue.data, this.getResources().getDisplayMetrics());
            result += mActionbarHeight;
        }
        return height - result;
    }

    /**
     * PendingIntent.getBroadcast with request code 0 and FLAG_UPDATE_CURRENT, then send(),
     * delivers an in.ellaria.USER_DELETED broadcast with "userID". It stays separate from the
     * STOP_SERVICE_NOW one because the actions differ.
     */
    public void onUserDeleted(long userId) {
        // With FLAG_UPDATE_CURRENT, a PendingIntent that already matches this action carries the
        // newest userID, and send() fires it right away.
        Intent msgIntent = new Intent();
        msgIntent.putExtra("userID", userId);
        msgIntent.setAction("in.ellaria.USER_DELETED");
        PendingIntent pendingIntent;
        try {
            pendingIntent = PendingIntent.getBroadcast(this, 0, msgIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * This broadcasts in.ellaria.STOP_SERVICE_NOW through a PendingIntent. It is called on every
     * full onResume.
     */
    public void closeOuterWindow() {
        Intent msgIntent = new Intent();
        msgIntent.setAction("in.ellaria.STOP_SERVICE_NOW");
        PendingIntent pendingIntent;
        try {
            pendingIntent = PendingIntent.getBroadcast(this, 0, msgIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // An empty grantResults is treated like a denial, and a single denied entry makes the
        // whole request count as denied.
        switch (requestCode) {
            case ApplicationProperties.ELLARIA_PERMISSIONS_REQUEST: {
                boolean permissionsGranted = true;
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) permissionsGranted = false;
                    }
                    // When every permission is granted, restart runs 1200 ms later, after the
                    // toast is shown.
                    if (permissionsGranted) {
                        Toast.makeText(this, "Thank you. Ellaria is restarting", Toast.LENGTH_LONG).show();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                restart();
                            }
                        }, 1200);
                    } else
                        Toast.makeText(this, "You cannot create stickers and photos without approving those permissions", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "You cannot create stickers and photos without approving those permissions", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case ApplicationProperties.CONTACTS_PERMISSIONS_REQUEST: {
                boolean permissionsGranted = true;
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) permissionsGranted = false;
                    }
                    // A contacts grant only shows a toast; it does not open the SMS screen, so the
                    // button has to be tapped again.
                    if (permissionsGranted) {
                        Toast.makeText(this, "Thank you", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, "You cannot send FREE anonymous SMS without approving this permission", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "You cannot send FREE anonymous SMS without approving this permission", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    public void restart() {
        // Starts MainActivity with CLEAR_TOP and replaces the intent, then kills the process at
        // once, so no code after a call to restart runs.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        setIntent(new Intent());
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void shareImage(Uri imageUri, boolean fromAnotherApp) {
        // Turns the picture upright through Utils and writes it as a quality-80 JPEG, named by
        // generateImageName, into the app's image folder. The file path then goes to
        // SendContentActivity. A null bitmap ends the method without any message.
        FileOutputStream outStream = null;

        try {
            Bitmap bitmap = Utils.getCorrectlyOrientedImage(this, imageUri);
            if (bitmap == null) return;

            String imageID = Utils.generateImageName();

            File mediaFile = new File(Utils.getImageStorgeDir(this).getPath() + File.separator + imageID + ".jpg");
            outStream = new FileOutputStream(mediaFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);

            // Recycled right after compress, because only the file on disk is passed on.
            bitmap.recycle();

            Intent result = new Intent(this, SendContentActivity.class);
            result.putExtra("isImage", true);
            result.putExtra("id", imageID);
            result.putExtra("image_path", mediaFile.getPath());
            result.putExtra("fromAnotherApp", fromAnotherApp);
            startActivity(result);

        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outStream != null)
                    outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void shareText(String text, boolean fromAnotherApp) {
        // Text goes straight to SendContentActivity in text mode; the size limit applies only in
        // handleSendText.
        Intent result = new Intent(this, SendContentActivity.class);
        result.putExtra("isTextMode", true);
        result.putExtra("text", text);
        result.putExtra("fromAnotherApp", fromAnotherApp);
        startActivity(result);
    }

    public void openAnonymousSMSActivity() {
        // Without read-contacts permission, nothing opens.
        if (Utils.hasReadContactsPermission(this)) {
            Intent smsIntent = new Intent(getApplicationContext(), SmsActivity.class);
            startActivity(smsIntent);
        }
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    @Override
    public void usersThreadsLoaded(boolean finished, ArrayList<UserThread> imUserRows) {
        // Only a finished load with at least one row replaces pms; an empty or unfinished result
        // keeps the old list, and setupEmptyList runs either way.
        if (finished && imUserRows.size() > 0) {
            pms.clear();
            Utils.Log(TAG, "private msg adapter size" + imUserRows.size());
            pms.addAll(imUserRows);
            adapter.notifyDataSetChanged();
            // The unread flag is cleared here but never set: when no thread has unread messages,
            // the navigation icon loses its marker.
            if (!containsNewMsg(pms))
                Utils.saveBooleanToSettings(this, "new_message_notification", false);
            updateMenuIcon();
        }
        setupEmptyList();
    }

    public void updateMenuIcon() {

        // Picks the navigation icon from new_message_notification; this replaces the indicator set
        // in setupViews.
        if (Utils.readBooleanFromSettings(this, "new_message_notification", false)) {
            toolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp_svg_on);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
        }
    }

    private boolean containsNewMsg(List<UserThread> array) {
        // Stops at the first non-null thread with one or more unread messages; null entries are
        // skipped and an empty list gives false.
        boolean found = false;
        for (UserThread userThread : array) {

            if (userThread != null && userThread.getUnReadMessages() >= 1) {
                found = true;
                break;
            }
        }
        return found;
    }

    @SuppressLint("SetTextI18n")
    public void setupEmptyList() {
        // With no threads, the tip and button are shown and raised above the list, and the button
        // closes an open drawer and moves the pager to page 1. Otherwise both are hidden.
        try {
            if (pms.isEmpty()) {
                tvTip.setVisibility(View.VISIBLE);
                btnAction.setVisibility(View.VISIBLE);
                tvTip.bringToFront();
                btnAction.bringToFront();
                btnAction.setText(" See who’s online ");
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                            mDrawerLayout.closeDrawers();
                        viewPager.setCurrentItem(1);
                    }
                });
                tvTip.setText("You don’t have any private messages yet.");
            } else {
                tvTip.setVisibility(View.GONE);
                btnAction.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}

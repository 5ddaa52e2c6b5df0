/*
 * Runs the entry screen shown when no user id is stored, offering Facebook, Google+ and email
 * sign-in plus an email sign-up dialog. The social paths copy profile fields into this activity's
 * fields and pass them to a LoginRequests object built with this activity. The public result
 * methods (socialSignupResult, signinSuccess, loginError, connectionError) then either save the
 * account to the "Prefs" shared preferences and move on to the splash screen, or restore the
 * controls. Google sign-in is driven by mSignInClicked, mIntentInProgress, gotGProfile and the
 * last stored ConnectionResult, which the client callbacks and onActivityResult read and update.
 * While a request runs the buttons and input views are disabled, and each failure handler
 * re-enables them.
 */
package in.ellaria.activitys;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.customviews.BottomSheetDialog;
import in.ellaria.network.volleyRequests.LoginRequests;
import in.ellaria.network.volleyRequests.MessageRequests;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.GcmRegistration;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.Validate;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google API client callbacks and the view click listener itself, so the client
 * reports to the methods below and both the bottom sheet's login button and its sign-up text
 * arrive in onClick.
 */
public class LoginActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private final static String TAG = "LoginActivity";
    /**
     * Request code for the Google+ sign-in resolution. onActivityResult handles it the same way as
     * the Play Services code below.
     */
    static private final int REQUEST_CODE_SIGN_IN = 24;
    static private final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 25;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a resolution activity is on screen. onConnectionFailed ignores new results while
     * it is set, so a second resolution is not started over the first, and onActivityResult clears
     * it.
     */
    private boolean mIntentInProgress;
    /**
     * Last resolvable connection failure, read by resolveSignInError. It stays null until the
     * client first fails; reading it then throws a NullPointerException, which resolveSignInError
     * catches by signing out.
     */
    private ConnectionResult mConnectionResult;
    private ProgressDialog progressDialog;
    /**
     * Profile fields (name, email, gender, birthday, provider id, photo) filled by the Facebook
     * and Google profile handlers and read by doSignUp and socialSignupResult.
     */
    private String userName = null;
    private String userEmail = null;
    private String gender = null;
    private String birthday = null;
    private String userOutSourceId = null;
    private String profilePhoto = null;
    /**
     * Email-flow values, set only after each passes validation. signinSuccess writes mMail and
     * mPassword to preferences, so they must hold the values of the request that succeeded.
     */
    private String mMail = null;
    private String mPassword = null;
    private String mUsername = null;
    /**
     * Counts back presses since onCreate; onBackPressed leaves the screen only on the second
     * press.
     */
    private int backPressCounter;
    private CallbackManager callbackManager;
    private LoginRequests loginRequest;
    /**
     * Shown under the user name field whenever Validate.validUsername rejects the text, in both
     * the field listener and signUpAction.
     */
    private final String ERROR_USER_CONTAIN_STR = "User names can contain letters (a-z), numbers (0-9), underscores (_), and periods (.)";
    private boolean isUserNameExist = false;
    private BottomSheetDialog mBottomSheetDialog = null;
    private View bottomSheetView = null;
    /**
     * Whether the email bottom sheet is open. It is set true when the sheet is shown and false by
     * the sheet's dismiss listener. Every bottom sheet helper below checks it, so they do nothing
     * once the sheet is gone.
     */
    private boolean isOpen = false;
    /**
     * Marks that the pending email request is a sign-up, so signinSuccess reports a sign-up
     * instead of a log-in and then clears it.
     */
    private boolean isSignUp = false;
    /**
     * Set for any completed sign-up. startSplashActivity reads it to decide whether the terms
     * screen must come first.
     */
    private boolean mIsSignup;
    private Dialog dialog = null;
    /**
     * mSignInClicked records that the user started a Google sign-in. gotGProfile stops the profile
     * from being fetched and sent twice when onConnected and onActivityResult both fire.
     */
    private boolean mSignInClicked;
    private boolean gotGProfile;
    /**
     * Sign-up channel set by the button handlers: "1" for email, "3" for Facebook, "4" for
     * Google+. doSignUp and socialSignupResult branch on it.
     */
    private String signup_type;
    private Button btnLoginBottomSheet;
    private TextView tvSignUpBottomSheet;
    private ProgressBar progressBarBottomSheet;
    private ProgressBar progressBarDialog;
    private GcmRegistration gcmRegistration;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ApplicationProperties.GET_ACCOUNTS_PERMISSIONS_REQUEST: {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equals(Manifest.permission.GET_ACCOUNTS)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            FbEvents.eventWithoutParams("ALLOW_PERMISSION");
                            signInWithGplus();
                        } else {
                            FbEvents.eventWithoutParams("DENY_PERMISSION");
                            Toast.makeText(this, "Please grant Ellaria permission to access your Google Plus account to sign up.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setIsSignup(false);
        overridePendingTransition(0, 0);
        backPressCounter = 0;
        // Window features must be requested before setContentView, which happens further down,
        // otherwise the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//hide window title bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Utils.Log(TAG, "onCreate - is sign up: " + isSignUp);
        SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
        // "NO_TOKEN" is the default when the key is absent. Both it and "-1" count as logged out
        // on the test below.
        String uid = settings.getString("uid", "NO_TOKEN");
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("appStartTime", new Date().getTime());
        editor.apply();
        FacebookSdk.sdkInitialize(getApplicationContext());
        FbEvents.eventWithoutParams("SIGN_UP_ONCREATE");
        gcmRegistration = new GcmRegistration(this);
        // When a real uid is stored no layout or Google client is created. mGoogleApiClient then
        // stays null, which is why onStart and onStop check it for null.
        if (uid.equals("NO_TOKEN") || uid.equals("-1")) {
            setContentView(R.layout.activity_login);
            // Identifies the current Mixpanel distinct id as a person and stamps OS, version and
            // device model on it before any sign-in happens.
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(R.string.mixpanel_token));
            MixpanelAPI.People people = mixpanel.getPeople();
            people.identify(mixpanel.getDistinctId());
            people.set("OS", "Android");
            people.set("Version", "4.4.5.6");
            people.set("DeviceModel", getDeviceName());
            // One client requests both Plus login and profile scopes. The same instance is
            // connected in onStart and reused by every Google method below.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addScope(Plus.SCOPE_PLUS_PROFILE).build();
            signOutFromGplus();
            initView();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Both Google request codes share one path. On success, if the client is already
            // connected and no profile has been fetched, the profile is read right away; otherwise
            // the client connects and onConnected continues the flow.
            case REQUEST_CODE_SIGN_IN:
            case REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES:
                if (resultCode == RESULT_OK) {
                    Utils.Log(TAG, "onActivityResult: RESULT_OK");
                    if (mSignInClicked && !gotGProfile && mGoogleApiClient.isConnected()) {
                        disableButtons();
                        getGoogleProfileInformation();
                    } else {
                        mGoogleApiClient.connect();
                    }
                } else {
                    // On cancel or failure mSignInClicked is cleared, so later connection failures
                    // are stored without relaunching the resolution, and the buttons are usable
                    // again.
                    Utils.Log(TAG, "onActivityResult: RESULT_FAILED");
                    mSignInClicked = false;
                    enableButtons();
                }
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (!mGoogleApiClient.isConnecting() || !mGoogleApiClient.isConnected()) {
                    if (mGoogleApiClient != null) {
                        mGoogleApiClient.connect();
                    }
                }
                // Clearing the flag lets onConnectionFailed accept and store the next result
                // again.
                mIntentInProgress = false;
                break;

            // Result of the terms screen that startSplashActivity launches. Any result other than
            // RESULT_OK leaves this screen open.
            case 105:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        // Connects on every start so a ConnectionResult or onConnected arrives before the user
        // taps Google. The client is null for users who were already logged in.
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        // Disconnects only a connected client, matching the connect in onStart.
        if (mGoogleApiClient != null)
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        android.util.Log.i(TAG, "onResume");
        // Repeats the Play Services check on each resume. gcmRegistration is created in onCreate
        // whether or not a user is stored.
        gcmRegistration.checkPlayServices();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one and not the one
        // that first created the activity.
        setIntent(intent);
    }

    /**
     * Locks the three entry buttons while a social sign-in runs. If the login layout was never
     * set, findViewById returns null and the resulting NullPointerException is printed and
     * ignored.
     */
    private void disableButtons() {
        try {
            findViewById(R.id.login_btn_facebook).setEnabled(false);
            findViewById(R.id.login_btn_google).setEnabled(false);
            findViewById(R.id.login_btn_mail).setEnabled(false);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of disableButtons, called by the cancel, error and failure paths so the user can
     * try again.
     */
    private void enableButtons() {
        try {
            findViewById(R.id.login_btn_facebook).setEnabled(true);
            findViewById(R.id.login_btn_google).setEnabled(true);
            findViewById(R.id.login_btn_mail).setEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the logo, text and buttons from the screen's metrics. heightDp and widthDp are pixel
     * sizes divided by density, and the fractions below are applied to them or to raw pixels.
     */
    public void initView() {
        ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
        TextView tvOpenTopSmall = (TextView) findViewById(R.id.openscreen_text_top_small);
        if (tvOpenTopSmall != null) {
            tvOpenTopSmall.setTypeface(ApplicationProperties.fontRobotoMedium);
        }
        TextView tvOr = (TextView) findViewById(R.id.tvOr);
        if (tvOr != null) {
            tvOr.setTypeface(ApplicationProperties.fontRobotoMedium);
        }
        Button btnFacebookLogin = (Button) findViewById(R.id.login_btn_facebook);
        Button btnGoogleLogin = (Button) findViewById(R.id.login_btn_google);
        Button btnEmailLogin = (Button) findViewById(R.id.login_btn_mail);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float density = this.getResources().getDisplayMetrics().density;
        float heightDp = displaymetrics.heightPixels / density;
        float widthDp = displaymetrics.widthPixels / density;
        float heightPx = displaymetrics.heightPixels;
        float widthPx = displaymetrics.widthPixels;
        int densityDpi = this.getResources().getDisplayMetrics().densityDpi;

        LinearLayout llText = (LinearLayout) findViewById(R.id.llText);
        RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(llText.getLayoutParams());
        // For example, a screen 1920 px tall at density 3.0 gives heightDp 640 and a top margin of
        // 96. setMargins uses that number as pixels.
        int llTextTopMargin = (int) (heightDp * 0.15);
        llParams.setMargins(0, llTextTopMargin, 0, 0);
        llText.setLayoutParams(llParams);

        // The logo box takes 75% of the width and 10% of the height in pixels: on a 1080x1920
        // screen that is 810 by 192.
        LinearLayout.LayoutParams ivLogoParams = new LinearLayout.LayoutParams((int) (widthPx * 0.75), (int) (heightPx * 0.1));
        ivLogoParams.gravity = Gravity.CENTER_HORIZONTAL;
        ivLogo.setLayoutParams(ivLogoParams);

        LinearLayout.LayoutParams tvShare = new LinearLayout.LayoutParams(tvOpenTopSmall.getLayoutParams());
        tvShare.gravity = Gravity.CENTER_HORIZONTAL;
        tvOpenTopSmall.setLayoutParams(tvShare);
        // Text size grows with width. A 360 dp wide screen gives 18, which setTextSize(float)
        // treats as scaled pixels.
        tvOpenTopSmall.setTextSize((float) (widthDp * 0.05));

        LinearLayout llButtons = (LinearLayout) findViewById(R.id.llButtons);
        RelativeLayout.LayoutParams llButtonParams = new RelativeLayout.LayoutParams(llButtons.getLayoutParams());
        llButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The button block's bottom margin depends on the exact densityDpi. At xxhdpi with
        // heightDp 640 it is 0.65*640 = 416; any density not listed, such as 320, uses the 0.38
        // default.
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                llButtonParams.bottomMargin = (int) (heightDp * 0.15);
                break;
            case DisplayMetrics.DENSITY_420:
                llButtonParams.bottomMargin = (int) (heightDp * 0.55);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                llButtonParams.bottomMargin = (int) (heightDp * 0.65);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                llButtonParams.bottomMargin = (int) (heightDp * 0.85);
                break;
            default:
                llButtonParams.bottomMargin = (int) (heightDp * 0.38);
                break;
        }

        llButtons.setLayoutParams(llButtonParams);
        // The Facebook and Google buttons share one params object, width 80% of the screen: 1080
        // px gives 864. The email button gets its own params so its margins can differ.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(btnFacebookLogin.getLayoutParams());
        int btnWidth = (int) (widthPx - widthPx * 0.20);
        btnParams.width = btnWidth;
        btnParams.gravity = Gravity.CENTER_HORIZONTAL;
        btnFacebookLogin.setLayoutParams(btnParams);
        btnGoogleLogin.setLayoutParams(btnParams);

        LinearLayout.LayoutParams btnEmailParams = new LinearLayout.LayoutParams(btnEmailLogin.getLayoutParams());
        btnEmailParams.width = btnWidth;
        btnEmailParams.gravity = Gravity.CENTER_HORIZONTAL;
        btnEmailLogin.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // The email button sits 7% of heightDp below the others (about 44 at heightDp 640) and has
        // a fixed bottom margin of 3 px.
        btnEmailParams.topMargin = (int) (heightDp * 0.07);
        btnEmailParams.bottomMargin = 3;
        btnEmailLogin.setLayoutParams(btnEmailParams);
        Utils.Log(TAG, " heightDp " + heightDp + " widthDp " + widthDp);
        Utils.Log(TAG, " btn " + btnWidth + " " + btnParams.width);
    }

    /**
     * Common success path for every sign-in and sign-up. It registers for GCM, starts Flurry,
     * starts a public-posts request with an empty argument, opens the splash screen above a
     * cleared back stack and reports RESULT_OK to any caller.
     */
    public void startSplashActivity() {
        gcmRegistration.setGcm(GoogleCloudMessaging.getInstance(this));
        gcmRegistration.setRegid(gcmRegistration.getRegistrationId(this));
        gcmRegistration.registerInBackground();
        FbEvents.eventWithoutParams("START_ELLARIA");
        EllariaApplication.getInstance().initFlurry();
        new MessageRequests(this).getUserPublicPostsRequest("");
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setResult(RESULT_OK);
        startActivity(intent);
        // If no bottom sheet was ever opened, getBottomSheetDialog() returns null here. The
        // NullPointerException is caught, which skips the remaining lines of this block.
        try {
            if (dialog != null)
                dialog.dismiss();
            getBottomSheetDialog().dismiss();
            mBottomSheetDialog.dismiss();
            mBottomSheetDialog = null;
            dialog = null;
            loginRequest = null;
            bottomSheetView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A sign-up first agrees to the terms over the splash; agreeing finishes this screen (request 105).
        if (mIsSignup && !ApplicationProperties.TERMS_VERSION.equals(Utils.readStringFromSettings(this, "termsVersion", null)))
            startActivityForResult(new Intent(this, TermsActivity.class).putExtra("fromSignup", true), 105);
        else
            finish();
    }

    /**
     * Has the View parameter Android's XML onClick attribute expects. When the device is offline
     * nothing happens and no message is shown.
     */
    public void SignUpWithFacebook(View view) {
        if (Utils.isOnline(this)) {
            setSignup_type("3");
            FbEvents.signUpClicked("FB");
            signInWithFacebook();
        }
    }

    /**
     * Marks the flow as email before the sheet opens, and opens it only if it is not already open.
     */
    public void SigninWithEmail(View view) {
        setSignup_type("1");
        FbEvents.signUpClicked("EMAIL_SIGN_IN");
        if (!isOpen()) {
            showEmailSignInBottomSheet();
        }
    }

    /**
     * The ProgressDialog is created here but not shown. Its being non-null is what lets
     * resolveSignInError and getGoogleProfileInformation replace it with a visible dialog.
     */
    public void SignUpWithGooglePlus(View v) {
        if (Utils.isOnline(this)) {
            progressDialog = new ProgressDialog(getApplicationContext());
            FbEvents.signUpClicked("GP");
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.mixpanel_token));
            mixpanel.identify(mixpanel.getDistinctId());
            setSignup_type("4");
            // When the permission check fails nothing starts here. A later GET_ACCOUNTS grant
            // delivered to onRequestPermissionsResult starts the Google sign-in instead.
            if (Utils.hasGetAccountsPermission(this)) {
                signInWithGplus();
            }
        }
    }

    /**
     * Opened from the bottom sheet's sign-up link; marks the flow as email and builds a new dialog
     * each time.
     */
    public void SignUp() {
        setSignup_type("1");
        showEmailSignUpDialog(this);
    }

    /**
     * Builds the email sign-up dialog. Each field is checked when the keyboard moves on, and the
     * confirm field's Done action or the button submits through signUpAction, which checks all
     * fields again. The dialog is kept in a field so signUpAction and the enable or disable
     * helpers can reach its views.
     */
    public void showEmailSignUpDialog(final Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.sign_up_email_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(false);
        // The onClick sign-up branch hid the bottom sheet's views while this dialog shows.
        // Dismissing the dialog brings them back, but showBottomSheetViews also shows the progress
        // bar, so it is hidden again right after.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mBottomSheetDialog != null) {
                    if (isOpen()) {
                        showBottomSheetViews();
                        progressBarBottomSheet.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // The dialog is not cancelable, which blocks the default back handling, so the
                // back key dismisses it here. Returning false leaves the event for other handlers.
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        progressBarDialog = (ProgressBar) dialog.findViewById(R.id.progressBar_dialog_signup);
        loginRequest = new LoginRequests(EllariaApplication.getAppContext(), this);
        final Validate validate = new Validate();
        final TextInputLayout inputLayoutUserName = (TextInputLayout) dialog.findViewById(R.id.input_layout_user_name);
        final TextInputLayout inputLayoutEmail = (TextInputLayout) dialog.findViewById(R.id.input_layout_email);
        final TextInputLayout inputLayoutPassword = (TextInputLayout) dialog.findViewById(R.id.input_layout_password);
        final TextInputLayout inputLayoutConfirm = (TextInputLayout) dialog.findViewById(R.id.input_layout_confirm_password);
        final EditText etUserName = (EditText) dialog.findViewById(R.id.et_dialog_user_name);
        final EditText etEmail = (EditText) dialog.findViewById(R.id.et_dialog_mail);
        final EditText etPassword = (EditText) dialog.findViewById(R.id.et_dialog_password);
        final EditText etConfirm = (EditText) dialog.findViewById(R.id.et_dialog_confirm_password);
        etUserName.setTypeface(ApplicationProperties.fontRobotoLight);
        etEmail.setTypeface(ApplicationProperties.fontRobotoLight);
        etPassword.setTypeface(ApplicationProperties.fontRobotoLight);
        etConfirm.setTypeface(ApplicationProperties.fontRobotoLight);
        try {
            // The runnable runs 200 ms after this method returns, after dialog.show() at its end,
            // so the keyboard is requested once the field is on screen.
            etUserName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(etUserName, 0);
                }
            }, 200);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // On Next or Enter, checks the user name with validUsername and then for a minimum length
        // of 5. For example "ab_c" passes only the first check and gets the length error. Focus
        // moves to email only when both pass, and returning false lets the default editor action
        // still run.
        etUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Keyboard actions usually arrive with a null event and an actionId, and hardware
                // Enter arrives with an event, so both are accepted.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    String userName = etUserName.getText().toString();
                    final boolean userVal = validate.validUsername(userName);
                    final boolean userLen = (userName.length() >= 5);
                    if (!userVal) {
                        inputLayoutUserName.setErrorEnabled(true);
                        inputLayoutUserName.setError(ERROR_USER_CONTAIN_STR);
                        etUserName.requestFocus();
                    } else if (!userLen) {
                        inputLayoutUserName.setErrorEnabled(true);
                        inputLayoutUserName.setError("User name must include at least 5 English letters or numbers");
                        etUserName.requestFocus();
                    } else {
                        inputLayoutUserName.setErrorEnabled(false);
                        mUsername = userName;
                        etEmail.requestFocus();
                    }
                }
                return false;
            }
        });
        // Stores the email only after it validates, then moves focus to the password field.
        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    String mail = etEmail.getText().toString();
                    final boolean mailVal = validate.validateEmail(mail);
                    if (!mailVal) {
                        inputLayoutEmail.setErrorEnabled(true);
                        inputLayoutEmail.setError("Enter valid email address");
                        etEmail.requestFocus();
                    } else {
                        inputLayoutEmail.setErrorEnabled(false);
                        mMail = mail;
                        etPassword.requestFocus();
                    }
                }
                return false;
            }
        });
        // The password is checked for length only here. mPassword is set later, once the confirm
        // field matches.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    String password = etPassword.getText().toString();
                    final boolean passwordVal = validate.validatePassword(password);
                    if (!passwordVal) {
                        inputLayoutPassword.setErrorEnabled(true);
                        inputLayoutPassword.setError("Password has to be a minimum of 8 characters");
                        etPassword.requestFocus();
                    } else {
                        inputLayoutPassword.setErrorEnabled(false);
                        etConfirm.requestFocus();
                    }
                }
                return false;
            }
        });
        // The confirm field listens for Done rather than Next. A match submits through
        // signUpAction and hides the keyboard; a mismatch only shows the error.
        etConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    String confirmPassword = etConfirm.getText().toString();
                    // Compares against the password field's current text, so changing the password
                    // after it was checked is still caught here.
                    final boolean confirmVal = etPassword.getText().toString()
                            .equals(confirmPassword);
                    if (!confirmVal) {
                        inputLayoutConfirm.setErrorEnabled(true);
                        inputLayoutConfirm.setError("These passwords don't match.");
                    } else {
                        inputLayoutConfirm.setErrorEnabled(false);
                        mPassword = confirmPassword;
                        signUpAction();
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etConfirm.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });
        final Button btnLogin = (Button) dialog.findViewById(R.id.btn_dialog_login);
        // Submits only when online. The keyboard is hidden even when offline, without any message.
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isOnline(LoginActivity.this))
                    signUpAction();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etConfirm.getWindowToken(), 0);
            }
        });
        dialog.show();
    }

    /**
     * Creates a new bottom sheet on each call, replacing the dialog and view fields. The views are
     * looked up once and kept in fields for onClick and the enable, disable, show and hide
     * helpers.
     */
    public void showEmailSignInBottomSheet() {
        setBottomSheetDialog(new BottomSheetDialog(this, R.style.AppBottomSheetDialog));
        bottomSheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_sign_in_view,
                null);
        getBottomSheetDialog().setOnDismissListener(new
                                                            DialogInterface.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss(DialogInterface dialog) {
                                                                    // Dismissing the sheet by any route clears isOpen,
                                                                    // which turns the bottom sheet helpers into no-ops.
                                                                    setIsOpen(false);
                                                                }
                                                            });
        progressBarBottomSheet = (ProgressBar) bottomSheetView.findViewById(R.id.progressBar_bottom_sheet);
        btnLoginBottomSheet = (Button) bottomSheetView.findViewById(R.id.btn_dialog_login);
        tvSignUpBottomSheet = (TextView) bottomSheetView.findViewById(R.id.tv_sheet_sign_up);
        btnLoginBottomSheet.setOnClickListener(this);
        tvSignUpBottomSheet.setOnClickListener(this);
        // Marks the sheet open before showing it, at full height (-1). SigninWithEmail calls this
        // only while isOpen is false.
        if (!isOpen()) {
            getBottomSheetDialog().heightParam(-1);
            setIsOpen(true);
        } else {
            setIsOpen(false);
        }
        getBottomSheetDialog().contentView(bottomSheetView).show();
        final EditText etMail = (EditText) bottomSheetView.findViewById(R.id.et_sheet_mail);
        final EditText etPassword = (EditText) bottomSheetView.findViewById(R.id.et_sheet_password);
        etMail.setTypeface(ApplicationProperties.fontRobotoLight);
        etPassword.setTypeface(ApplicationProperties.fontRobotoLight);
        try {
            etMail.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(etMail, 0);
                }
            }, 200);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        etMail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Next or Enter on the email field only validates it and moves focus; nothing is
                // sent until the password Done action or the button.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    Validate validate = new Validate();
                    final TextInputLayout inputLayoutEmail = (TextInputLayout) bottomSheetView.findViewById(R.id.input_layout_email_sheet);
                    String mail = etMail.getText().toString();
                    final boolean mailVal = validate.validateEmail(mail);
                    if (!mailVal) {
                        inputLayoutEmail.setErrorEnabled(true);
                        inputLayoutEmail.setError("Enter valid email address");
                    } else {
                        inputLayoutEmail.setErrorEnabled(false);
                        etPassword.requestFocus();
                    }
                }
                return false;
            }
        });
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Done on the password field signs in if online. signInAction checks both fields
                // again before sending anything.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (Utils.isOnline(LoginActivity.this))
                        signInAction();
                }
                return false;
            }
        });
    }

    /**
     * Handles only the two bottom sheet views and does nothing while no sheet exists. The sign-up
     * link hides the sheet's contents instead of dismissing it, so the sign-up dialog's dismiss
     * listener can show them again.
     */
    @Override
    public void onClick(View v) {
        if (getBottomSheetDialog() != null) {
            switch (v.getId()) {
                case R.id.btn_dialog_login:
                    if (Utils.isOnline(this))
                        signInAction();
                    break;
                case R.id.tv_sheet_sign_up:
                    FbEvents.signUpClicked("EMAIL_SIGN_UP");
                    if (isOpen()) {
                        hideBottomSheetViews();
                    }
                    SignUp();
                    break;
            }

        }
    }

    /**
     * Validates email and password independently, so both errors can appear at once. For example,
     * a malformed email with a 5-character password shows two errors and sends nothing. Only when
     * both pass are the views locked and the request sent.
     */
    public void signInAction() {
        if (bottomSheetView != null || isOpen()) {
            loginRequest = new LoginRequests(EllariaApplication.getAppContext(), this);
            final Validate validate = new Validate();
            final TextInputLayout inputLayoutEmail = (TextInputLayout) bottomSheetView.findViewById(R.id.input_layout_email_sheet);
            final TextInputLayout inputLayoutPassword = (TextInputLayout) bottomSheetView.findViewById(R.id.input_layout_password_sheet);
            final EditText etMail = (EditText) bottomSheetView.findViewById(R.id.et_sheet_mail);
            final EditText etPassword = (EditText) bottomSheetView.findViewById(R.id.et_sheet_password);
            etMail.setTypeface(ApplicationProperties.fontRobotoLight);
            etPassword.setTypeface(ApplicationProperties.fontRobotoLight);
            String mail = etMail.getText().toString();
            String password = etPassword.getText().toString();
            final boolean mailVal = validate.validateEmail(mail);
            if (!mailVal) {
                inputLayoutEmail.setErrorEnabled(true);
                inputLayoutEmail.setError("Enter valid email address");
            } else {
                inputLayoutEmail.setErrorEnabled(false);
                etPassword.requestFocus();
            }
            final boolean passwordVal = validate
                    .validatePassword(password);
            if (!passwordVal) {
                inputLayoutPassword.setErrorEnabled(true);
                inputLayoutPassword.setError("Password has to be a minimum of 8 characters");
            } else {
                inputLayoutPassword.setErrorEnabled(false);
            }
            if (mailVal && passwordVal) {
                // The sheet is disabled before the request, so repeated taps cannot send a second
                // sign-in. loginError and connectionError re-enable it.
                disableBottomSheetViews();
                inputLayoutEmail.setErrorEnabled(false);
                inputLayoutPassword.setErrorEnabled(false);
                mMail = mail;
                mPassword = password;
                // "1" is the email channel. mMail and mPassword are set just above because
                // signinSuccess stores them.
                loginRequest.signIn(mail, password, "1");
                progressBarBottomSheet.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs all four checks without stopping at the first failure, so every bad field shows its
     * error. mUsername and mMail are updated as each passes, but the request is sent only when all
     * five conditions hold in this same call.
     */
    public void signUpAction() {
        if (dialog != null) {
            loginRequest = new LoginRequests(EllariaApplication.getAppContext(), this);
            Validate validate = new Validate();
            TextInputLayout inputLayoutUserName = (TextInputLayout) dialog.findViewById(R.id.input_layout_user_name);
            TextInputLayout inputLayoutEmail = (TextInputLayout) dialog.findViewById(R.id.input_layout_email);
            TextInputLayout inputLayoutPassword = (TextInputLayout) dialog.findViewById(R.id.input_layout_password);
            TextInputLayout inputLayoutConfirm = (TextInputLayout) dialog.findViewById(R.id.input_layout_confirm_password);
            EditText etUserName = (EditText) dialog.findViewById(R.id.et_dialog_user_name);
            EditText etEmail = (EditText) dialog.findViewById(R.id.et_dialog_mail);
            EditText etPassword = (EditText) dialog.findViewById(R.id.et_dialog_password);
            EditText etConfirm = (EditText) dialog.findViewById(R.id.et_dialog_confirm_password);
            String userName = etUserName.getText().toString();
            final boolean userVal = validate.validUsername(userName);
            final boolean userLen = (userName.length() >= 5);
            if (!userVal) {
                inputLayoutUserName.setErrorEnabled(true);
                inputLayoutUserName.setError(ERROR_USER_CONTAIN_STR);
                etUserName.requestFocus();
            } else if (!userLen) {
                inputLayoutUserName.setErrorEnabled(true);
                inputLayoutUserName.setError("User name must include at least 5 English letters or numbers");
                etUserName.requestFocus();
            } else {
                inputLayoutUserName.setErrorEnabled(false);
                mUsername = userName;
                etEmail.requestFocus();
            }
            String mail = etEmail.getText().toString();
            final boolean mailVal = validate.validateEmail(mail);
            if (!mailVal) {
                inputLayoutEmail.setErrorEnabled(true);
                inputLayoutEmail.setError("Enter valid email address");
            } else {
                inputLayoutEmail.setErrorEnabled(false);
                mMail = mail;
                etPassword.requestFocus();
            }
            String password = etPassword.getText().toString();
            final boolean passwordVal = validate.validatePassword(password);
            if (!passwordVal) {
                inputLayoutPassword.setErrorEnabled(true);
                inputLayoutPassword.setError("Password has to be a minimum of 8 characters");
            } else {
                inputLayoutPassword.setErrorEnabled(false);
                etConfirm.requestFocus();
            }
            String confirmPassword = etConfirm.getText().toString();
            final boolean confirmVal = etPassword.getText().toString()
                    .equals(confirmPassword);
            if (!confirmVal) {
                inputLayoutConfirm.setErrorEnabled(true);
                inputLayoutConfirm.setError("These passwords don't match.");
            } else {
                inputLayoutConfirm.setErrorEnabled(false);
                mPassword = confirmPassword;
            }
            if (userVal && userLen && mailVal && passwordVal && confirmVal) {
                // Email sign-up passes null for the social id and photo arguments. isSignUp is
                // then set so that a later signinSuccess counts this as a sign-up.
                loginRequest.signUp(mUsername, mMail, null, null, mPassword, "1", null);
                isSignUp = true;
                Utils.Log(TAG, "is sign up: " + isSignUp);
                disableDialogViews();
                inputLayoutUserName.setErrorEnabled(false);
                inputLayoutEmail.setErrorEnabled(false);
                inputLayoutPassword.setErrorEnabled(false);
                inputLayoutConfirm.setErrorEnabled(false);
                progressBarDialog.setVisibility(View.VISIBLE);
                btnLoginBottomSheet.setEnabled(false);
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etConfirm.getWindowToken(), 0);
        }
    }

    /**
     * Locks the sheet's button, link and inputs during a sign-in request. This does nothing unless
     * the sheet exists and is open.
     */
    public void disableBottomSheetViews() {
        if (mBottomSheetDialog != null) {
            if (isOpen()) {
                btnLoginBottomSheet.setEnabled(false);
                tvSignUpBottomSheet.setEnabled(false);
                getBottomSheetView().findViewById(R.id.input_layout_email_sheet).setEnabled(false);
                getBottomSheetView().findViewById(R.id.input_layout_password_sheet).setEnabled(false);
                getBottomSheetView().findViewById(R.id.et_sheet_mail).setEnabled(false);
                getBottomSheetView().findViewById(R.id.et_sheet_password).setEnabled(false);
            }
        }
    }

    /**
     * Undoes disableBottomSheetViews, under the same conditions.
     */
    public void enableBottomSheetViews() {
        if (mBottomSheetDialog != null) {
            if (isOpen()) {
                btnLoginBottomSheet.setEnabled(true);
                tvSignUpBottomSheet.setEnabled(true);
                getBottomSheetView().findViewById(R.id.input_layout_email_sheet).setEnabled(true);
                getBottomSheetView().findViewById(R.id.input_layout_password_sheet).setEnabled(true);
                getBottomSheetView().findViewById(R.id.et_sheet_mail).setEnabled(true);
                getBottomSheetView().findViewById(R.id.et_sheet_password).setEnabled(true);
            }
        }
    }

    /**
     * Hides the sheet's contents without dismissing it, so the sign-up dialog can appear over it.
     * isOpen stays true.
     */
    public void hideBottomSheetViews() {
        if (mBottomSheetDialog != null) {
            if (isOpen()) {
                btnLoginBottomSheet.setVisibility(View.INVISIBLE);
                progressBarBottomSheet.setVisibility(View.INVISIBLE);
                tvSignUpBottomSheet.setVisibility(View.INVISIBLE);
                getBottomSheetView().findViewById(R.id.ll_sheet_texts).setVisibility(View.INVISIBLE);
                getBottomSheetView().findViewById(R.id.input_layout_email_sheet).setVisibility(View.INVISIBLE);
                getBottomSheetView().findViewById(R.id.input_layout_password_sheet).setVisibility(View.INVISIBLE);
                getBottomSheetView().findViewById(R.id.et_sheet_mail).setVisibility(View.INVISIBLE);
                getBottomSheetView().findViewById(R.id.et_sheet_password).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Restores everything hideBottomSheetViews hid, including the progress bar.
     */
    public void showBottomSheetViews() {
        if (mBottomSheetDialog != null) {
            if (isOpen()) {
                btnLoginBottomSheet.setVisibility(View.VISIBLE);
                progressBarBottomSheet.setVisibility(View.VISIBLE);
                tvSignUpBottomSheet.setVisibility(View.VISIBLE);
                getBottomSheetView().findViewById(R.id.ll_sheet_texts).setVisibility(View.VISIBLE);
                getBottomSheetView().findViewById(R.id.input_layout_email_sheet).setVisibility(View.VISIBLE);
                getBottomSheetView().findViewById(R.id.input_layout_password_sheet).setVisibility(View.VISIBLE);
                getBottomSheetView().findViewById(R.id.et_sheet_mail).setVisibility(View.VISIBLE);
                getBottomSheetView().findViewById(R.id.et_sheet_password).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the sheet's busy state: it re-enables the login button and hides the spinner. Each
     * view is null-checked first.
     */
    public void hideBottomSheetProgressBar() {
        if (mBottomSheetDialog != null) {
            if (isOpen()) {
                if (btnLoginBottomSheet != null)
                    btnLoginBottomSheet.setEnabled(true);
                if (progressBarBottomSheet != null)
                    progressBarBottomSheet.setVisibility(View.INVISIBLE);
            }
        }
    }

    //Enable the views of the sign up dialog
    public void enableDialogViews() {
        // Acts only while the sign-up dialog is showing, so a closed dialog is left alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.findViewById(R.id.et_dialog_user_name).setEnabled(true);
            dialog.findViewById(R.id.et_dialog_mail).setEnabled(true);
            dialog.findViewById(R.id.et_dialog_password).setEnabled(true);
            dialog.findViewById(R.id.et_dialog_confirm_password).setEnabled(true);
            dialog.findViewById(R.id.btn_dialog_login).setEnabled(true);
            dialog.findViewById(R.id.input_layout_user_name).setEnabled(true);
            dialog.findViewById(R.id.input_layout_email).setEnabled(true);
            dialog.findViewById(R.id.input_layout_password).setEnabled(true);
            dialog.findViewById(R.id.input_layout_confirm_password).setEnabled(true);
        }
    }

    //Disable the views of the sign up dialog
    public void disableDialogViews() {
        // Locks all inputs and the submit button of the sign-up dialog while its request runs.
        if (dialog != null && dialog.isShowing()) {
            dialog.findViewById(R.id.et_dialog_user_name).setEnabled(false);
            dialog.findViewById(R.id.et_dialog_mail).setEnabled(false);
            dialog.findViewById(R.id.et_dialog_password).setEnabled(false);
            dialog.findViewById(R.id.et_dialog_confirm_password).setEnabled(false);
            dialog.findViewById(R.id.btn_dialog_login).setEnabled(false);
            dialog.findViewById(R.id.input_layout_user_name).setEnabled(false);
            dialog.findViewById(R.id.input_layout_email).setEnabled(false);
            dialog.findViewById(R.id.input_layout_password).setEnabled(false);
            dialog.findViewById(R.id.input_layout_confirm_password).setEnabled(false);
        }
    }

    /**
     * Hides the sign-up dialog's spinner. The spinner field is set only when a sign-up dialog is
     * built, so before that this does nothing.
     */
    public void hideSignUpDialogProgressBar() {
        if (progressBarDialog != null)
            progressBarDialog.setVisibility(View.INVISIBLE);
    }

    /**
     * Sends a social sign-up using the provider id in three argument positions. Facebook ("3")
     * sends no photo and Google+ ("4") sends the profile photo URL; any other signup_type sends
     * nothing.
     */
    public void doSignUp() {
        loginRequest = new LoginRequests(EllariaApplication.getAppContext(), this);
        if (signup_type.equals("3")) {
            loginRequest.signUp(userName, userOutSourceId, userOutSourceId, userEmail, userOutSourceId, "3", null);
        } else if (signup_type.equals("4")) {
            loginRequest.signUp(userName, userOutSourceId, userOutSourceId, userEmail, userOutSourceId, "4", profilePhoto);
        }
    }

    /**
     * Treats a non-null, non-"0", all-digit id as success: "57" is accepted, "0" and "-1" (the
     * minus is not a digit) are not. On success it saves the account, registers for GCM and
     * Mixpanel, and hands off to startSplashActivity; on failure it re-enables the buttons and
     * shows a retry toast.
     */
    public void socialSignupResult(String userID) {
        Utils.Log(TAG, "social sign up id: " + userID);
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mixpanel_token));
        if (userID != null && !userID.equalsIgnoreCase("0") && TextUtils.isDigitsOnly(userID)) {
            if (signup_type.equals("3")) {
                // Saves the Facebook account to the same preference keys the rest of the app
                // reads, with "tip" reset to 0, and mirrors it into UserInstance.
                SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("nickName", getUsername());
                editor.putString("email", getUserEmail());
                editor.putString("type", "3");
                editor.putString("uid", userID);
                editor.putString("gender", getGender());
                editor.putString("birthday", getBirthday());
                editor.putInt("tip", 0);
                editor.apply();
                UserInstance.getInstance().saveCredentials(userID, getUsername(), getUserEmail(), "3", birthday, gender);
                FbEvents.signUpCompleted("FB");
                MixpanelEllaria.with(this).createdAccount();
                mixpanel.track("Signup Process Facebook Created Success New");
            } else if (signup_type.equals("4")) {
                // Same saved fields as the Facebook branch but with type "4". An extra Mixpanel
                // event carries the Google id as "key".
                SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("nickName", getUsername());
                editor.putString("email", getUserEmail());
                editor.putString("gender", getGender());
                editor.putString("birthday", getBirthday());
                editor.putString("type", "4");
                editor.putString("uid", userID);
                editor.putInt("tip", 0);
                editor.apply();
                UserInstance.getInstance().saveCredentials(userID, getUsername(), getUserEmail(), "4", birthday, gender);

                FbEvents.signUpCompleted("GP");
                MixpanelEllaria.with(this).createdAccount();
                mixpanel.track("Signup Process GP Created Success New");
                try {
                    JSONObject userInfo = new JSONObject();
                    userInfo.put("userid", userID);
                    userInfo.put("key", getOutSourceUserID());
                    mixpanel.track("Signup Process GP Created Success", userInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            gcmRegistration.setGcm(GoogleCloudMessaging.getInstance(this));
            gcmRegistration.setRegid(gcmRegistration.getRegistrationId(this));
            gcmRegistration.registerInBackground();
            MixpanelAPI.People people = mixpanel.getPeople();
            people.identify(mixpanel.getDistinctId());
            people.set("UserId", userID);
            // Must come before startSplashActivity, which reads mIsSignup to decide whether the
            // terms screen comes first.
            setIsSignup(true);
            startSplashActivity();
        } else {
            // For Google+ the account is also signed out, so the next attempt can pick an account
            // again.
            if (signup_type.equals("3")) {
                enableButtons();
                Toast.makeText(this, "Sorry, please try connecting again",
                        Toast.LENGTH_SHORT).show();
            } else if (signup_type.equals("4")) {
                enableButtons();
                signOutFromGplus();
                Toast.makeText(this, "Sorry, please try connecting again",
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Email success path. It stores email, password, type "1" and uid in preferences, records the
     * Mixpanel log-in, and, if the request was a sign-up, turns the isSignUp marker into mIsSignup
     * before moving on.
     */
    public void signinSuccess(String uid) {
        SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("email", mMail);
        editor.putString("password", mPassword);
        editor.putString("type", "1");
        editor.putString("uid", uid);
        editor.putInt("tip", 0);
        editor.apply();
        UserInstance.getInstance().saveCredentials(uid, null, mMail, "1");
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mixpanel_token));
        mixpanel.identify(mixpanel.getDistinctId());
        mixpanel.track("Email Log In Completed", null);
        // isSignUp is used up here. Reset to false, it becomes mIsSignup so startSplashActivity
        // can show the terms screen.
        if (isSignUp) {
            mixpanel.track("Email Sign up Completed New");
            FbEvents.signUpCompleted("EMAIL");
            isSignUp = false;
            setIsSignup(true);
        } else {
            mixpanel.track("Email Log In Completed New");
        }

        MixpanelAPI.People people = mixpanel.getPeople();
        people.identify(mixpanel.getDistinctId());
        people.set("UserId", uid);
        startSplashActivity();
    }

    /**
     * Restores every control (sheet, dialog and entry buttons), closes all progress indicators,
     * then shows a red, full-width toast at the top.
     */
    public void loginError(String error) {
        enableBottomSheetViews();
        enableDialogViews();
        enableButtons();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        hideBottomSheetProgressBar();
        hideSignUpDialogProgressBar();
        Toast toast = null;
        // Messages longer than 4 characters are shown as given. Shorter ones, for example "" or
        // "null", are replaced by a generic message.
        if (error.length() > 4) {
            toast = Toast.makeText(getBaseContext(),
                    error, Toast.LENGTH_SHORT);
        } else {
            final String ERROR_LOGIN_STR = "Sorry, login didn’t work this time";
            toast = Toast.makeText(getBaseContext(),
                    ERROR_LOGIN_STR, Toast.LENGTH_SHORT);
        }
        toast.getView().setBackgroundColor(Color.RED);
        TextView text = (TextView) toast.getView().findViewById(
                android.R.id.message);
        text.setTextColor(Color.BLACK);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.show();


    }

    /**
     * Same restore-and-toast path as loginError with a fixed message. Unlike loginError it does
     * not touch the three entry buttons.
     */
    public void connectionError() {
        enableBottomSheetViews();
        enableDialogViews();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        hideSignUpDialogProgressBar();
        hideBottomSheetProgressBar();
        Toast toast = Toast.makeText(getBaseContext(),
                "Connection error, please try again", Toast.LENGTH_SHORT);
        toast.getView().setBackgroundColor(Color.RED);
        TextView text = (TextView) toast.getView().findViewById(
                android.R.id.message);
        text.setTextColor(Color.BLACK);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.show();

    }

    /**
     * Locks the entry buttons and creates the CallbackManager that onActivityResult forwards to.
     * The callback is registered before the permission request so the result has somewhere to go.
     */
    private void signInWithFacebook() {
        disableButtons();
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new
                FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        android.util.Log.i(TAG, "LoginManager FacebookCallback onSuccess");
                        FbEvents.signUpProcess("FB_PERMISSION_SUCCESS");
                        // A token is saved as the current one and used to fetch the profile.
                        // Cancel and error end the permission step and re-enable the buttons.
                        if (loginResult.getAccessToken() != null) {
                            AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                            getFacebookLoginData(loginResult.getAccessToken());
                        }
                    }

                    @Override
                    public void onCancel() {
                        android.util.Log.i(TAG, "LoginManager FacebookCallback onCancel");
                        FbEvents.signUpProcess("FB_PERMISSION_CANCEL");
                        FbEvents.signUpProcess("PERMISSION_END");
                        enableButtons();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        android.util.Log.i(TAG, "LoginManager FacebookCallback onError");
                        FbEvents.signUpProcess("FB_PERMISSION_ERROR");
                        FbEvents.signUpProcess("PERMISSION_END");
                        enableButtons();
                        Toast.makeText(LoginActivity.this, "Facebook login failed", Toast.LENGTH_SHORT).show();

                    }
                });
        // Asks for read permissions only. The email and birthday read in getFacebookLoginData
        // depend on "email" and "user_birthday" being granted here.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_birthday", "email", "user_friends"));
    }

    /**
     * Fetches the "me" profile with the listed fields, stores them in the profile fields and
     * Mixpanel, and then sends a Facebook sign-up. A Graph error or empty response only re-enables
     * the buttons.
     */
    private void getFacebookLoginData(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                        String id = null;
                        String userName = null;
                        String eMail = null;
                        String gender = null;
                        String birthday = null;
                        if (graphResponse.getError() == null && jsonObject != null) {
                            Utils.Log(TAG, "facebook graph responce: " + jsonObject.toString());
                            try {
                                // Each key is read only if present. A missing email leaves eMail
                                // null, and then userEmail keeps any earlier value. A
                                // JSONException partway leaves the later fields null but the
                                // sign-up still goes ahead.
                                if (jsonObject.has("id")) {
                                    id = jsonObject.getString("id");
                                }
                                if (jsonObject.has("name")) {
                                    userName = jsonObject.getString("name");
                                }
                                if (jsonObject.has("gender")) {
                                    gender = jsonObject.getString("gender");
                                }
                                if (jsonObject.has("email")) {
                                    eMail = jsonObject.getString("email");
                                }
                                if (jsonObject.has("birthday")) {
                                    birthday = jsonObject.getString("birthday");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            setUsername(userName);
                            setGender(gender);
                            setBirthday(birthday);
                            setOutSourceId(id);
                            if (eMail != null) {
                                setUserEmail(eMail);
                            }
                            MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(R.string.mixpanel_token));
                            try {
                                JSONObject superProperties = new JSONObject();
                                superProperties.put("Gender", gender);
                                superProperties.put("Name", userName);
                                superProperties.put("Birthday", birthday);
                                // registerSuperPropertiesOnce does not overwrite properties
                                // already registered, so the first profile seen on this device
                                // keeps its values.
                                mixpanel.registerSuperPropertiesOnce(superProperties);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            MixpanelAPI.People people = mixpanel.getPeople();
                            people.identify(mixpanel.getDistinctId());
                            people.set("Gender", gender);
                            people.set("Name", userName);
                            people.set("Age", birthday);
                            FbEvents.signUpProcess("PERMISSION_END");
                            loginRequest = new LoginRequests(EllariaApplication.getAppContext(), LoginActivity.this);
                            loginRequest.signUpFacebook(userName, id, eMail);
                        } else {
                            enableButtons();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,link,gender,email,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Builds a display name for Mixpanel. The prefix test is case-sensitive: manufacturer "maker"
     * with model "maker Z1" gives "Maker Z1", while model "Z1" gives "Maker Z1" through the
     * concatenation.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "". Otherwise only the first character is upper-cased, so "maker"
     * becomes "Maker" and "MAKER" is left as it is.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @Override
    public void onBackPressed() {
        backPressCounter++;
        if (backPressCounter > 1) {
            Intent intent = new Intent(getApplicationContext(),
                    EllariaActivity.class);
            intent.putExtra("finish", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the menu key so it has no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing while the client is still connecting. Otherwise it marks the sign-in as
     * user-started, allows a fresh profile fetch and tries to resolve the stored failure.
     */
    private void signInWithGplus() {
        if (!mGoogleApiClient.isConnecting()) {
            mSignInClicked = true;
            gotGProfile = false;
            resolveSignInError();
        }
    }

    /**
     * Starts the resolution only if the stored failure has one and the user asked to sign in;
     * otherwise it waits for onConnectionFailed. A failed send clears the in-progress flag and
     * reconnects to get a new result. A bad window token or a missing result signs the account
     * out.
     */
    private void resolveSignInError() {
        try {
            if (mConnectionResult.hasResolution() && mSignInClicked) {
                Utils.Log(TAG, "startResolutionForResult");
                // Replaces the dialog with a shown one only if a dialog object already exists,
                // which SignUpWithGooglePlus arranges.
                if (progressDialog != null) {
                    progressDialog = ProgressDialog.show(LoginActivity.this, "Please wait",
                            "Please wait", true);
                }
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(this, REQUEST_CODE_SIGN_IN);
            }
        } catch (IntentSender.SendIntentException e) {
            mIntentInProgress = false;
            mGoogleApiClient.connect();
        } catch (WindowManager.BadTokenException | NullPointerException e) {
            e.printStackTrace();
            signOutFromGplus();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        FbEvents.signUpProcess("GP_PERMISSION_SUCCESS");
        if (mSignInClicked && !gotGProfile) {
            getGoogleProfileInformation();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        FbEvents.signUpProcess("GP_PERMISSION_ERROR");
        FbEvents.signUpProcess("PERMISSION_END");
        if (!result.hasResolution()) {
            Utils.Log(TAG, result.toString());
        } else {
            if (!mIntentInProgress) {
                mConnectionResult = result;
                if (mSignInClicked) {
                    resolveSignInError();
                }
            }
        }
    }

    /**
     * Only a connected client is changed. Clearing the default account makes Google ask for an
     * account next time, and the reconnect produces a new ConnectionResult for the next attempt.
     */
    private void signOutFromGplus() {
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
            enableButtons();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects after any suspension, whatever the cause code.
        mGoogleApiClient.connect();
    }

    /**
     * Reads the current person and account email, copies them into the profile fields and
     * Mixpanel, and asks the server whether the credentials exist with channel "4". When there is
     * no person, it signs out and re-enables the buttons. Any exception is printed and the
     * controls stay as they are.
     */
    private void getGoogleProfileInformation() {
        try {
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi
                        .getCurrentPerson(mGoogleApiClient);
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
                String id = currentPerson.getId();
                String userName = currentPerson.getDisplayName();
                String personPhotoUrl = currentPerson.getImage().getUrl();
                String birthday = currentPerson.getBirthday();
                Integer genderCode = currentPerson.getGender();
                String gender = null;
                // Gender codes 0, 1 and 2 become "Male", "Female" and "Other"; a null or any other
                // code leaves gender null.
                if (genderCode != null)
                    switch (genderCode) {
                        case 0:
                            gender = "Male";
                            break;
                        case 1:
                            gender = "Female";
                            break;
                        case 2:
                            gender = "Other";
                            break;
                    }
                Utils.Log(TAG, "Name: " + userName + "\n Gender: "
                        + gender + "\n email: " + email + "\n Image: "
                        + personPhotoUrl + "\n id: " + id + "\n birthday: " + birthday);
                setUsername(userName);
                setOutSourceId(id);
                setProfilePhoto(personPhotoUrl);
                setUserEmail(email);
                setGender(gender);
                setBirthday(birthday);
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(R.string.mixpanel_token));
                try {
                    JSONObject superProperties = new JSONObject();
                    superProperties.put("Gender", gender);
                    superProperties.put("Name", userName);
                    superProperties.put("Birthday", birthday);
                    mixpanel.registerSuperPropertiesOnce(superProperties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MixpanelAPI.People people = mixpanel.getPeople();
                people.identify(mixpanel.getDistinctId());
                people.set("Gender", gender);
                people.set("Name", userName);
                people.set("Age", birthday);
                // Set before the request is sent, so a later onConnected or onActivityResult does
                // not fetch and send the profile again.
                gotGProfile = true;
                if (progressDialog != null) {
                    progressDialog = ProgressDialog.show(
                            LoginActivity.this, "Connecting", "Please wait", true);
                }
                setSignup_type("4");
                FbEvents.signUpProcess("PERMISSION_END");
                loginRequest = new LoginRequests(
                        EllariaApplication.getAppContext(), this);
                loginRequest.isCredentialExist(userName, id, id, email, "4");
            } else {
                signOutFromGplus();
                gotGProfile = false;
                enableButtons();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by startSplashActivity through mIsSignup. onCreate resets it to false.
     */
    public void setIsSignup(boolean isSignup) {
        mIsSignup = isSignup;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getUsername() {
        return userName;
    }

    public void setUsername(String username) {
        this.userName = username;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String useremail) {
        this.userEmail = useremail;
    }

    public String getOutSourceUserID() {
        return userOutSourceId;
    }

    public void setOutSourceId(String id) {
        this.userOutSourceId = id;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public boolean getIsSignup() {
        return mIsSignup;
    }

    public boolean isUserNameExist() {
        return isUserNameExist;
    }

    public void setIsUserNameExist(boolean isUserNameExist) {
        this.isUserNameExist = isUserNameExist;
    }

    /**
     * Returns the channel code set by the button handlers: "1", "3" or "4", or null before any
     * button was pressed.
     */
    public String getSignup_type() {
        return signup_type;
    }

    public void setBottomSheetView(View bottomSheetView) {
        this.bottomSheetView = bottomSheetView;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public void setSignup_type(String signUpType) {
        signup_type = signUpType;
    }

    /**
     * True between showing the bottom sheet and its dismissal; every bottom sheet helper checks
     * it.
     */
    public boolean isOpen() {
        return isOpen;
    }

    public void setIsOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public View getBottomSheetView() {
        return bottomSheetView;
    }

    public BottomSheetDialog getBottomSheetDialog() {
        return mBottomSheetDialog;
    }

    /**
     * Replaced on each showEmailSignInBottomSheet call and set to null in startSplashActivity. The
     * bottom sheet helpers test this field for null.
     */
    public void setBottomSheetDialog(BottomSheetDialog mBottomSheetDialog) {
        this.mBottomSheetDialog = mBottomSheetDialog;
    }
}

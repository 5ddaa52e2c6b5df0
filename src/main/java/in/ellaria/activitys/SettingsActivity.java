/*
 * Runs the settings screen. onCreate binds the toolbar, shows the installed version name and
 * applies one typeface to the labels, and the public methods that take a View open dialogs,
 * screens or flows. Two of them build a custom Dialog and store it in the shared dialog field,
 * which onResume checks so the notification dialog is not opened twice. Notification choices reach
 * the "Prefs" preferences only when Save is pressed. Logout wipes those preferences and session
 * state, then returns to EllariaActivity with exit extras, while the verify button's label,
 * refreshed on each resume, picks the flow verifyNumber opens.
 */
package in.ellaria.activitys;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.network.volleyRequests.AskRequests;
import in.ellaria.sms.verify.SmsVerifyActivity;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

public class SettingsActivity extends BaseActivity {

    /**
     * Tag passed to Utils.Log by the logout and feedback handlers.
     */
    private static final String TAG = "SettingsActivity";

    /**
     * Set to this in onCreate and used as the Context for the analytics and email-chooser calls;
     * it is null until onCreate reaches that assignment.
     */
    private SettingsActivity activity;
    /**
     * Holds whichever custom dialog was opened last, by joinPostToPaidProgram or
     * notificationSettings; each call replaces it, and the button listeners dismiss through this
     * field rather than a local variable.
     */
    private Dialog dialog;
    /**
     * Its text doubles as state: onResume sets it from the server verification flag, and
     * verifyNumber compares it to decide whether to start the update flow.
     */
    private Button btnVerifyNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter animation for opening the screen; moveBack plays the reverse pair when leaving.
        overridePendingTransition(R.anim.slide_up_fade, R.anim.out_stay_fast);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_setting);
        // Failures while installing the toolbar as the action bar are printed and ignored; the
        // insets call below runs either way and needs the toolbar to exist in the layout.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
        toolbar.setContentInsetsAbsolute(0, 0);

        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button version = (Button) findViewById(R.id.btn_settings_version);
        version.setTypeface(ApplicationProperties.fontRobotoLight);
        // Stays null if the package lookup fails, in which case the button shows no text and
        // sendFeedBack appends that same empty label.
        String vString = null;
        try {
            vString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version.setText(vString);

        activity = this;

        ((TextView) findViewById(R.id.text_settings_account)).setTypeface(ApplicationProperties.fontRobotoLight);
        ((Button) findViewById(R.id.btn_settings_feedback)).setTypeface(ApplicationProperties.fontRobotoLight);
        ((Button) findViewById(R.id.btn_notifications_settings)).setTypeface(ApplicationProperties.fontRobotoLight);
        ((Button) findViewById(R.id.btn_settings_join_paid_to_post)).setTypeface(ApplicationProperties.fontRobotoLight);
        ((TextView) findViewById(R.id.text_settings_version)).setTypeface(ApplicationProperties.fontRobotoLight);
        ((Button) findViewById(R.id.btn_settings_version)).setTypeface(ApplicationProperties.fontRobotoLight);
        ((TextView) findViewById(R.id.text_settings_terms)).setTypeface(ApplicationProperties.fontRobotoLight);
        ((Button) findViewById(R.id.btn_settings_privacy)).setTypeface(ApplicationProperties.fontRobotoLight);
        ((TextView) findViewById(R.id.text_settings_logout)).setTypeface(ApplicationProperties.fontRobotoLight);
        ((Button) findViewById(R.id.btn_settings_logout)).setTypeface(ApplicationProperties.fontRobotoLight);
        ((Button) findViewById(R.id.btn_settings_terms)).setTypeface(ApplicationProperties.fontRobotoLight);
        // Kept in a field because onResume and verifyNumber read and change its label after
        // creation.
        btnVerifyNumber = (Button) findViewById(R.id.btn_settings_verify_phone);
        btnVerifyNumber.setTypeface(ApplicationProperties.fontRobotoLight);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // When launched with the extra "fromOuter" set to true, the notification dialog opens
        // straight away. The intent is never changed, so this happens on every resume when no
        // dialog is already showing. Passing
        // null is harmless because notificationSettings ignores its view argument.
        if (getIntent() != null && getIntent().getBooleanExtra("fromOuter", false)
                && (dialog == null || !dialog.isShowing())) {
            notificationSettings(null);
        }
        // label depends on whether the number is already verified on the server
        if (!Utils.readBooleanFromSettings(EllariaApplication.getAppContext(), "verify_number_in_server", false)) {
            btnVerifyNumber.setText(R.string.verify_phone_number);
        } else {
            btnVerifyNumber.setText(R.string.update_number_verification);
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass handles the back navigation first; moveBack then adds the click sound and
        // the closing animation. The toolbar back arrow also routes through here.
        super.onBackPressed();
        moveBack();
    }

    /**
     * Shared exit path: plays the click sound, finishes, then sets the slide-down animation, which
     * is called after finish() so it applies to this exit.
     */
    private void moveBack() {
        Utils.playClick(this);
        finish();
        overridePendingTransition(R.anim.out_stay_fast, R.anim.slide_down_fade);
    }

    /**
     * Builds a title-less dialog whose layout reuses the notification dialog's view ids for title,
     * message and buttons, and stores it in the dialog field.
     */
    public void joinPostToPaidProgram(View v) {
        dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature has to run before setContentView, otherwise Android throws when the
        // feature is requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_join_paid_to_post);
        dialog.setCancelable(true);
        TextView title = (TextView) dialog.findViewById(R.id.notifications_title);
        title.setText(R.string.sign_up_get_paid_to_post_title);
        title.setTypeface(ApplicationProperties.fontRobotoLight);
        TextView msg = (TextView) dialog.findViewById(R.id.notifications_message);
        msg.setText(R.string.sign_up_for_paid_to_post_message);
        msg.setTypeface(ApplicationProperties.fontRobotoLight);
        Button save = (Button) dialog.findViewById(R.id.notifications_save);
        save.setTypeface(ApplicationProperties.fontRobotoLight);
        save.setText(R.string.sign_up);

        Button cancel = (Button) dialog.findViewById(R.id.notifications_cancel);
        cancel.setTypeface(ApplicationProperties.fontRobotoLight);
        cancel.setText(R.string.cancel);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline nothing happens: no request is sent and the dialog stays open for
                // another try.
                if (Utils.isOnline(SettingsActivity.this)) {
                    new AskRequests(SettingsActivity.this).signPayForPost();
                    // The confirmation is shown whatever signPayForPost does, since its outcome is
                    // not checked here.
                    Toast.makeText(SettingsActivity.this, "Your request has been submitted.", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Seeds three checkboxes from stored flags, each defaulting to true when absent, so a user
     * with nothing saved sees every option enabled.
     */
    public void notificationSettings(View v) {
        // Captured for the Save listener, which writes the choices through this preferences
        // object.
        final SharedPreferences settings = getSharedPreferences("Prefs", 0);
        boolean notification = Utils.readBooleanFromSettings(SettingsActivity.this, "notifications", true);
        boolean isQuickResponseOn = Utils.readBooleanFromSettings(SettingsActivity.this, "quickResponse", true);
        boolean messagesAlert = Utils.readBooleanFromSettings(SettingsActivity.this, "messagesAlert", true);
        dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notifications_settings_dialog);
        dialog.setCancelable(true);
        TextView tv = (TextView) dialog.findViewById(R.id.notifications_title);
        Button save = (Button) dialog.findViewById(R.id.notifications_save);
        Button cancel = (Button) dialog.findViewById(R.id.notifications_cancel);
        final CheckBox isNotificationsOn = (CheckBox) dialog.findViewById(R.id.notifications_check_box);
        final CheckBox isMessagesAlertsOn = (CheckBox) dialog.findViewById(R.id.notifications_messages_cb);
        final CheckBox showQuickResponseWindow = (CheckBox) dialog.findViewById(R.id.notifications_alerts);
        tv.setTypeface(ApplicationProperties.fontRobotoLight);
        save.setTypeface(ApplicationProperties.fontRobotoLight);
        cancel.setTypeface(ApplicationProperties.fontRobotoLight);
        isNotificationsOn.setChecked(notification);
        isMessagesAlertsOn.setChecked(messagesAlert);
        showQuickResponseWindow.setChecked(isQuickResponseOn);
        // The two sub-options are shown only while the master switch is on; the listener on
        // isNotificationsOn keeps this rule when the user toggles it.
        if (notification) {
            isMessagesAlertsOn.setVisibility(View.VISIBLE);
            showQuickResponseWindow.setVisibility(View.VISIBLE);
        } else {
            isMessagesAlertsOn.setVisibility(View.GONE);
            showQuickResponseWindow.setVisibility(View.GONE);
        }
        // Toggling only logs an analytics event; the new value is not stored until Save.
        showQuickResponseWindow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppEventsLogger logger = AppEventsLogger.newLogger(SettingsActivity.this);
                Bundle parameters = new Bundle();
                if (isChecked) {
                    parameters.putString("ACTION", "ON");
                } else {
                    parameters.putString("ACTION", "OFF");
                }
                logger.logEvent("POPUP_SETTINGS", parameters);
            }
        });
        // Hiding the sub-options does not uncheck them, so Save still writes their last state.
        // Example: unchecking the master with both sub-boxes checked saves notifications=false,
        // quickResponse=true, messagesAlert=true.
        isNotificationsOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppEventsLogger logger = AppEventsLogger.newLogger(SettingsActivity.this);
                Bundle parameters = new Bundle();
                if (isChecked) {
                    isMessagesAlertsOn.setVisibility(View.VISIBLE);
                    showQuickResponseWindow.setVisibility(View.VISIBLE);
                    parameters.putString("ACTION", "ON");
                } else {
                    isMessagesAlertsOn.setVisibility(View.GONE);
                    showQuickResponseWindow.setVisibility(View.GONE);
                    parameters.putString("ACTION", "OFF");
                }
                logger.logEvent("POPUP_SETTINGS", parameters);
            }
        });
        // Save persists all three boxes together with apply(), which writes to disk
        // asynchronously; Cancel or dismissing with back leaves the stored values untouched.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("notifications", isNotificationsOn.isChecked());
                editor.putBoolean("quickResponse", showQuickResponseWindow.isChecked());
                editor.putBoolean("messagesAlert", isMessagesAlertsOn.isChecked());
                editor.apply();
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Opens the terms screen with fromSignup set to false and no transition animation.
     */
    public void showTerms(View v) {
        Intent intent = new Intent(SettingsActivity.this, TermsActivity.class);
        intent.putExtra("fromSignup", false);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Same pattern as showTerms for the privacy screen, without extras.
     */
    public void showPrivacy(View v) {
        Intent intent = new Intent(SettingsActivity.this, PrivacyActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Logs and tracks the tap, then asks for confirmation; all logout work happens only in the
     * positive button's handler.
     */
    public void doLogout(View v) {
        Utils.Log(TAG, "doLogout");
        MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(activity, getResources().getString(R.string.mixpanel_token));
        mixpanelAPI.track("Clicked Log Out", null);
        TextView textView = (TextView) new AlertDialog.Builder(SettingsActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("")
                .setMessage("Are you sure you want to log out?")
                .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Teardown order: mark the user offline, send the widget DELETE broadcast,
                        // wipe every entry in "Prefs" so saved flags such as the notification
                        // choices fall back to defaults, then end the Facebook login.
                        ActionHelper.setOffline();
                        Intent widget_intent = new Intent("in.ellaria.widget.DELETE");
                        sendBroadcast(widget_intent);

                        SharedPreferences settings = getSharedPreferences("Prefs", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.clear();
                        editor.apply();
                        logOut();
                        // The confirm event is tracked after the preferences are cleared, using a
                        // fresh instance lookup for the same token.
                        MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(activity, getResources().getString(R.string.mixpanel_token));
                        mixpanelAPI.track("Clicked Confirm Log Out", null);
                        Intent intent = new Intent(getApplicationContext(), EllariaActivity.class);
                        // CLEAR_TOP with the EXIT and finishApplication extras sends the user back
                        // to an existing EllariaActivity instance. This activity finishes first so
                        // it is not left on the stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        intent.putExtra("finishApplication", true);
                        // The cached user instance is cleared before this activity finishes and
                        // EllariaActivity is started.
                        UserInstance.clearInstance();
                        finish();
                        startActivity(intent);
                    }
                })
                .setNegativeButton("cancel", null)
                .show().findViewById(android.R.id.message);
        // The message view exists only once show() has built the dialog, so the typeface is
        // applied to the returned dialog's view afterwards.
        textView.setTypeface(ApplicationProperties.fontRobotoLight);
    }

    /**
     * Builds an email intent whose body leaves blank lines for the user's text, followed by the
     * version label shown on this screen.
     */
    public void sendFeedBack(View v) {
        Utils.Log(TAG, "sendFeedBack");
        Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
        // The rfc822 type limits the chooser to apps that handle email messages.
        feedbackIntent.setType("message/rfc822");
        feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Hi Example team!");
        feedbackIntent.putExtra(Intent.EXTRA_TEXT, "\r\n"
                + "\r\n"
                + "\r\n"
                + "Version: " + ((Button) findViewById(R.id.btn_settings_version)).getText()
        );
        // If no app can take the intent, startActivity throws ActivityNotFoundException and a
        // toast is shown instead of the chooser.
        try {
            activity.startActivity(Intent.createChooser(feedbackIntent, "Send mail..."));
            activity.overridePendingTransition(0, 0);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * FacebookSdk is initialized with the application context right before LoginManager is used to
     * end the login session.
     */
    void logOut() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        LoginManager.getInstance().logOut();
    }

    /**
     * Not verified opens SmsVerifyActivity plainly; verified opens it with updateVerify=true only
     * when the label matches the update text set in onResume. Example: flag true and label
     * update_number_verification gives the update flow, while flag true with any other label does
     * nothing.
     */
    public void verifyNumber(View v) {

        if (!Utils.readBooleanFromSettings(EllariaApplication.getAppContext(), "verify_number_in_server", false)) {
            Intent in1 = new Intent(SettingsActivity.this, SmsVerifyActivity.class);
            startActivity(in1);
        } else if ((Utils.readBooleanFromSettings(EllariaApplication.getAppContext(), "verify_number_in_server", true)) && btnVerifyNumber.getText().toString().equals(getResources().getString(R.string.update_number_verification))) {
            Intent in1 = new Intent(SettingsActivity.this, SmsVerifyActivity.class);
            in1.putExtra("updateVerify", true);
            startActivity(in1);
        }
    }

}

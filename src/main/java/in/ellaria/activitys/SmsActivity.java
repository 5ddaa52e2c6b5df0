/*
 * Runs a four-page wizard for sending an anonymous SMS: pages 0 and 1 lead to a message, page 2
 * searches contacts, and page 3 previews the chosen text and sends it. The pager's fragments call
 * back into onCategoryPicked, onMessagePicked, onContactChosen and setCategoriesLoaded.
 * SecretSmsRequests reports the free-message count through onResult and each send through a
 * SendSmsResult. The fields message, contact and lastStep carry the user's choices between pages.
 * A full-screen progress overlay blocks input until both the categories and the permissions have
 * loaded, and a verification dialog is offered on some launches, driven by counters kept in
 * settings.
 */
package in.ellaria.activitys;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.customviews.NonSwipeableViewPager;
import in.ellaria.model.Contact;
import in.ellaria.network.volleyRequests.SecretSmsRequests;
import in.ellaria.sms.SmsChosenMessageFragment;
import in.ellaria.sms.SmsContactsFragment;
import in.ellaria.sms.SmsPagerAdapter;
import in.ellaria.sms.verify.SmsVerifyActivity;
import in.ellaria.utils.Utils;

import java.util.ArrayList;

/**
 * Implements PermissionsResult so that the permission request made in onCreate reports back
 * through onResult.
 */
public class SmsActivity extends BaseActivity implements View.OnClickListener, SecretSmsRequests.PermissionsResult {

  /**
   * Mirrors the dialog checkbox, and is written to settings only when one of the verify dialog's
   * buttons is pressed.
   */
  boolean neverShowAgain;
  /**
   * The initial 10 is replaced by 0 in onCreate, so every send is refused with "No SMS left" until
   * onResult supplies the server's count.
   */
  private int freeSMSLeft = 10;
  private String message;
  private SmsPagerAdapter mSmsPagerAdapter;
  private Button mSendButton;
  private TextView stepTip;
  private TextView titleTv;
  private NonSwipeableViewPager mViewPager;
  private RelativeLayout progressView;
  private Handler mHandler;
  /**
   * Each of these two flags is set by its own callback, and the overlay hides only once both are
   * true.
   */
  private boolean categoriesLoaded;
  private boolean permissionsLoaded;
  /**
   * The last page selected other than page 2, so that choosing a contact can return the user to
   * the page they left to search.
   */
  private int lastStep;
  /**
   * Stays null until a contact is chosen, and every edit of the search text sets it back to null,
   * so stale search text can never be sent to an earlier pick.
   */
  private Contact contact;
  private EditText searchField;
  /**
   * The picked message prefixed by the contact's name up to its last space. For example, "Ann
   * Marie Lee" with "Hi" gives "Ann Marie, Hi", while a name without a space such as "Ann" gives
   * "Ann, Hi".
   */
  private String formatedMessage;
  private View focusCategory;
  private View discoverCategoty;
  private ProgressDialog dialog;

  /**
   * Any change to the search text jumps to the contact page and reruns the search. Programmatic
   * setText calls also fire this listener and clear contact.
   */
  TextWatcher editorListener = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
      mViewPager.setCurrentItem(2, false);
      ((SmsContactsFragment) mSmsPagerAdapter.getItem(2)).search(searchField.getText().toString());
      contact = null;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sms);
    Toolbar toolbar;
    toolbar = (Toolbar) findViewById(R.id.toolbar);

    // getSupportActionBar may return null, and the catch lets the toolbar setup below still run
    // when it does.
    try {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    } catch (NullPointerException | NoClassDefFoundError e) {
      e.printStackTrace();
    }
    // Contact insets are given in pixels: 16 at the start and 0 at the end.
    toolbar.setContentInsetsAbsolute(16, 0);
    toolbar.bringToFront();

    lastStep = 0;
    freeSMSLeft = 0;

    // The periodic verify dialog is considered only when the user has neither opted out nor been
    // verified on the server.
    boolean showAgain = Utils
            .readBooleanFromSettings(EllariaApplication.getAppContext(), "verify_dialog_never_show_again", false);
    boolean verify = Utils
            .readBooleanFromSettings(EllariaApplication.getAppContext(), "verify_number_in_server", false);

    if (showAgain != true && verify != true) {
      // The counter defaults to 2 and cycles through 0..4. It rises while below 4, and a read of 4
      // resets it to 0 and offers verification. From a fresh install the stored value runs 3, 4,
      // 0 (dialog), 1, ...
      int dialogShowCounter = Utils
              .readIntegerFromSettings(EllariaApplication.getAppContext(), "verify_dialog_show_counter", 2);

      Utils.Log("SMS_DIALOG_READ_FROM_SET", dialogShowCounter + "");

      if (dialogShowCounter < 4) {
        dialogShowCounter++;
        Utils.Log("SMS_DIALOG_AFTER++", dialogShowCounter + "");
        Utils.saveIntToSettings(EllariaApplication.getAppContext(), "verify_dialog_show_counter", dialogShowCounter);
      } else {
        Utils.saveIntToSettings(EllariaApplication.getAppContext(), "verify_dialog_show_counter", 0);
        Utils.Log("SMS_DIALOG_AFTER_RESET", dialogShowCounter + "");
        // The counter has already been reset to 0, so the next offer comes after four more
        // launches, whichever button the user presses.
        showSmsVerifyDialog();
      }
    }

    mSendButton = (Button) findViewById(R.id.send_button);
    stepTip = (TextView) findViewById(R.id.sms_step);
    titleTv = (TextView) findViewById(R.id.sms_title);
    progressView = (RelativeLayout) findViewById(R.id.progress_view);
    progressView.setOnClickListener(this);
    progressView.bringToFront();
    mSendButton.setOnClickListener(this);
    findViewById(R.id.toolbar_back).setOnClickListener(this);
    mViewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
    mSmsPagerAdapter = new SmsPagerAdapter(getSupportFragmentManager());
    mViewPager.setAdapter(mSmsPagerAdapter);
    // With four pages and a limit of 4, every page's fragment stays attached while off screen, so
    // the contact and preview pages keep their state.
    mViewPager.setOffscreenPageLimit(4);
    mSmsPagerAdapter.notifyDataSetChanged();
    searchField = (EditText) findViewById(R.id.search_editext);

    stepTip.setTypeface(ApplicationProperties.fontRobotoMedium);
    titleTv.setTypeface(ApplicationProperties.fontRobotoLight);
    stepTip.setText("Step 1: Pick a message.");

    mHandler = new Handler();

    // Only the text colour changes here. Whether a click actually sends is decided in
    // onSendClicked, which acts only on page 3.
    setSendDisable();
    // The request is asynchronous. Its answer arrives in onResult, which may hide the progress
    // overlay.
    SecretSmsRequests request = new SecretSmsRequests(EllariaApplication.getAppContext(), this);
    request.getSmsPermission();

    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        switch (position) {
          case 0:
            stepTip.setText("Step 1: Pick a message.");
            titleTv.setVisibility(View.VISIBLE);
            break;
          case 1:
            stepTip.setText("Step 1: Pick a message.");
            titleTv.setVisibility(View.INVISIBLE);
            break;

          case 2:
            stepTip.setText("Step 2: Choose a contact. \nDon't worry. Your number will never be shown.");
            titleTv.setVisibility(View.INVISIBLE);
            break;
          case 3:
            stepTip.setText("Step 3: Send as anonymous SMS. \nYour contact can reply, but you'll remain anonymous.");
            titleTv.setVisibility(View.INVISIBLE);
            break;
        }

        // Page 2 is excluded so that lastStep still records where the user was before detouring
        // into the contact search.
        if (position != 2) {
          lastStep = position;
        }
        if (position == 3) {
          setSendEnable();
        } else {
          setSendDisable();
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed. Other editor actions return false, so they keep
        // their default handling.
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          mViewPager.setCurrentItem(2, false);
          ((SmsContactsFragment) mSmsPagerAdapter.getItem(2)).search(searchField.getText().toString());
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
          handled = true;
        }
        return handled;
      }
    });


    searchField.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        // Returning false lets the EditText still process the touch for focus and the cursor after
        // the page switch.
        mViewPager.setCurrentItem(2, false);
        return false;
      }
    });

    searchField.addTextChangedListener(editorListener);
  }

  /**
   * On failure nothing changes, so the overlay stays up and freeSMSLeft stays 0. A null title
   * keeps the layout's own text.
   */
  @Override
  public void onResult(boolean success, int freeMessages, String title) {

    if (success) {
      permissionsLoaded = true;
      freeSMSLeft = freeMessages;

      if (title != null) {
        titleTv.setText(title);
      }

      onDataLoaded();
    }
  }

  public void setSendEnable() {
    mSendButton.setTextColor(getResources().getColor(R.color.accent));
  }

  public void setSendDisable() {
    mSendButton.setTextColor(Color.parseColor("#b6b6b6"));
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.toolbar_back:
        onBackPressed();
        break;
      case R.id.send_button:
        onSendClicked();
        break;

      // Registering a click listener makes the overlay clickable, so taps on it are consumed and
      // never reach the pages beneath.
      case R.id.progress_view:
        break;
    }
  }

  /**
   * messages must be non-null because its size is logged. Each pick sets a flag in settings and
   * increments a persistent counter.
   */
  public void onCategoryPicked(final String category, final ArrayList<String> messages) {
    Utils.Log("test", "Picked " + category + " with " + messages.size() + " messages");
    mSmsPagerAdapter.onCategoryPicked(category, messages);
    mViewPager.setCurrentItem(1);
    Utils.saveBooleanToSettings(EllariaApplication.getAppContext(), "isOpenSmsCategory", true);
    int categoryOpenCounter = Utils.readIntegerFromSettings(EllariaApplication.getAppContext(), "OpenSmsCategoryCounter", 0);
    Utils.saveIntToSettings(EllariaApplication.getAppContext(), "OpenSmsCategoryCounter", ++categoryOpenCounter);
  }

  /**
   * The raw message is passed to the adapter first. If a contact is already known, the adapter is
   * then given the name-prefixed version and the user skips straight to page 3.
   */
  public void onMessagePicked(final String message) {
    Utils.Log("test", "Picked " + message);
    mSmsPagerAdapter.onMessagePicked(message);
    this.message = message;

    if (contact != null) {
      mViewPager.setCurrentItem(3);
      if (contact.getName().contains(" ")) {
        formatedMessage = contact.getName().substring(0, contact.getName().lastIndexOf(" ")) + ", " + getMessage();
      } else {
        formatedMessage = contact.getName() + ", " + getMessage();
      }
      mSmsPagerAdapter.onMessagePicked(formatedMessage);
    } else {
      mViewPager.setCurrentItem(2);
    }
  }

  @Override
  public void onBackPressed() {
    // Each page steps back by one and returns early. On page 0 the switch breaks instead, so
    // finish() is followed by the default back handling.
    if (mViewPager != null) {
      switch (mViewPager.getCurrentItem()) {
        case 0:
          finish();
          break;
        case 1:
          mViewPager.setCurrentItem(0);
          return;
        case 2:
          mViewPager.setCurrentItem(1);
          return;
        case 3:
          mViewPager.setCurrentItem(2);
          return;
      }
    }
    super.onBackPressed();
  }

  /**
   * Does nothing unless page 3 is showing. A phone number of length 1 or less, or no connection,
   * also ends the method silently, with no message to the user.
   */
  public void onSendClicked() {
    if (mViewPager.getCurrentItem() == 3) {
      if (contact == null) {
        Toast.makeText(getApplicationContext(), "You must pick a contact", Toast.LENGTH_SHORT).show();
      } else if (freeSMSLeft < 1) {
        Toast.makeText(getApplicationContext(), "No SMS left", Toast.LENGTH_SHORT).show();
      } else {
        final String phoneNumber = contact.getPhoneNumber();
        // The text is read from the page-3 fragment rather than the message field, so the
        // name-prefixed preview is what gets sent.
        final String message = ((SmsChosenMessageFragment) mSmsPagerAdapter.getItem(3)).getChosenMessageString();

        Utils.Log("test", "phone number = " + phoneNumber + "     message = " + message);
        if (phoneNumber.length() > 1 && Utils.isOnline(this)) {
          // Not cancelable, so the user cannot dismiss it while the request runs; only the
          // callback below dismisses it.
          dialog = ProgressDialog.show(SmsActivity.this, "", "Sending your message to " + contact.getName(), true, false);
          SecretSmsRequests request = new SecretSmsRequests(EllariaApplication.getAppContext(), new SecretSmsRequests.SendSmsResult() {
            @Override
            public void done(boolean success, String failReason) {
              if (SmsActivity.this.dialog != null) {
                try {
                  // dismiss can throw IllegalArgumentException once the dialog's window is
                  // detached, for example after the activity has been torn down.
                  SmsActivity.this.dialog.dismiss();
                } catch (IllegalArgumentException e) {
                  e.printStackTrace();
                }
              }
              // Three outcomes: success with no reason means sent; success with a reason carries
              // the server's refusal text; anything else shows a generic retry toast.
              if (success && (failReason == null)) {
                EllariaApplication.getInstance().notifyMessage("Anonymous SMS sent successfully.");
                AppEventsLogger logger = AppEventsLogger.newLogger(SmsActivity.this);
                Bundle params = new Bundle();
                params.putString("TYPE", "SMS");
                logger.logEvent("SENT_MESSAGE", params);
                // Returning to page 0 starts the next message. The persistent sent counter then
                // goes up by one.
                mViewPager.setCurrentItem(0);

                int counter = Utils.readIntegerFromSettings(EllariaApplication.getAppContext(), "sendedSmsCounter", 0);
                Utils.saveIntToSettings(EllariaApplication.getAppContext(), "sendedSmsCounter", ++counter);

              } else if (success && failReason != null) {
                // Showing a dialog on a finishing activity would fail, so in that case the refusal
                // is dropped.
                if (!SmsActivity.this.isFinishing()) {
                  showSmsLessDialog(failReason);
                }
              } else {
                Toast.makeText(getApplicationContext(), "Something went wrong please try again", Toast.LENGTH_SHORT).show();
              }
            }
          });

          request.sendSmsRequest(phoneNumber, message);
        }
      }
    }
  }

  public void onContactChosen(Contact contact) {

    // A null contact or a contact without a phone number is ignored entirely.
    if ((contact != null) && (contact.getPhoneNumber() != null)) {

      Utils.Log("test", "phone number = " + contact.getPhoneNumber() + "     message = " + contact.getName());
      // This fires editorListener, which nulls contact and shows page 2. lastStep survives because
      // page 2 never updates it.
      searchField.setText(contact.getName());

      // A message picked on page 1 sends the user straight to the preview with the name prefixed.
      // Otherwise they return to whichever page they left.
      if (lastStep == 1 && message != null) {
        mViewPager.setCurrentItem(3);
        if (contact.getName().contains(" ")) {
          formatedMessage = contact.getName().substring(0, contact.getName().lastIndexOf(" ")) + ", " + getMessage();
        } else {
          formatedMessage = contact.getName() + ", " + getMessage();
        }
        mSmsPagerAdapter.onMessagePicked(formatedMessage);
      } else {
        mViewPager.setCurrentItem(lastStep, false);
      }

      // Assigned only after setText above, because the text change would otherwise clear it again.
      this.contact = contact;

      // Coming back from the preview to change recipient rebuilds the preview for the new name.
      // For example, "Ann Lee" with "Hi" becomes "Ann, Hi".
      if (lastStep == 3) {
        setSendEnable();
        if (contact.getName().contains(" ")) {
          formatedMessage = contact.getName().substring(0, contact.getName().lastIndexOf(" ")) + ", " + getMessage();
        } else {
          formatedMessage = contact.getName() + ", " + getMessage();
        }
        mSmsPagerAdapter.onMessagePicked(formatedMessage);
      }
    }
  }

  /**
   * Called from outside this class once categories are ready. Whichever of this and onResult
   * arrives second hides the overlay.
   */
  public void setCategoriesLoaded(boolean categoriesLoaded) {
    this.categoriesLoaded = categoriesLoaded;
    onDataLoaded();
  }

  /**
   * The overlay is only ever hidden here and never shown again.
   */
  private void onDataLoaded() {
    if (categoriesLoaded && permissionsLoaded) {
      progressView.setVisibility(View.GONE);
    }
  }

  private void showSmsVerifyDialog() {
    // The dialog cannot be cancelled by back or an outside tap, so only its two buttons close it.
    // The opt-out flag is reset each time it opens.
    final Dialog verifyDialog = new Dialog(this);
    verifyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    verifyDialog.setCancelable(false);
    verifyDialog.setContentView(R.layout.dialog_sms_verify);
    verifyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    verifyDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    verifyDialog.setCanceledOnTouchOutside(false);
    final TextView dialog_tv_check_msg = (TextView) verifyDialog.findViewById(R.id.tv_dialog_check_msg);
    final CheckBox dialog_checkBox = (CheckBox) verifyDialog.findViewById(R.id.checkBox_dialog);
    final Button dialog_btn_verify = (Button) verifyDialog.findViewById(R.id.btn_dialog_verify);
    final Button dialog_btn_cancel = (Button) verifyDialog.findViewById(R.id.btn_dialog_cancel);

    setNeverShowAgain(false);

    dialog_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          // Setting the same checked state again does not re-fire this listener, so this cannot
          // loop.
          dialog_checkBox.setChecked(true);
          dialog_tv_check_msg.setVisibility(View.VISIBLE);
          setNeverShowAgain(true);
        } else {
          dialog_checkBox.setChecked(false);
          dialog_tv_check_msg.setVisibility(View.GONE);
          setNeverShowAgain(false);
        }
      }
    });

    View.OnClickListener dialogClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.btn_dialog_verify:
            Intent i = new Intent(SmsActivity.this, SmsVerifyActivity.class);
            startActivity(i);
            // Both buttons persist the checkbox choice. Verify also opens the verification screen.
            Utils.saveBooleanToSettings(EllariaApplication.getAppContext(), "verify_dialog_never_show_again", isNeverShowAgain());
            verifyDialog.dismiss();
            break;

          case R.id.btn_dialog_cancel:
            Utils.saveBooleanToSettings(EllariaApplication.getAppContext(), "verify_dialog_never_show_again", isNeverShowAgain());
            verifyDialog.dismiss();
            break;
        }
      }
    };

    dialog_btn_verify.setOnClickListener(dialogClickListener);
    dialog_btn_cancel.setOnClickListener(dialogClickListener);

    verifyDialog.show();
  }

  /**
   * Reuses the verify dialog's layout to show a server refusal, with the checkbox and cancel
   * button hidden and the verify button relabelled "OK".
   */
  private void showSmsLessDialog(String errorMessage) {
    final Dialog verifyDialog = new Dialog(this);
    verifyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    verifyDialog.setCancelable(false);
    verifyDialog.setContentView(R.layout.dialog_sms_verify);
    verifyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    verifyDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    verifyDialog.setCanceledOnTouchOutside(false);

    final TextView dialog_tv_msg = (TextView) verifyDialog.findViewById(R.id.tv_dialog_msg);
    final TextView dialog_tv_check_msg = (TextView) verifyDialog.findViewById(R.id.tv_dialog_check_msg);
    dialog_tv_check_msg.setVisibility(View.GONE);
    final CheckBox dialog_checkBox = (CheckBox) verifyDialog.findViewById(R.id.checkBox_dialog);
    dialog_checkBox.setVisibility(View.GONE);
    final Button dialog_btn_verify = (Button) verifyDialog.findViewById(R.id.btn_dialog_verify);
    dialog_btn_verify.setText("OK");
    final Button dialog_btn_cancel = (Button) verifyDialog.findViewById(R.id.btn_dialog_cancel);
    dialog_btn_cancel.setVisibility(View.GONE);

    dialog_tv_msg.setText(errorMessage);

    View.OnClickListener dialogClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.btn_dialog_verify:
            // Returns the user to the contact page. Clearing the text fires editorListener, which
            // also nulls contact, so a new recipient must be picked.
            mViewPager.setCurrentItem(2);
            searchField.getText().clear();
            verifyDialog.dismiss();
            break;
        }
      }
    };

    dialog_btn_verify.setOnClickListener(dialogClickListener);

    verifyDialog.show();
  }

  public boolean isNeverShowAgain() {
    return neverShowAgain;
  }

  public void setNeverShowAgain(boolean neverShowAgain) {
    this.neverShowAgain = neverShowAgain;
  }

  /**
   * Sets contact directly, without onContactChosen's navigation or preview rebuild.
   */
  public void setContact(Contact contact) {
    this.contact = contact;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Stores the message without passing it to the adapter, unlike onMessagePicked.
   */
  public void setMessage(String message) {
    this.message = message;
  }

  public View getFocusCategory() {
    return focusCategory;
  }

  public void setFocusCategory(View focusCategory) {
    this.focusCategory = focusCategory;
  }

  public View getDiscoverCategoty() {
    return discoverCategoty;
  }

  public void setDiscoverCategoty(View discoverCategoty) {
    this.discoverCategoty = discoverCategoty;
  }
}

/*
 * Walks the user through phone verification in two stages on one screen: first a country spinner
 * with a number field, then a four-digit code field, toggled by showView and hideNumView.
 * Submitting the number, by the Done key or the button, sends validateNumberRequest with the shown
 * prefix, the typed number and the selected country code, and raises a blocking progress dialog.
 * Typing the fourth code digit sends validateCodeRequest. Each SmsVerifyRequest is handed this
 * activity, and the public onProgress, onError and onVerified methods move the screen between
 * stages and, on success, hand over to EllariaActivity. The progress dialog reference is shared
 * state, released through hideProgressDialog.
 */
package in.ellaria.sms.verify;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.network.volleyRequests.SmsVerifyRequest;
import in.ellaria.utils.Utils;
import in.ellaria.utils.countrysAdapter.CountryAdapter;
import in.ellaria.utils.countrysAdapter.CountryList;

public class SmsVerifyActivity extends BaseActivity {

    private Button verifyBtn;
    private EditText etNumber;
    private TextView tvCountryCode;
    private LinearLayout llNum;
    private EditText etCode;
    private TextView tvMsg;
    private TextView tvText;
    private TextView tvText2;

    /**
     * Non-null only between showProgressDialog and the next hideProgressDialog, which dismisses
     * it.
     */
    private ProgressDialog progressDialog;
    private Spinner spinnerCountry;
    /**
     * Spinner positions index into countries both for the displayed prefix and for the country
     * code sent with each request.
     */
    private CountryAdapter adapter;
    private CountryList countries;

    private boolean fromIntro = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sms_verify);
        setupView();

        // Must run after setupView, because it needs spinnerCountry and countries to exist.
        // Changing the selection also fires the listener that fills tvCountryCode.
        prefillInput();


    }

    @Override
    protected void onResume() {

        super.onResume();

        // Extras are applied once: swapping in an empty intent stops the reworded text and title
        // being reapplied on later resumes. The setting defaults to true, so a missing setting
        // still shows the update wording. Because the intent is replaced here, a launch carrying
        // both updateVerify and fromIntro skips the fromIntro branch below.
        if(getIntent().getExtras() != null  && getIntent().getExtras().getBoolean("updateVerify") && Utils.readBooleanFromSettings(SmsVerifyActivity.this, "verify_number_in_server", true)){
            tvText.setText("You need to verify your NEW phone number to make sure you get the Secret SMS.  You'll receive SMS or call to verify your phone.");
            this.setTitle("Update number verification");
            this.setIntent(new Intent());
        }

        if(getIntent().getExtras() != null  && getIntent().getExtras().getBoolean("fromIntro")){
            // getSupportActionBar can return null, in which case hide throws and the catch leaves
            // the bar showing.
            try {
                ActionBar ab = getSupportActionBar();
                ab.hide();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            fromIntro = true;
            this.setIntent(new Intent());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The click plays for every item, and true is returned for all of them, so every menu
        // event counts as consumed.
        Utils.playClick(SmsVerifyActivity.this);
        switch (item.getItemId()) {
            case android.R.id.home: // when user press the top-left menu button
                // The keyboard is hidden first because onBackPressed closes this screen and opens
                // EllariaActivity.
                hideKeyboard();
                onBackPressed();
                break;

            default:
                break;
        }
        return true;
    }

    public void setupView(){

        // Resets the stored invalid-code counter each time the screen is built. onError resets it
        // again after too many attempts.
        Utils.saveIntToSettings(this, "verify_sms_invalid_code_counter", 0);

        Toolbar toolbar =(Toolbar) findViewById(R.id.toolbar);

        // A NullPointerException or NoClassDefFoundError while installing the toolbar is only
        // logged, and the toolbar calls below still run.
        try {
            setSupportActionBar(toolbar);

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayShowTitleEnabled(false);
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);

            }
        } catch (NullPointerException | NoClassDefFoundError e) {
            e.printStackTrace();
        }


        // Insets are in pixels: 16 at the start and 0 at the end.
        toolbar.setContentInsetsAbsolute(16, 0);
        toolbar.setTitle("Verify phone number");
        toolbar.setTitleTextColor(getResources().getColor(R.color.accent));

        verifyBtn = (Button) findViewById(R.id.button);

        llNum = (LinearLayout) findViewById(R.id.llNum);
        tvCountryCode = (TextView) findViewById(R.id.tvCountryCode);
        tvMsg = (TextView) findViewById(R.id.tvMsg);
        tvText = (TextView) findViewById(R.id.tvText);
        tvText2 = (TextView) findViewById(R.id.tvText2);
        etNumber = (EditText) findViewById(R.id.etNumber);
        etCode = (EditText) findViewById(R.id.etCode);


        spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);

        countries = new CountryList(this);
        adapter = new CountryAdapter(this,
                android.R.layout.simple_spinner_item, countries);
        spinnerCountry.setAdapter(adapter);

        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Turns a prefix such as 44 into the label +44. That label text is what the
                // requests send as the prefix.
                if (position != -1)
                    tvCountryCode.setText("+"+countries.getPrefix(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection the label is emptied, so requests then send an empty prefix.
                tvCountryCode.setText(null);
            }
        });


        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etNumber, InputMethodManager.SHOW_IMPLICIT);
        etNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits; other actions return false and are left to the
                // editor. When offline, Done is still consumed, but nothing is sent and no message
                // is shown.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (Utils.isOnline(SmsVerifyActivity.this)){
                        // Switches to the code stage before any reply arrives. onError puts the
                        // number stage back if the number is rejected.
                        hideNumView();
                        SmsVerifyRequest request = new SmsVerifyRequest(EllariaApplication.getAppContext(), SmsVerifyActivity.this);
                        request.validateNumberRequest(tvCountryCode.getText().toString(), etNumber.getText().toString(), getCountryCodeSelection());
                        showProgressDialog();
                    }
                    handled = true;
                }
                return handled;
            }
        });


        // The screen opens in the number stage, with the code field and its message hidden.
        etCode.setVisibility(View.GONE);

        tvMsg.setVisibility(View.GONE);
        etCode.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }


            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Fires whenever the text is exactly four characters long. Disabling the field
                // stops further typing from resending, and onError re-enables it. Example: typing
                // 1, 2 and 3 sends nothing; the fourth digit sends the code and locks the field.
                if (etCode.getText().length() == 4){
                    etCode.setEnabled(false);
                    SmsVerifyRequest request = new SmsVerifyRequest(EllariaApplication.getAppContext(), SmsVerifyActivity.this);
                    request.validateCodeRequest(etCode.getText().toString());
                }
            }
        });

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same submission path as the Done key on etNumber.
                if (Utils.isOnline(SmsVerifyActivity.this)){
                    hideNumView();
                    SmsVerifyRequest request = new SmsVerifyRequest(EllariaApplication.getAppContext(), SmsVerifyActivity.this);
                    request.validateNumberRequest(tvCountryCode.getText().toString(), etNumber.getText().toString(), getCountryCodeSelection());

                    showProgressDialog();

                }
            }
        });
    }

    /**
     * Returns to the number stage and also dismisses any progress dialog, so error paths that call
     * it release the blocking dialog.
     */
    public void showView(){
        llNum.setVisibility(View.VISIBLE);
        spinnerCountry.setVisibility(View.VISIBLE);
        etCode.setVisibility(View.GONE);
        tvMsg.setVisibility(View.GONE);

        hideProgressDialog();
        tvText.setVisibility(View.VISIBLE);
        tvText2.setVisibility(View.VISIBLE);

    }

    /**
     * Leaves the progress dialog alone; callers that need it gone call hideProgressDialog
     * themselves.
     */
    public void hideNumView(){
        llNum.setVisibility(View.GONE);
        spinnerCountry.setVisibility(View.GONE);
        etCode.setVisibility(View.VISIBLE);
        tvMsg.setVisibility(View.VISIBLE);
        tvText.setVisibility(View.GONE);
        tvText2.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    public void showProgressDialog(){
        // A new dialog is built on each call and the field is pointed at it. It cannot be
        // cancelled, so it stays up until hideProgressDialog runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Verifying, please wait");

        progressDialog.show();
    }

    /**
     * Does nothing when no dialog is held. A dialog whose window is already gone (dismiss throws) is
     * dropped.
     */
    public void hideProgressDialog(){
        if(progressDialog != null){
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch(IllegalArgumentException e){
                e.printStackTrace();
                progressDialog = null;
            }
        }
    }

    /**
     * Maps server error keys to screen state. INVALID_CODE stays on the code stage, while every
     * other key returns to the number stage. All keys except INVALID_NUMBER re-enable the code
     * field, and all except INVALID_CODE and INVALID_NUMBER also empty it. Unknown keys get the
     * generic message.
     */
    public void onError(String error){

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        Utils.Log("SmsVerify", "error: "+error);

        switch(error){
            case "INVALID_NUMBER":
                showView();
                showError("The number you entered is invalid.");
                break;

            case "INVALID_CODE":
                hideNumView();
                showError("Invalid pin code");
                // The field is re-enabled with the old four characters still in it, so the next
                // edit that leaves four characters sends the code again.
                etCode.setEnabled(true);

                imm.showSoftInput(etCode, InputMethodManager.SHOW_IMPLICIT);
                break;

            case "INVALID_CODE_TOO_MANY_TIMES":
                Utils.saveIntToSettings(EllariaApplication.getAppContext(), "verify_sms_invalid_code_counter", 0);

                showView();
                showError("You enter invalid code more that 5 times, please try again");
                etCode.setEnabled(true);
                etCode.getText().clear();
                imm.showSoftInput(etNumber, InputMethodManager.SHOW_IMPLICIT);
                etNumber.requestFocus();

                break;

            case "EXPIRED":
                showView();
                showError("The code you entered expired");
                etCode.setEnabled(true);
                etCode.getText().clear();


                imm.showSoftInput(etNumber, InputMethodManager.SHOW_IMPLICIT);
                etNumber.requestFocus();
                break;

            default:
                showView();
                showError("Something wrong, please try again");
                etCode.setEnabled(true);
                etCode.getText().clear();
        }

    }

    /**
     * The final verify request is sent without waiting for its reply. This screen closes straight
     * away, and FLAG_ACTIVITY_CLEAR_TOP brings back an existing EllariaActivity instead of stacking
     * a new one.
     */
    public void onVerified(String code){
        hideKeyboard();

        hideProgressDialog();

        SmsVerifyRequest smsVerifyRequest = new SmsVerifyRequest(EllariaApplication.getAppContext(), this);
        // Sends the displayed prefix together with the code and the selected country; the typed
        // number is not passed.
        smsVerifyRequest.smsVerify(tvCountryCode.getText().toString(), code, getCountryCodeSelection());


        final Intent intent = new Intent(this, EllariaActivity.class);
        intent.putExtra("openTip", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Moves to the code stage and focuses etCode: whatever keyboard is open is hidden first, then
     * shown again for the code field.
     */
    public void onProgress(){
        hideProgressDialog();

        hideNumView();

        hideKeyboard();

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etCode, InputMethodManager.SHOW_IMPLICIT);
        etCode.requestFocus();
    }

    /**
     * Styles the toast by reaching into its default view: red background, black message text,
     * stretched across the top. It depends on getView returning a layout that contains
     * android.R.id.message.
     */
    public void showError(String error){
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(getBaseContext(), error, duration);
        toast.getView().setBackgroundColor(Color.RED);

        TextView text = (TextView)toast.getView().findViewById(android.R.id.message);
        text.setTextColor(Color.BLACK);


        toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, 0);
        toast.show();

    }

    private void prefillInput() {
        // Selects the spinner position that CountryList reports through getCountryCodePosition.
        spinnerCountry.setSelection(countries.getCountryCodePosition());
    }

    /**
     * Gives null when the spinner has no selection (-1), and that null goes straight into the
     * requests.
     */
    private String getCountryCodeSelection(){
        int spinnerIndex = spinnerCountry.getSelectedItemPosition();

        if(spinnerIndex != -1){
            return countries.getCode(spinnerIndex);
        } else{
            return null;
        }
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Back always lands on EllariaActivity with the tip flag, not only on the previous screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        loadMainActivity();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the activity's window goes away.
        hideProgressDialog();
        super.onDestroy();
    }

    /**
     * Same target and extra as onVerified, but without FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void loadMainActivity() {
        final Intent intent = new Intent(this, EllariaActivity.class);
        intent.putExtra("openTip", true);
        startActivity(intent);
    }

}

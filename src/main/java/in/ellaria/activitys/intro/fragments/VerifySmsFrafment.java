/*
 * Runs an intro slide that verifies a phone number by SMS, using a single EditText in two modes:
 * number entry, with a country spinner, prefix and verify button, and code entry. Pressing verify
 * checks the number locally and sends validateNumberRequest, with this fragment as the request's
 * target. The public onProgress, onError and onVerified methods then switch the modes and advance
 * the slide. In code mode this fragment is attached as a TextWatcher, and a fourth typed character
 * sends validateCodeRequest. The number field keeps the typed phone number while the field holds
 * the code, so that returning to number mode can restore it.
 */
package in.ellaria.activitys.intro.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.network.volleyRequests.SmsVerifyRequest;
import in.ellaria.utils.Utils;
import in.ellaria.utils.countrysAdapter.CountryAdapter;
import in.ellaria.utils.countrysAdapter.CountryList;

public class VerifySmsFrafment extends SlideFragment implements View.OnClickListener, TextWatcher {
    private IntroActivit activity;
    private ProgressDialog progressDialog;
    private Button btnBack, btnNext, verifyBtn;
    /**
     * Set by hideNumView and written back into the field by hideCodeView and by the
     * too-many-attempts error path.
     */
    private String number = "";
    private TextView tvText, tvCountryCode;
    private EditText etNumber;
    private LinearLayout llNum;
    private Spinner spinnerCountry;
    private CountryList countries;
    private CountryAdapter adapter;

    public static VerifySmsFrafment newInstance() {

        VerifySmsFrafment fragment = new VerifySmsFrafment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_verify_sms_fragment, container, false);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final float density = getResources().getDisplayMetrics().density;
        final float height = (float) displaymetrics.heightPixels / density;
        final float width = (float) displaymetrics.widthPixels / density;
        TextView tvTitle = (TextView) root.findViewById(R.id.tv_title);
        tvText = (TextView) root.findViewById(R.id.tv_text);
        etNumber = (EditText) root.findViewById(R.id.et_number);
        tvCountryCode = (TextView) root.findViewById(R.id.tvCountryCode);
        verifyBtn = (Button) root.findViewById(R.id.button);
        btnBack = (Button) root.findViewById(R.id.btn_back);
        btnNext = (Button) root.findViewById(R.id.btn_next);
        llNum = (LinearLayout) root.findViewById(R.id.llNum);
        etNumber.setTypeface(ApplicationProperties.fontRobotoLight);
        tvCountryCode.setTypeface(ApplicationProperties.fontRobotoLight);
        tvTitle.setTypeface(ApplicationProperties.fontRobotoMedium);
        btnBack.setTypeface(ApplicationProperties.fontRobotoLight);
        btnNext.setTypeface(ApplicationProperties.fontRobotoLight);
        verifyBtn.setTypeface(ApplicationProperties.fontRobotoLight);
        // Text sizes are a fixed share of the screen width in dp. A 360 dp screen gives a title
        // size of 25.2 and a body text size of 18.
        tvTitle.setTextSize((float) (width * 0.07));
        tvText.setTypeface(ApplicationProperties.fontRobotoLight);
        tvText.setTextSize((float) (width * 0.05));

        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        verifyBtn.setOnClickListener(this);

        spinnerCountry = (Spinner) root.findViewById(R.id.spinnerCountry);
        countries = new CountryList(getContext());
        adapter = new CountryAdapter(getContext(), android.R.layout.simple_spinner_item, countries);
        spinnerCountry.setAdapter(adapter);
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the selected country's prefix with a leading plus sign. For example, a
                // prefix of 44 is shown as +44. This text is later sent as the country code
                // argument.
                if (position != AdapterView.INVALID_POSITION) {
                    tvCountryCode.setText("+" + countries.getPrefix(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                tvCountryCode.setText(null);
            }
        });
        Utils.Log("SmsVerify", "onCreateView is validdddddddddddddddddddddddddddddddddddddddddd");
        // Resets the invalid-code counter each time the view is built, so a recreated slide starts
        // with a fresh count.
        Utils.saveIntToSettings(getContext(), "verify_sms_invalid_code_counter", 0);
        return root;
    }

    private void fbAnalyticsIntroPhone() {
        AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());
        Bundle params = new Bundle();
        params.putString("STEP", "PHONE");
        logger.logEvent("INTRO", params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                // When offline, pressing verify does nothing and shows no message.
                if (Utils.isOnline(getActivity())) {
                    if (isValidPhoneNumber(etNumber.getText().toString())) {
                        SmsVerifyRequest request = new SmsVerifyRequest(EllariaApplication.getAppContext(), this);
                        request.validateNumberRequest(tvCountryCode.getText().toString(),
                                etNumber.getText().toString(), getCountryCodeSelection());
                        Utils.Log("SmsVerify", tvCountryCode.getText().toString() + " " + etNumber.getText().toString()
                                + " " + getCountryCodeSelection());
                        showProgressDialog();
                    } else {
                        showError("Invalid number");
                    }
                }
                break;
            case R.id.btn_back:
                backFragment();
                break;
            case R.id.btn_next:
                nextFragment();
                break;
        }
    }

    private boolean isValidPhoneNumber(CharSequence target) {
        // Rejects null input and any length outside 6 to 13 characters before running the
        // Patterns.PHONE match. For example, "12345" fails on length alone, without the pattern
        // being tried.
        return target != null && target.length() >= 6 && target.length() <= 13 ? android.util.Patterns.PHONE.matcher(target).matches() : false;
    }

    private void nextFragment() {
        // The PHONE analytics event is logged before the slide advances, even if the advance then
        // fails.
        fbAnalyticsIntroPhone();
        // Catching NullPointerException covers a detached fragment, where getActivity returns
        // null.
        try {
            activity = (IntroActivit) getActivity();
            activity.nextSlide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void backFragment() {
        try {
            activity = (IntroActivit) getActivity();
            activity.previousSlide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores number-entry mode: it brings back the spinner, prefix and verify button, removes
     * the top margin and puts back the saved number. Removing this fragment as a watcher stops
     * typed digits from being sent as a verification code after four characters.
     */
    public void hideCodeView() {
        spinnerCountry.setVisibility(View.VISIBLE);
        etNumber.setHint("Phone number");
        verifyBtn.setVisibility(View.VISIBLE);
        tvCountryCode.setVisibility(View.VISIBLE);
        etNumber.setGravity(Gravity.LEFT);
        // Copies llNum's layout params, so the field keeps the row's size and only its margins
        // change. The margin here is 0 px, while code mode uses 20 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(llNum.getLayoutParams());
        params.setMargins(0, 0, 0, 0);
        etNumber.setLayoutParams(params);
        etNumber.setText(number);
        etNumber.removeTextChangedListener(this);
        etNumber.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        tvText.setText("Phone number is only needed to receive Secret SMS. It will never be shown in your profile.");
        hideKeyboard();
    }

    public void hideNumView() {
        spinnerCountry.setVisibility(View.GONE);
        etNumber.setHint("Ellaria Code");
        verifyBtn.setVisibility(View.GONE);
        tvCountryCode.setVisibility(View.GONE);
        etNumber.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(llNum.getLayoutParams());
        params.setMargins(0, 20, 0, 0);
        etNumber.setLayoutParams(params);
        // The number is saved before the field is cleared. The watcher is added only after
        // clearing, so the clear does not pass through the code check.
        number = etNumber.getText().toString();
        etNumber.getText().clear();
        etNumber.addTextChangedListener(this);
        tvText.setText("We just sent a code to you via SMS. Please enter code to complete verification.");
        etNumber.requestFocus();
        // Opens the keyboard on the emptied field so the user can type the SMS code straight away.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etNumber, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        // hide keyboard
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns null when the spinner has no selection. That null is passed on to the number and
     * verify requests.
     */
    private String getCountryCodeSelection() {
        String codeSelection = null;
        int spinnerIndex = spinnerCountry.getSelectedItemPosition();
        if (spinnerIndex != AdapterView.INVALID_POSITION) {
            codeSelection = countries.getCode(spinnerIndex);
        }
        return codeSelection;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A request is sent only when the field length is exactly 4. Disabling the field stops
        // further typing and repeated requests while the request runs. A paste that takes the
        // field straight past 4 characters sends nothing.
        if (etNumber.getText().length() == 4) {
            etNumber.setEnabled(false);
            SmsVerifyRequest request = new SmsVerifyRequest(EllariaApplication.getAppContext(), this);
            request.validateCodeRequest(etNumber.getText().toString());
            showProgressDialog();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * The dialog cannot be cancelled by the user, so it stays until hideProgressDialog runs. Each
     * call creates a new dialog and replaces the stored reference.
     */
    public void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Verifying, please wait");
        progressDialog.show();
    }

    /**
     * Can be called repeatedly: once the field is null it returns at once. If dismiss throws
     * IllegalArgumentException, the field is cleared first, so the recursive call ends
     * immediately.
     */
    public void hideProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                progressDialog = null;
                hideProgressDialog();
            }
        }
    }

    public void onProgress() {
        hideProgressDialog();
        hideNumView();
    }

    public void onError(String error) {
        InputMethodManager imm;
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        Utils.Log("SmsVerify", "error: " + error);
        hideProgressDialog();
        // The branches differ in whether they return to number mode. EXPIRED and
        // INVALID_CODE_TOO_MANY_TIMES always return, and INVALID_NUMBER returns only when code
        // mode is showing.
        switch (error) {
            case "EXPIRED":
                // hideCodeView puts the saved number back, but the clear below empties the field,
                // so the user must type the number again.
                hideCodeView();
                showError("The code you entered expired");
                etNumber.setEnabled(true);
                etNumber.getText().clear();
                imm.showSoftInput(etNumber, InputMethodManager.SHOW_IMPLICIT);
                etNumber.requestFocus();
                break;
            case "INVALID_NUMBER":
                // The verify button is hidden only in code mode, so this switches back only when
                // the error arrives while a code was being entered.
                if (verifyBtn.getVisibility() != View.VISIBLE) {
                    hideCodeView();
                }
                showError("Invalid number");
                break;
            case "INVALID_CODE":
                showError("Invalid pin code");
                // The field is re-enabled and cleared while this fragment is still its watcher.
                // Clearing fires onTextChanged with length 0, which sends nothing, and the user
                // can then type a new code.
                etNumber.setEnabled(true);
                etNumber.getText().clear();
                hideProgressDialog();
                imm.showSoftInput(etNumber, InputMethodManager.SHOW_IMPLICIT);
                break;
            case "INVALID_CODE_TOO_MANY_TIMES":
                Utils.saveIntToSettings(EllariaApplication.getAppContext(), "verify_sms_invalid_code_counter", 0);
                hideCodeView();
                showError("You enter invalid code more that 5 times, please try again");
                etNumber.setEnabled(true);
                etNumber.getText().clear();
                // Unlike EXPIRED, this case refills the field with the saved number after clearing
                // it.
                etNumber.setText("" + number);
                imm.showSoftInput(etNumber, InputMethodManager.SHOW_IMPLICIT);
                etNumber.requestFocus();
                break;
            default:
                // Unknown errors only re-enable the field, leaving its current text and mode in
                // place.
                showError("Something wrong, please try again");
                etNumber.setEnabled(true);
                break;
        }
    }

    /**
     * The SMS verify request is sent only when online, and the slide then advances at once,
     * without waiting for its result.
     */
    public void onVerified(String s) {
        // When offline, the slide stays in code mode with the field re-enabled.
        hideProgressDialog();
        if (Utils.isOnline(getActivity())) {
            hideKeyboard();
            SmsVerifyRequest smsVerifyRequest = new SmsVerifyRequest(EllariaApplication.getAppContext(), this);
            // s is passed where validateNumberRequest receives the typed number. The prefix and
            // selected country code are read again from the views.
            smsVerifyRequest.smsVerify(tvCountryCode.getText().toString(), s,getCountryCodeSelection());
            Utils.Log("SmsVerify", "next");
            nextFragment();
        } else {
            etNumber.setEnabled(true);
        }
    }

    public void showError(String error) {
        Toast toast;
        toast = Toast.makeText(getContext(), error, Toast.LENGTH_SHORT);
        // Styles the toast with a red background and black message text, shown at the top of the
        // screen across its full width.
        toast.getView().setBackgroundColor(Color.RED);
        TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
        text.setTextColor(Color.BLACK);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.show();
    }
}
